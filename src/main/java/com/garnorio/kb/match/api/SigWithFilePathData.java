/*
 * Collects, for one signature pair and release, the file paths where the signature was seen and
 * SHA-1 hex hashes of the words in those paths, grouped by platform. addFilePath is the only
 * writer in this class: it registers a path under its platform, splits it into lowercase
 * components and file-name tokens, and hashes each component that passes the skip rules. The map
 * getters return the per-platform data, or fall back to the flat filePathSet and
 * filePathComponentSigSet under UNKNOWN when no platform has been added. addFilePath never writes
 * the flat sets, which are exposed mutable through their getters.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.telnovia.blackduck.common.api.SignaturePair;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

public class SigWithFilePathData {
    /**
     * Comma-separated list of whole components to skip; a component is skipped only if it equals one of them.
     */
    private static final String COMPONENTS_TO_SKIP = "org,com,edu,gov,io,data,apache,www";
    /**
     * Used as a regex with split, so the file name is cut at every hyphen or underscore.
     */
    private static final String DELIMETER_SET = "-|_";
    private final SignaturePair signaturePair;
    private final Set<String> filePathComponentSigSet = new HashSet<>();
    private final Set<String> filePathSet = new HashSet<>();
    private final UUID releaseId;
    private final Long versionCount;
    private final Map<PlatformMetadata, Set<String>> platformFilePathComponents = Maps.newHashMap();
    private final Map<PlatformMetadata, Set<String>> platformFilePaths = Maps.newHashMap();

    public SigWithFilePathData(
            @NotNull @JsonProperty("signaturePair") final SignaturePair signaturePair,
            @NotNull @JsonProperty("releaseId") final UUID releaseId,
            @NotNull @JsonProperty("versionCount") final Long versionCount) {
        this.signaturePair = signaturePair;
        this.releaseId = releaseId;
        this.versionCount = versionCount;
    }

    public SignaturePair getSignature() {
        return signaturePair;
    }

    public Set<String> getFilePathComponentSigSet() {
        return filePathComponentSigSet;
    }

    public Set<String> getFilePathSet() {
        return filePathSet;
    }

    /**
     * Returns the live map once any platform exists; otherwise a new map is built on each call, so
     * entries put into it are lost while changes to the set inside it persist.
     */
    public Map<PlatformMetadata, Set<String>> getPlatformFilePathComponents() {
        if (!platformFilePathComponents.isEmpty()) {
            return platformFilePathComponents;
        }

        // Fall back to the platform-independent set under UNKNOWN
        Map<PlatformMetadata, Set<String>> filePathMap = Maps.newHashMap();
        filePathMap.put(PlatformMetadata.UNKNOWN, filePathComponentSigSet);

        return filePathMap;
    }

    public Map<PlatformMetadata, Set<String>> getPlatformFilePaths() {
        if (!platformFilePaths.isEmpty()) {
            return platformFilePaths;
        }

        // Fall back to the platform-independent set under UNKNOWN
        Map<PlatformMetadata, Set<String>> filePathMap = Maps.newHashMap();
        filePathMap.put(PlatformMetadata.UNKNOWN, filePathSet);

        return filePathMap;
    }

    @JsonIgnore
    public Set<String> getPlatformFilePaths(final PlatformMetadata platform) {
        // With platform data present this returns null for a platform never added, not the flat
        // set; with none, every platform gets filePathSet.
        if (!platformFilePaths.isEmpty()) {
            return platformFilePaths.get(platform);
        }

        return filePathSet;
    }

    public Long getVersionCount() {
        return versionCount;
    }

    public UUID getReleaseId() {
        return releaseId;
    }

    public boolean addFilePath(PlatformMetadata platform, final String path) {
        // Both per-platform entries are created before the path is checked, so even a null or
        // rejected path ends the UNKNOWN fallback in the getters.
        Set<String> filePaths = platformFilePaths.get(platform);
        if (filePaths == null) {
            filePaths = Sets.newHashSet();
            platformFilePaths.put(platform, filePaths);
        }

        Set<String> filePathComponents = platformFilePathComponents.get(platform);
        if (filePathComponents == null) {
            filePathComponents = Sets.newHashSet();
            platformFilePathComponents.put(platform, filePathComponents);
        }

        // A duplicate path returns false without rehashing; a one-character path is stored but not
        // split, and also returns false.
        if ((path != null) && filePaths.add(path) && (path.length() > 1)) {
            ArrayList<String> pathComponents = new ArrayList<>();
            // Quoting keeps a backslash separator from being read as a regex escape.
            String separatorPattern = Pattern.quote(File.separator);
            pathComponents.addAll(Arrays.asList(path.toLowerCase().split(separatorPattern)));
            // The last component is split again. With "/" as separator, "/usr/lib/libfoo-bar_2.so"
            // gives "", "usr", "lib", "libfoo-bar_2.so", then "libfoo", "bar", "2.so"; all but the
            // empty string are kept.
            pathComponents.addAll(Arrays.asList(pathComponents.get(pathComponents.size() - 1).toLowerCase().split(DELIMETER_SET)));

            for (String component : pathComponents) {
                // Skip the component if it is one of the words in COMPONENTS_TO_SKIP or is two characters or fewer
                if (!Arrays.asList(COMPONENTS_TO_SKIP.split(",")).contains(component) && (component.length() > 2)) {
                    // Components go into the same per-platform set as full paths, so
                    // getPlatformFilePaths returns both mixed together.
                    filePaths.add(component);

                    // Only components are hashed; full paths are never added to the hash set.
                    filePathComponents.add(makeSha1(component));
                }
            }

            return true;
        }

        return false;
    }

    private String makeSha1(final String component) {
        HashCode newHash = Hashing.sha1().hashString(component, Charset.forName("UTF-8"));
        byte[] byteArray = newHash.asBytes();

        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : byteArray) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two
            // zero-padded: byte 0x0A becomes "10a" and then "0a", giving 40 characters for SHA-1's
            // 20 bytes.
            String result = Integer.toString(((value) & 0xFF) + 0x100, 16).substring(1);
            stringBuilder.append(result);
        }

        return stringBuilder.toString();
    }

    private static String toString(final Set<?> theSet) {
        List<String> setElements = theSet.stream()
                                            .map(setElement -> setElement.toString())
                                            .collect(Collectors.toList());

        // Joined with commas and no brackets; an empty set gives an empty string.
        return String.join(",", setElements);
    }

    private static String toString(final Map.Entry<PlatformMetadata, Set<String>> mapEntry) {
        StringBuilder builder = new StringBuilder();
        // Renders an entry as, for example, "DEBIAN: (usr,lib)".
        builder.append(mapEntry.getKey().toString());
        builder.append(": (");
        builder.append(toString(mapEntry.getValue()));
        builder.append(")");

        return builder.toString();
    }

    private static String toString(final Map<PlatformMetadata, Set<String>> theMap) {
        List<String> mapEntries = theMap.entrySet()
                                        .stream()
                                        .map(mapEntry -> toString(mapEntry))
                                        .collect(Collectors.toList());

        // Entries are joined with the same comma used inside each set, so only the parentheses
        // separate platforms.
        return String.join(",", mapEntries);
    }

    @Override
    public String toString() {
        // omitNullValues can drop only releaseId, versionCount or signaturePair; the converted
        // collections are never null and always appear, empty ones as empty text.
        return MoreObjects.toStringHelper(this).omitNullValues()
                                                    .add("releaseId", releaseId)
                                                    .add("versionCount", versionCount)
                                                    .add("signaturePair", signaturePair)
                                                    .add("filePathComponentSigSet", toString(filePathComponentSigSet))
                                                    .add("filePathSet", toString(filePathSet))
                                                    .add("platformFilePathComponents", toString(platformFilePathComponents))
                                                    .add("platformFilePaths", toString(platformFilePaths))
                                                    .toString();
    }
}
