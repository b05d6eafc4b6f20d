/*
 * Fixes the product type, version and manifest used by the rest of the program, once, when the
 * class loads. The static block picks the type from a system property and reads a version from
 * another property. It then searches every META-INF/MANIFEST.MF on the class path for one whose
 * title starts with the expected prefix, falling back to this class's package metadata. Finally it
 * takes the version from the chosen manifest if the property gave none. After that, version(Class)
 * returns the cached VERSION, or reads the given class's own loader when VERSION is null.
 */
package com.garnorio.scan.tool.api.util;

import com.google.common.annotations.VisibleForTesting;
import com.telnovia.blackduck.common.api.Version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Optional;
import java.util.jar.Attributes;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detect the Product name and version from the manifest file
 *
 */
public final class Product {
    /**
     * Matched against enum constant names by findProductType.
     */
    public static final String BLACKDUCK_PRODUCT_NAME_PROPERTY = "blackduck.product.name";

    /**
     * When not blank, this value overrides any version found in a manifest.
     */
    public static final String BLACKDUCK_PRODUCT_VERSION_PROPERTY = "blackduck.product.version";

    private static final Logger LOGGER = LoggerFactory.getLogger(Product.class);

    public static final String CLASS_LOADER_ERR_MSG = "Unable to find current version from class loader: {}";

    public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    /**
     * Logged with the class as its only argument when the class's URLClassLoader has no manifest
     * resource of its own.
     */
    public static final String NOT_FOUND_ERR_MSG = "Unable to find current version because " + MANIFEST_PATH + " is not present on the classpath according to the class loader that loaded this class: {}";

    /**
     * Never null, since findProductType falls back to the default type.
     */
    public static final ProductType NAME;

    /**
     * Null when neither the property nor any manifest or package metadata yields a version.
     */
    public static final Version VERSION;

    /**
     * findManifest ends in a version-only manifest or Manifest.EMPTY_MANIFEST instead of returning
     * null itself.
     */
    private static final Manifest CURRENT_MANIFEST;

    static {
        // Order matters. findVersion(null) consults only the property, and that result goes into
        // findManifest so the chosen manifest carries it. Only when the result is empty is the
        // version read back from CURRENT_MANIFEST. With the property set to 1.2.3, VERSION is
        // 1.2.3 whatever the manifests say, and CURRENT_MANIFEST pairs 1.2.3 with the matched
        // manifest's Build values. The lock is the same class monitor that the static synchronized
        // version method takes.
        synchronized (Product.class) {
            NAME = findProductType();
            Optional<Version> optionalVersion = findVersion(null);
            CURRENT_MANIFEST = findManifest(optionalVersion);
            VERSION = optionalVersion.orElseGet(() -> findVersion(CURRENT_MANIFEST).orElse(null));
        }
    }

    private Product() {
    }

    /**
     * Extract the version from the {@code "META-INF/MANIFEST.MF"} file
     * found on the {@link URLClassLoader} path for the class.
     *
     * @param clazz the class to extract the Manifest's version from
     * @return The header seen by the class, or {@code null} if the version is not defined
     */
    @Nullable
    public static synchronized Version version(Class<?> clazz) {
        // The class-load value wins for every argument; clazz is consulted only when startup found
        // no version, and that lookup is not cached, so each such call repeats it.
        if (VERSION != null) {
            return VERSION;
        }

        Version manifestVersion = findManifestVersionFromClassloader(clazz);
        if (manifestVersion != null) {
            LOGGER.info("Manifest version for class {}: {}", clazz.getSimpleName(), manifestVersion);
            return manifestVersion;
        }

        return null;
    }

