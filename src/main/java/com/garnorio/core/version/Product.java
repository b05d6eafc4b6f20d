/*
 * Works out, once per JVM, which product and version this code runs as, and exposes them through
 * the static NAME and VERSION fields. The static initializer reads system properties first, then
 * searches the JAR manifests on the class path, then this class's own package metadata. A version
 * given by property overrides any manifest version, but a found manifest still supplies its build
 * label and build time. When no JVM-wide version was resolved, version(Class) falls back to the
 * manifest reachable from the given class's own loader.
 */
package com.garnorio.core.version;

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

public final class Product {

    public static final String BLACKDUCK_PRODUCT_NAME_PROPERTY = "blackduck.product.name";

    public static final String BLACKDUCK_PRODUCT_VERSION_PROPERTY = "blackduck.product.version";

    public static final String CLASS_LOADER_ERR_MSG = "Unable to find current version from class loader: {}";

    /**
     * Standard JAR manifest location, resolved against each class-path root.
     */
    public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    public static final String NOT_FOUND_ERR_MSG = "Unable to find current version because " + MANIFEST_PATH + " is not present on the classpath according to the class loader that loaded this class: {}";

    public static final ProductType NAME;

    public static final Version VERSION;

    /**
     * Chosen during class initialization; findManifest always returns a non-null value, ending at
     * EMPTY_MANIFEST when nothing else is found.
     */
    private static final Manifest CURRENT_MANIFEST;

    private static final Logger LOGGER = LoggerFactory.getLogger(Product.class);

    static {
        // Order matters: the property-only version must exist before the manifest search so it can
        // replace the manifest's Implementation-Version, and VERSION falls back to the chosen
        // manifest afterwards.
        synchronized (Product.class) {
            NAME = findProductType();
            final Optional<Version> optionalVersion = findVersion(null);
            CURRENT_MANIFEST = findManifest(optionalVersion);
            // Example: with the version property unset and a matching JAR declaring
            // Implementation-Version 1.2.3, findVersion(null) is empty, the manifest carries that
            // parsed version, and the second findVersion call returns it.
            VERSION = optionalVersion.orElseGet(() -> findVersion(CURRENT_MANIFEST).orElse(null));
        }
    }

    private Product() {
        // Private constructor to prevent instantiation
    }

    /**
     * Returns the JVM-wide VERSION when initialization resolved one; otherwise only the manifest
     * visible to the given class's loader is consulted, and null means neither source produced a
     * version. Synchronized on the class, so concurrent fallback lookups run one at a time.
     */
    @Nullable
    public static synchronized Version version(final Class<?> clazz) {
        if (VERSION != null) {
            return VERSION;
        }
        final Version manifestVersion = findManifestVersionFromClassloader(clazz);
        if (manifestVersion != null) {
            LOGGER.info("Manifest version for class {}: {}", clazz.getSimpleName(), manifestVersion);
            return manifestVersion;
        }
        return null;
    }

    @Nullable
    @VisibleForTesting
    protected static Manifest findManifestFromSelf() {

        // The JVM exposes Implementation-Title and Implementation-Version for a package, normally
        // taken from the containing JAR's manifest; either can be null.
        final Package currentVersionPackage = Product.class.getPackage();

        // The expected title is a prefix set by a system property, so a title that begins with it
        // and adds further words still matches.
        final String expectedImplementationTitle = System.getProperty("blackduck.implementation.title", "Hub");
        final String actualImplementationTitle = currentVersionPackage.getImplementationTitle();

        if ((actualImplementationTitle != null) && actualImplementationTitle.startsWith(expectedImplementationTitle)) {

            final String implementationVersion = currentVersionPackage.getImplementationVersion();
            // trimToNull turns a whitespace-only version into null, which the blank check below
            // rejects.
            final String parsedImplementationVersion = StringUtils.trimToNull(implementationVersion);

            if (StringUtils.isNotBlank(parsedImplementationVersion)) {

                final Version version = Version.parse(parsedImplementationVersion);
                // Package metadata carries no build label or build time, so this manifest has only
                // a version.
                return new Manifest(version, null, null);

            } else {

                LOGGER.warn("Unable to find {} manifest because the implementation version is blank [Implementation Version: {}].", expectedImplementationTitle, parsedImplementationVersion);

            }

        } else if (actualImplementationTitle != null) {

            LOGGER.warn("Unable to find {} manifest because the implementation title does not match [Implementation title: {}].", expectedImplementationTitle, actualImplementationTitle);

        } else {

            // A missing title logs at debug level, while a present but mismatched title warns.
            LOGGER.debug("Unable to find {} manifest because the implementation title does not match [Implementation title: {}].", expectedImplementationTitle, actualImplementationTitle);

        }

        return null;
    }

