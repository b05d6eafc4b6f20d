package com.garnorio.common.value;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Hierarchical identifier: a path of names, optionally inside a container identified by another HID.
 * <p>
 * A plain URI such as {@code file:/a/b.txt} has no container. An entry of an archive is written
 * {@code scheme:escaped-container-uri#entry/path} (a leading "/" in the fragment is allowed), for example
 * {@code zip:file:%2Fa%2Fb.zip#dir/c.txt}. Trailing slashes do not take part in the identity.
 */
public final class HID {
    private static final Splitter PATH_SPLITTER = Splitter.on('/').omitEmptyStrings();
    private static final Joiner PATH_JOINER = Joiner.on('/');

    private final String scheme;
    @Nullable
    private final String authority;
    @Nullable
    private final HID container;
    private final List<String> pathNames;

    private HID(String scheme, @Nullable String authority, @Nullable HID container, List<String> pathNames) {
        this.scheme = scheme;
        this.authority = authority;
        this.container = container;
        this.pathNames = ImmutableList.copyOf(pathNames);
    }

    public static HID from(Path path) {
        return from(path.toUri());
    }

    public static HID from(String uri) {
        return from(URI.create(uri));
    }

    public static HID from(URI uri) {
        if (uri.isOpaque()) {
            // scheme:<container uri>#<path inside the container>
            HID container = from(uri.getSchemeSpecificPart());
            return new HID(uri.getScheme(), null, container, names(uri.getFragment()));
        }
        return new HID(uri.getScheme(), uri.getAuthority(), null, names(uri.getPath()));
    }

    /** Splits a path into its names; empty names and "." are dropped, so "./a//b/" gives [a, b]. */
    private static List<String> names(@Nullable String path) {
        ImmutableList.Builder<String> result = ImmutableList.builder();
        for (String name : PATH_SPLITTER.split(Objects.toString(path, ""))) {
            if (!name.equals(".")) {
                result.add(name);
            }
        }
        return result.build();
    }

    /**
     * Orders every HID after its parent and keeps the descendants of an HID together (pre-order).
     */
    public static Comparator<HID> preOrder() {
        return HID::comparePreOrder;
    }

    private static int comparePreOrder(HID a, HID b) {
        List<HID> left = a.levels();
        List<HID> right = b.levels();
        for (int i = 0; i < Math.min(left.size(), right.size()); i++) {
            int result = compareLevel(left.get(i), right.get(i));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(left.size(), right.size());
    }

    private static int compareLevel(HID a, HID b) {
        for (int i = 0; i < Math.min(a.pathNames.size(), b.pathNames.size()); i++) {
            int result = a.pathNames.get(i).compareTo(b.pathNames.get(i));
            if (result != 0) {
                return result;
            }
        }
        int result = Integer.compare(a.pathNames.size(), b.pathNames.size());
        if (result == 0) {
            result = Objects.toString(a.scheme, "").compareTo(Objects.toString(b.scheme, ""));
        }
        if (result == 0) {
            result = Objects.toString(a.authority, "").compareTo(Objects.toString(b.authority, ""));
        }
        return result;
    }

    /** This HID's container chain, outermost first, ending with this HID. */
    private List<HID> levels() {
        ImmutableList.Builder<HID> result = ImmutableList.builder();
        if (container != null) {
            result.addAll(container.levels());
        }
        return result.add(this).build();
    }

    public String getScheme() {
        return scheme;
    }

    /** The last path name, or "" for a root. */
    public String getName() {
        return pathNames.isEmpty() ? "" : pathNames.get(pathNames.size() - 1);
    }

    /** The absolute path inside the container (or of the URI), e.g. "/dir/c.txt"; "/" for a root. */
    public String getPath() {
        return "/" + PATH_JOINER.join(pathNames);
    }

    public List<String> getPathNames() {
        return pathNames;
    }

    public boolean isRoot() {
        return pathNames.isEmpty();
    }

    public boolean hasContainer() {
        return container != null;
    }

    @Nullable
    public HID getContainer() {
        return container;
    }

    /**
     * The parent in the hierarchy: the enclosing directory, or for the root of a container its container; null
     * for a root without container.
     */
    @Nullable
    public HID getParent() {
        if (isRoot()) {
            return container;
        }
        return new HID(scheme, authority, container, pathNames.subList(0, pathNames.size() - 1));
    }

    /**
     * The path of the given HID relative to this one ("a/b"), "" if they are equal, or null if the given HID is not
     * this HID or one of its descendants in the same container.
     */
    @Nullable
    public String getRelativizedPath(HID other) {
        if (!sameLevel(other) || other.pathNames.size() < pathNames.size()
                || !other.pathNames.subList(0, pathNames.size()).equals(pathNames)) {
            return null;
        }
        return PATH_JOINER.join(other.pathNames.subList(pathNames.size(), other.pathNames.size()));
    }

    private boolean sameLevel(HID other) {
        return Objects.equals(scheme, other.scheme) && Objects.equals(authority, other.authority)
                && Objects.equals(container, other.container);
    }

    public URI toUri() {
        return URI.create(toUriString());
    }

    public String toUriString() {
        if (container != null) {
            Escaper fragment = UrlEscapers.urlFragmentEscaper();
            return scheme + ':' + UrlEscapers.urlPathSegmentEscaper().escape(container.toUriString()) + '#'
                    + fragment.escape(getPath());
        }
        try {
            return new URI(scheme, authority, getPath(), null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("failed to construct URI", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HID)) {
            return false;
        }
        HID other = (HID) obj;
        return sameLevel(other) && pathNames.equals(other.pathNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, authority, container, pathNames);
    }

    @Override
    public String toString() {
        return toUriString();
    }
}