    @Nullable
    @VisibleForTesting
    protected static Manifest findManifestFromSelf() {

        // Implementation title and version come from the manifest of the jar that defined this
        // package, and both are null when the class was not loaded from such a jar.
        Package currentVersionPackage = Product.class.getPackage();

        // This value fills the log messages, and the title test below checks for it as the
        // prefix, which defaults to "Hub".
        String EXPECTED_PRODUCT_NAME = System.getProperty("blackduck.implementation.title", "Hub");
        String actualProductName = currentVersionPackage.getImplementationTitle();
        // A case-sensitive prefix test: with the default prefix, "Hub Scanner" passes but "hub"
        // does not.
        if (actualProductName != null && actualProductName.startsWith(EXPECTED_PRODUCT_NAME)) {
            String implementationVersion = currentVersionPackage.getImplementationVersion();
            // trimToNull turns whitespace-only into null, so the blank check below rejects both a
            // missing and a whitespace version.
            String parsedImplementationVersion = StringUtils.trimToNull(implementationVersion);
            if (StringUtils.isNotBlank(parsedImplementationVersion)) {
                Version version = Version.parse(parsedImplementationVersion);
                // Package metadata carries no build or build time, hence the two nulls.
                return new Manifest(version, null, null);
            } else {
                LOGGER.warn("Unable to find {} manifest because the implementation version is blank [Implementation Version: {}].", EXPECTED_PRODUCT_NAME, parsedImplementationVersion);
            }
        } else {
            // A wrong title is logged as a warning, but an absent title only at debug level.
            if (actualProductName != null) {
                LOGGER.warn("Unable to find {} manifest because the implementation title does not match [Implementation title: {}].", EXPECTED_PRODUCT_NAME, actualProductName);
            } else {
                LOGGER.debug("Unable to find {} manifest because the implementation title does not match [Implementation title: {}].", EXPECTED_PRODUCT_NAME, actualProductName);
            }
        }
        return null;
    }