    @Nullable
    @VisibleForTesting
    protected static Manifest findManifestFromUrl(final Optional<Version> sourceVersion, final URL url) throws IOException {
        // Runtime failures while parsing the stream are rethrown as IOException so callers handle
        // one checked type; I/O errors from opening or reading propagate unchanged, and the stream
        // is closed either way.
        java.util.jar.Manifest manifest = null;
        try (InputStream is = url.openStream()) {
            manifest = new java.util.jar.Manifest(is);
        } catch (final RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        // Prefers the named section "BDS-info" and falls back to the main attributes when that
        // section is absent, so either layout is accepted.
        Attributes bdsInfoAttributes = manifest.getAttributes("BDS-info");
        if (bdsInfoAttributes == null) {
            bdsInfoAttributes = manifest.getMainAttributes();
        }

        if (bdsInfoAttributes != null) {

            final String expectedImplementationTitle = System.getProperty("blackduck.implementation.title", "Hub");
            final String actualImplementationTitle = bdsInfoAttributes.getValue("Implementation-Title");

            if ((actualImplementationTitle != null) && actualImplementationTitle.startsWith(expectedImplementationTitle)) {

                final String implementationVersion = bdsInfoAttributes.getValue("Implementation-Version");
                final String build = bdsInfoAttributes.getValue("Build");
                final String buildTimeString = bdsInfoAttributes.getValue("Build-time");

                // A supplied source version replaces the manifest's Implementation-Version, which
                // is then ignored even if blank, and only the build label and build time come from
                // the file; without one, the manifest must carry a non-blank version or the result
                // is null.
                return sourceVersion.map(version -> {

                    // trimToNull makes whitespace-only values absent, so they become empty
                    // Optionals in the Manifest.
                    final String parsedBuild = StringUtils.trimToNull(build);
                    final String parsedBuildTimeString = StringUtils.trimToNull(buildTimeString);

                    LOGGER.debug("BDS-info --> Implementation-version: {} | Build: {} | Build time: {}", version, parsedBuild, parsedBuildTimeString);

                    return new Manifest(version, parsedBuild, parsedBuildTimeString);

                }).orElseGet(() -> {

                    final String parsedImplementationVersion = StringUtils.trimToNull(implementationVersion);

                    if (StringUtils.isNotBlank(parsedImplementationVersion)) {

                        final Version version = Version.parse(parsedImplementationVersion);
                        final String parsedBuild = StringUtils.trimToNull(build);
                        final String parsedBuildTimeString = StringUtils.trimToNull(buildTimeString);

                        LOGGER.debug("BDS-info --> Implementation-version: {} | Build: {} | Build time: {}", parsedImplementationVersion, parsedBuild, parsedBuildTimeString);

                        return new Manifest(version, parsedBuild, parsedBuildTimeString);

                    } else {

                        LOGGER.warn("Unable to find {} manifest because the implementation version is blank [URL: {} | Implementation Version: {}].", expectedImplementationTitle, url,
                                parsedImplementationVersion);
                        return null;

                    }
                });

            } else if (actualImplementationTitle != null) {

                LOGGER.warn("Unable to find {} manifest because the implementation title does not contain [URL: {} | Implementation title: {}].", expectedImplementationTitle, url,
                        actualImplementationTitle);

            } else {

                LOGGER.debug("Unable to find {} manifest because the implementation title does not contain [URL: {} | Implementation title: {}].", expectedImplementationTitle, url,
                        actualImplementationTitle);

            }

        } else {

            LOGGER.debug("Unable to find manifest because BDS-info attributes are absent [URL: {}].", url);

        }

        return null;

    }

    @Nullable
    @VisibleForTesting
    protected static Version findManifestVersionFromUrl(final URL url) throws IOException {
        // Unlike findManifestFromUrl, this reads only the "BDS-info" section with no
        // main-attribute fallback, matches the title against a fixed literal prefix rather than
        // the configurable property, and returns just the version.
        java.util.jar.Manifest manifest = null;
        try (InputStream is = url.openStream()) {
            manifest = new java.util.jar.Manifest(is);
        } catch (final RuntimeException e) {
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        final Attributes bdsInfoAttributes = manifest.getAttributes("BDS-info");

        if (bdsInfoAttributes != null) {

            final String actualImplementationTitle = bdsInfoAttributes.getValue("Implementation-Title");

            if ((actualImplementationTitle != null) && actualImplementationTitle.startsWith("Hub")) {

                final String implementationVersion = bdsInfoAttributes.getValue("Implementation-Version");
                // Plain trim can leave an empty string, which the isNotBlank check then rejects.
                final String parsedImplementationVersionString = implementationVersion != null ? implementationVersion.trim() : null;

                if (StringUtils.isNotBlank(parsedImplementationVersionString)) {

                    LOGGER.debug("BDS-info --> Implementation-version: {}", parsedImplementationVersionString);
                    final Version version = Version.parse(parsedImplementationVersionString);
                    return version;

                }
            }
        }

        return null;
    }

    @Nullable
    private static Version findManifestVersionFromClassloader(final Class<?> clazz) {
        // Only URLClassLoader exposes a public findResource; any other loader type gets the
        // warning below and null.
        if (clazz.getClassLoader() instanceof URLClassLoader) {
            try {
                final URLClassLoader urlClassLoader = (URLClassLoader) clazz.getClassLoader();
                // findResource searches this loader's own URLs without delegating to parent
                // loaders.
                final URL url = urlClassLoader.findResource(MANIFEST_PATH);
                if (url != null) {
                    return findManifestVersionFromUrl(url);
                } else {
                    LOGGER.warn(NOT_FOUND_ERR_MSG, clazz);
                    return null;
                }
            } catch (final IOException e) {
                // Dump the exception to the log file
                LOGGER.debug(CLASS_LOADER_ERR_MSG, clazz, e);
            }
        }
        LOGGER.warn("Unable to find current version from class loader because class loader is not a supported type [Class: {} | Class loader: {}].", clazz, clazz.getClassLoader());
        return null;
    }

    /**
     * Tries, in order, a scan of every class-path manifest, then either a version-only manifest
     * built from the source version or this package's metadata, and finally EMPTY_MANIFEST. When a
     * source version exists the second step always succeeds, so EMPTY_MANIFEST is reached only
     * when no property version was given and both lookups failed.
     */
    private static Manifest findManifest(final Optional<Version> sourceVersion) {
        Manifest manifest = findManifestFromAllManifests(sourceVersion);
        if (manifest != null) {
            LOGGER.info("Manifest (all): {}", manifest);
            return manifest;
        }

        manifest = sourceVersion.map(version -> new Manifest(version, null, null)).orElseGet(() -> findManifestFromSelf());
        if (manifest != null) {
            LOGGER.info("Manifest (self): {}", manifest);
            return manifest;
        }

        LOGGER.warn("No manifest found.");
        return sourceVersion.map(version -> new Manifest(version, null, null)).orElse(Manifest.EMPTY_MANIFEST);
    }

    /**
     * Walks every manifest visible to this class's loader in the order getResources yields them
     * and keeps the first one findManifestFromUrl accepts with a non-null version. An unreadable
     * single manifest is logged and skipped so the scan continues; failing to enumerate at all
     * ends the search; null means no match.
     */
    private static Manifest findManifestFromAllManifests(final Optional<Version> sourceVersion) {
        Manifest lastManifest = null;

        try {

            final Enumeration<URL> resources = Product.class.getClassLoader().getResources(MANIFEST_PATH);

            while (resources.hasMoreElements()) {
                try {

                    // break if we find a bd manifest
                    final URL url = resources.nextElement();
                    final Manifest foundManifest = findManifestFromUrl(sourceVersion, url);
                    if ((foundManifest != null) && (foundManifest.getVersion() != null)) {
                        LOGGER.info("Found manifest [URL: {} | Manifest: {}].", url, foundManifest);
                        lastManifest = foundManifest;
                        break;
                    }

                } catch (final IOException e) {

                    LOGGER.debug("Unable to find manifest from all manifests.", e);

                }
            }

        } catch (final IOException e) {

            LOGGER.debug("Unable to find manifest from all manifests.", e);

        }

        if (null == lastManifest) {
            LOGGER.warn("Unable to find manifest from all manifests.");
        }

        return lastManifest;
    }

    /**
     * Matches the product-name property against enum constant names, not display names, after
     * deleting whitespace and ignoring case; an unset, blank or unmatched value gives the default.
     * Example: " polaris_osra " becomes "polaris_osra" and selects POLARIS_OSRA, while the second
     * constant's display name with its space removed still lacks the underscore and falls back to
     * the default.
     */
    private static ProductType findProductType() {
        final String productName = System.getProperty(BLACKDUCK_PRODUCT_NAME_PROPERTY);
        return Arrays.stream(ProductType.values()).filter(productType -> productType.isEquivalent(productName)).findFirst().orElse(ProductType.defaultProductType());
    }

    /**
     * With a null manifest only the version property is read; a non-blank property always wins
     * over the manifest's version, and an empty result means neither source supplied one.
     */
    private static Optional<Version> findVersion(@Nullable final Manifest manifest) {
        Version version = null;
        final String productVersion = System.getProperty(BLACKDUCK_PRODUCT_VERSION_PROPERTY);
        if (StringUtils.isNotBlank(productVersion)) {
            version = Version.parse(productVersion);
        } else if (manifest != null) {
            version = manifest.getVersion();
        }
        return Optional.ofNullable(version);
    }

}
