/*
 * Finds the product version in the Product-version attribute of the BDS-info section in
 * META-INF/MANIFEST.MF. CURRENT_VERSION is computed once, at class load, by scanning every
 * manifest this class's own loader can see. It takes the first one with a non-blank value, or
 * Version.EMPTY_VERSION if none has one. version(Class) looks only at the manifest of the given
 * class's URLClassLoader and falls back to CURRENT_VERSION. Lookup failures are logged and treated
 * as not found rather than thrown.
 */
package com.garnorio.core.version;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import com.telnovia.blackduck.common.api.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class providing the singleton class variable CURRENT_VERSION which
 * represents the product version read from the manifests on the class path.
 */
public final class CurrentVersion {

    /**
     * Set to EMPTY_VERSION when no manifest carries a version, so it is not left null by the
     * lookup.
     */
    public static final Version CURRENT_VERSION;

    private static final Logger logger = LoggerFactory.getLogger(CurrentVersion.class);

    // initialized after the logger, which the lookup uses
    static {
        CURRENT_VERSION = findManifestVersion();
    }

    /**
     * Private so the class is used only through its static members.
     */
    private CurrentVersion() {
    }

    /**
     * Reads the product version from the manifest of the given class's class
     * loader. Falls back to {@link #CURRENT_VERSION} if no version is found there.
     *
     * @return the version found in the "BDS-info" section of MANIFEST.MF as Product-version.
     */
    public static Version version(final Class<?> clazz) {
        final Version manifestVersion = findManifestVersionFromClassloader(clazz);
        if (manifestVersion != null) {
            logger.info("Manifest version for class {}: {}", clazz.getSimpleName(), manifestVersion);
            return manifestVersion;
        } else {
            // Reached both when the loader is not a URLClassLoader and when its manifest lacks the
            // attribute or cannot be read.
            return CURRENT_VERSION;
        }
    }

    @VisibleForTesting
    protected static Version findManifestVersionFromUrl(final URL url) throws IOException {
        Manifest manifest = null;
        // Try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream is = url.openStream()) {
            manifest = new Manifest(is);
        } catch (final RuntimeException e) {
            // Unchecked failures from opening or parsing become IOException, so both lookups can
            // skip one bad manifest with a single catch.
            throw new IOException("Unable to find manifest version from URL: " + url, e);
        }

        if (manifest != null) {
            final Attributes attributes = manifest.getAttributes("BDS-info");
            if (attributes != null) {
                final String value = attributes.getValue("Product-version");
                // Blank or missing values fall through to null, the signal callers use to try the
                // next source.
                if (StringUtils.isNotBlank(value)) {
                    return Version.parse(value);
                }
            }
        }

        return null;
    }

    private static Version findManifestVersionFromClassloader(final Class<?> clazz) {
        if (clazz.getClassLoader() instanceof URLClassLoader) {
            try {
                final URLClassLoader urlClassLoader = (URLClassLoader) clazz.getClassLoader();
                // findResource searches only this loader's own URLs, not its parents. The manifest
                // found therefore belongs to the class's own archive or directory rather than to
                // the first one on the wider class path.
                final URL url = urlClassLoader.findResource("META-INF/MANIFEST.MF");
                if (url != null) {
                    return findManifestVersionFromUrl(url);
                } else {
                    logger.warn("Unable to find current version from class loader because URL resource is not present: {}", clazz);
                    return null;
                }
            } catch (final IOException e) {
                logger.debug("Unable to find current version from class loader: {}", clazz, e);
            }
        }

        logger.warn("Unable to find current version from class loader because class loader is not a supported type [Class: {} | Class loader: {}].", clazz,
                clazz.getClassLoader());

        return null;
    }

    private static Version findManifestVersion() {
        final Version manifestVersion = findManifestVersionFromAllManifests();
        if (manifestVersion != null) {
            logger.info("Manifest version: {}", manifestVersion);
            return manifestVersion;
        } else {
            logger.warn("No manifest version found.");
            return Version.EMPTY_VERSION;
        }
    }

    private static Version findManifestVersionFromAllManifests() {
        try {
            // getResources yields every manifest on the class path in the order the loader reports
            // them, and the first one with a version wins.
            final Enumeration<URL> resources = CurrentVersion.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                try {
                    final URL url = resources.nextElement();
                    final Version manifestVersion = findManifestVersionFromUrl(url);
                    if (manifestVersion != null) {
                        return manifestVersion;
                    }
                } catch (final IOException e) {
                    logger.debug("Unable to find current version from all manifests.", e);
                }
            }
        } catch (final IOException e) {
            logger.debug("Unable to find current version from all manifests.", e);
        }
        logger.warn("Unable to find current version from all manifests.");

        return null;
    }
}