    @Nullable
    @VisibleForTesting
    protected static Manifest findManifestFromUrl(Optional<Version> sourceVersion, URL url) throws IOException {
        // Parsing RuntimeExceptions are rethrown as IOException, which the per-URL catch in
        // findManifestFromAllManifests absorbs, so one bad manifest does not stop the scan.
        java.util.jar.Manifest manifest = null;
        try (InputStream is = url.openStream()) {
            manifest = new java.util.jar.Manifest(is);
        } catch (RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        Attributes bdsInfoAttributes = manifest.getAttributes("BDS-info");
        // The attributes are usually in a section called BDS-info, otherwise fall back to the main attributes
        if (bdsInfoAttributes == null) {
            bdsInfoAttributes = manifest.getMainAttributes();
        }
        if (bdsInfoAttributes != null) {
            // The same prefix property as findManifestFromSelf, read again on each call.
            String EXPECTED_PRODUCT_NAME = System.getProperty("blackduck.implementation.title", "Hub");
            String actualProductName = bdsInfoAttributes.getValue("Implementation-Title");
            if (actualProductName != null && actualProductName.startsWith(EXPECTED_PRODUCT_NAME)) {
                String implementationVersion = bdsInfoAttributes.getValue("Implementation-Version");
                String build = bdsInfoAttributes.getValue("Build");
                String buildTimeString = bdsInfoAttributes.getValue("Build-time");
                // A supplied source version replaces the file's Implementation-Version, which is
                // then never parsed; only Build and Build-time come from the file. For example,
                // source 1.2.3 with a file version of 9.9 gives Manifest(1.2.3, build, build
                // time).
                return sourceVersion.map(version -> {
                    String parsedBuild = StringUtils.trimToNull(build);
                    String parsedBuildTimeString = StringUtils.trimToNull(buildTimeString);
                    LOGGER.debug("BDS-info --> Implementation-version: {} | Build: {} | Build time: {}", version, parsedBuild, parsedBuildTimeString);
                    return new Manifest(version, parsedBuild, parsedBuildTimeString);
                }).orElseGet(() -> {
                    // Without a source version, a blank or missing Implementation-Version makes
                    // this manifest unusable; null tells the caller to try the next URL.
                    String parsedImplementationVersion = StringUtils.trimToNull(implementationVersion);
                    if (StringUtils.isNotBlank(parsedImplementationVersion)) {
                        Version version = Version.parse(parsedImplementationVersion);
                        String parsedBuild = StringUtils.trimToNull(build);
                        String parsedBuildTimeString = StringUtils.trimToNull(buildTimeString);
                        LOGGER.debug("BDS-info --> Implementation-version: {} | Build: {} | Build time: {}", parsedImplementationVersion, parsedBuild, parsedBuildTimeString);
                        return new Manifest(version, parsedBuild, parsedBuildTimeString);
                    } else {
                        LOGGER.warn("Unable to find {} manifest because the implementation version is blank [URL: {} | Implementation Version: {}].", EXPECTED_PRODUCT_NAME, url, parsedImplementationVersion);
                    }
                    return null;
                });
            } else {
                if (actualProductName != null) {
                    LOGGER.warn("Unable to find {} manifest because the implementation title does not contain [URL: {} | Implementation title: {}].", EXPECTED_PRODUCT_NAME, url, actualProductName);
                } else {
                    LOGGER.debug("Unable to find {} manifest because the implementation title does not contain [URL: {} | Implementation title: {}].", EXPECTED_PRODUCT_NAME, url, actualProductName);
                }
            }
        } else {
            LOGGER.debug("Unable to find manifest because BDS-info attributes are absent [URL: {}].", url);
        }
        return null;
    }

    /**
     * Extract the version header from a {@link URL} that corresponds to a {@code MANIFEST.MF} file.
     * <p>
     * The version header is expected to have the following qualifications:
     * <ol>
     * <li>The manifest's {@code Main-Section} contains a section called {@code BDS-info}.
     * <li>The {@code BDS-info} section contains an attribute called {@code Implementation-Title}.
     * <li>The value of the {@code BDS-info} section {@code Implementation-Title} attribute starts with {@code Hub}.
     * </ol>
     * </p>
     *
     * @param url the URL of the {@code "META-INF/MANIFEST.MF"} file
     * @return The header seen by the url, or {@code null} if the version is not defined
     * @throws IOException           if the URL is malformed or if there was an error reading
     *                               the {@code "META-INF/MANIFEST.MF"} file.
     */
    @Nullable
    @VisibleForTesting
    protected static Version findManifestVersionFromUrl(URL url) throws IOException {
        // Unlike findManifestFromUrl, this reads only the BDS-info section, with no main-attribute
        // fallback. It tests the fixed prefix "Hub" rather than the system property and returns
        // only the version.
        java.util.jar.Manifest manifest = null;
        try (InputStream is = url.openStream()) {
            manifest = new java.util.jar.Manifest(is);
        } catch (RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        Attributes bdsInfoAttributes = manifest.getAttributes("BDS-info");
        if (bdsInfoAttributes != null) {
            String actualProductName = bdsInfoAttributes.getValue("Implementation-Title");
            if (actualProductName != null && actualProductName.startsWith("Hub")) {
                String implementationVersion = bdsInfoAttributes.getValue("Implementation-Version");
                String parsedImplementationVersionString = implementationVersion != null ? implementationVersion.trim() : null;
                if (StringUtils.isNotBlank(parsedImplementationVersionString)) {
                    LOGGER.debug("BDS-info --> Implementation-version: {}", parsedImplementationVersionString);
                    return Version.parse(parsedImplementationVersionString);
                }
            }
        }
        return null;
    }

    @Nullable
    private static Version findManifestVersionFromClassloader(Class<?> clazz) {
        // Only a URLClassLoader is handled. findResource searches that loader's own URLs without
        // delegating to its parents, so a manifest visible only through a parent is not found.
        if (clazz.getClassLoader() instanceof URLClassLoader) {
            try {
                URLClassLoader urlClassLoader = (URLClassLoader) clazz.getClassLoader();
                URL url = urlClassLoader.findResource(MANIFEST_PATH);
                if (url != null) {
                    return findManifestVersionFromUrl(url);
                } else {
                    LOGGER.warn(NOT_FOUND_ERR_MSG, clazz);
                }
                return null;
            } catch (final IOException e) {
                // After this debug log, control falls through to the unsupported-type warning
                // below, so a read failure also logs that message.
                LOGGER.debug(CLASS_LOADER_ERR_MSG, clazz, e);
            }
        }
        LOGGER.warn("Unable to find current version from class loader because class loader is not a supported type [Class: {} | Class loader: {}].", clazz, clazz.getClassLoader());
        return null;
    }

    /**
     * When the all-manifests search fails and the property gave a version, the second step always
     * yields a version-only manifest. The final fallback is therefore reached only with no
     * property version and unusable package metadata, and then returns EMPTY_MANIFEST. For
     * example, with the property unset and no matching class-path manifest, a package titled "Hub
     * X" with version 4.5 gives Manifest(4.5, null, null), logged as self.
     */
    private static Manifest findManifest(Optional<Version> sourceVersion) {
        Manifest manifest;

        manifest = findManifestFromAllManifests(sourceVersion);
        if (manifest != null) {
            LOGGER.info("Manifest (all): {}", manifest);
            return manifest;
        }

        manifest = sourceVersion.map(version -> {
            return new Manifest(version, null, null);
        }).orElseGet(() -> {
            return findManifestFromSelf();
        });
        if (manifest != null) {
            LOGGER.info("Manifest (self): {}", manifest);
            return manifest;
        }

        LOGGER.warn("No manifest found.");
        return sourceVersion.map(version -> {
            return new Manifest(version, null, null);
        }).orElse(Manifest.EMPTY_MANIFEST);
    }

    private static Manifest findManifestFromAllManifests(Optional<Version> sourceVersion) {
        Manifest lastManifest = null;
        try {
            // getResources lists every visible manifest in the loader's order, and the loop stops
            // at the first usable one, so earlier entries take precedence.
            Enumeration<URL> resources = Product.class.getClassLoader().getResources(MANIFEST_PATH);
            while (resources.hasMoreElements()) {
                try {
                    URL url = resources.nextElement();
                    Manifest foundManifest = findManifestFromUrl(sourceVersion, url);
                    // With a source version, every title-matching manifest qualifies here, because
                    // findManifestFromUrl copies that version in.
                    if (foundManifest != null && foundManifest.getVersion() != null) {
                        LOGGER.info("Found manifest [URL: {} | Manifest: {}].", url, foundManifest);
                        lastManifest = foundManifest;
                        break;
                    }
                } catch (IOException e) {
                    LOGGER.debug("Unable to find manifest from all manifests.", e);
                }
            }
        } catch (IOException e) {
            LOGGER.debug("Unable to find manifest from all manifests.", e);
        }
        if (null == lastManifest) {
            LOGGER.warn("Unable to find manifest from all manifests.");
        }
        return lastManifest;
    }

    private static ProductType findProductType() {
        // An unset, blank or unmatched property yields the default type. For example, "Black Duck"
        // becomes "BlackDuck" and fails against BLACK_DUCK, while "black_duck" matches.
        String productName = System.getProperty(BLACKDUCK_PRODUCT_NAME_PROPERTY);
        return Arrays.stream(ProductType.values())
                       .filter(productType -> productType.isEquivalent(productName))
                       .findFirst()
                       .orElse(ProductType.defaultProductType());
    }

    private static Optional<Version> findVersion(@Nullable Manifest manifest) {
        Version version = null;
        String productVersion = System.getProperty(BLACKDUCK_PRODUCT_VERSION_PROPERTY);
        // The property takes precedence over the manifest, and a blank property counts as unset.
        if (StringUtils.isNotBlank(productVersion)) {
            version = Version.parse(productVersion);
        } else if (null != manifest) {
            version = manifest.getVersion();
        }
        return Optional.ofNullable(version);
    }
}
