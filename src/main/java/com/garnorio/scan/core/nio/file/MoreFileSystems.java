/*
 * Finds a file system provider for a URI or a Path by trying sources in a fixed order: the default
 * file system (URI only), the installed providers, providers from the thread context class loader,
 * then each class loader passed in. Providers whose class is in one of the listed JDK packages are
 * skipped at every step. The context-loader list is built once and kept in a shared static field
 * until reset, and a provider found through a passed-in loader is logged as a warning.
 */
package com.garnorio.scan.core.nio.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.spi.FileSystemProvider;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

public final class MoreFileSystems {
    private static final Object contextLock = new Object();

    /**
     * Written under contextLock but read without it; volatile makes the built list visible to
     * threads that skip the lock.
     */
    @GuardedBy("contextLock")
    private static volatile List<FileSystemProvider> installedContextProviders;

    private static final Set<String> BUILT_IN_PACKAGE_NAMES = ImmutableSet.of("com.sun.nio.zipfs", "jdk.nio.zipfs", "sun.nio.fs");

    private MoreFileSystems() {
    }

    public static Predicate<FileSystemProvider> notBuiltIn() {
        return NotBuiltInFilter.INSTANCE;
    }

    /**
     * Providers match by scheme, ignoring case, and the first match creates the file system. If
     * the default file system matches, e.g. "file", it is returned as is and environment is
     * unused. A URI with no scheme matches nothing and ends in ProviderNotFoundException.
     */
    public static FileSystem newFileSystem(final URI root, final Map<String, ?> environment, final ClassLoader... loaders)
            throws ProviderNotFoundException, IOException, IllegalArgumentException {
        Preconditions.checkNotNull(environment);
        final String scheme = root.getScheme();
        FileSystem fs = FileSystems.getDefault();
        if (fs.provider().getScheme().equalsIgnoreCase(scheme)) {
            return fs;
        }
        for (final FileSystemProvider provider : Iterables.filter(FileSystemProvider.installedProviders(), notBuiltIn())) {
            if (provider.getScheme().equalsIgnoreCase(scheme)) {
                return provider.newFileSystem(root, environment);
            }
        }
        for (final FileSystemProvider provider : Iterables.filter(installedContextProviders(), notBuiltIn())) {
            if (provider.getScheme().equalsIgnoreCase(scheme)) {
                return provider.newFileSystem(root, environment);
            }
        }
        for (final ClassLoader loader : loaders) {
            for (final FileSystemProvider provider : Iterables.filter(ServiceLoader.load(FileSystemProvider.class, loader), notBuiltIn())) {
                if (provider.getScheme().equalsIgnoreCase(scheme)) {
                    issueSystemClassPathWarning(provider.getClass());
                    return provider.newFileSystem(root, environment);
                }
            }
        }
        throw new ProviderNotFoundException("uri: " + root);
    }

    /**
     * Offers the path to each provider in turn and takes the first file system that is not
     * refused. Since built-in providers are filtered out, a path only a JDK provider could open
     * ends in ProviderNotFoundException.
     */
    public static FileSystem newFileSystem(final Path path, final Map<String, ?> environment, final ClassLoader... loaders)
            throws ProviderNotFoundException, IOException {
        Preconditions.checkNotNull(path);
        Preconditions.checkNotNull(environment);
        FileSystem fs = selectProvider(FileSystemProvider.installedProviders(), path, environment);
        if (fs != null) {
            return fs;
        }
        fs = selectProvider(installedContextProviders(), path, environment);
        if (fs != null) {
            return fs;
        }
        for (final ClassLoader loader : loaders) {
            fs = selectProvider(ServiceLoader.load(FileSystemProvider.class, loader), path, environment);
            if (fs != null) {
                issueSystemClassPathWarning(fs.provider().getClass());
                return fs;
            }
        }
        throw new ProviderNotFoundException("path: {" + path.getFileSystem().provider().getScheme() + "}" + path);
    }

    /**
     * Double-checked locking: the first caller's context class loader decides the list every later
     * caller gets until resetContextProviders. Only the first provider seen for each scheme is
     * kept.
     */
    public static List<FileSystemProvider> installedContextProviders() {
        if (installedContextProviders == null) {
            synchronized (contextLock) {
                if (installedContextProviders == null) {
                    final ImmutableList.Builder<FileSystemProvider> providers = ImmutableList.builder();
                    final Set<String> schemes = Sets.newHashSet();
                    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    for (final FileSystemProvider provider : Iterables.filter(ServiceLoader.load(FileSystemProvider.class, loader), notBuiltIn())) {
                        if (schemes.add(provider.getScheme())) {
                            providers.add(provider);
                        }
                    }
                    installedContextProviders = providers.build();
                }
            }
        }
        return installedContextProviders;
    }

    /**
     * Clears the cache so the next installedContextProviders call loads again with that caller's
     * context loader.
     */
    @VisibleForTesting
    static void resetContextProviders() {
        synchronized (contextLock) {
            installedContextProviders = null;
        }
    }

    private static FileSystem selectProvider(final Iterable<FileSystemProvider> providers, final Path path,
            final Map<String, ?> environment) throws IOException {
        for (final FileSystemProvider provider : Iterables.filter(providers, notBuiltIn())) {
            // Any exception other than the two caught below, IOException included, ends the search
            // and reaches the caller.
            try {
                return provider.newFileSystem(path, environment);
            } catch (final UnsupportedOperationException ignored) {
                // This provider does not support the FileSystem/Path
            } catch (final IllegalArgumentException ignored) {
                // This provider does not support the FileSystem/Path
            }
        }
        return null;
    }

    private static void issueSystemClassPathWarning(final Class<? extends FileSystemProvider> provider) {
        Logger.getLogger(MoreFileSystems.class.getName()).warning(provider + " was loaded from a non-system class loader");
    }

    private static enum NotBuiltInFilter implements Predicate<FileSystemProvider> {
        INSTANCE;
        @Override
        public boolean apply(@Nullable final FileSystemProvider provider) {
            // A null provider counts as built in and is filtered out.
            return provider != null && !BUILT_IN_PACKAGE_NAMES.contains(provider.getClass().getPackage().getName());
        }
    }
}
