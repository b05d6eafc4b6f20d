package com.garnorio.licensescanner.scanframework;

import com.garnorio.licensescanner.beans.pojo.DldResultsBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.nio.file.PathFilter;
import com.garnorio.nio.file.PathMatchers;
import com.garnorio.scan.Asset;
import com.garnorio.scan.AssetHandler;
import com.garnorio.scan.ConfigBuilder;
import com.garnorio.scan.util.ArchivesUtil;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.FutureCallback;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class DldConfigBuilder {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final int MAX_DUPE_CONTAINER_DEPTH = 25;

    private PathFilter assetFilter = PathMatchers.all();

    private PathFilter traversalFilter = PathMatchers.all();

    private final Settings settings;

    public DldConfigBuilder(boolean ignoreHidden, boolean ignoreArchives, boolean ignoreSymlinks, Settings settings, String... pathIgnorePatterns) {
        getAssetFilter(ignoreHidden, ignoreArchives, ignoreSymlinks, pathIgnorePatterns);

        getTraversalFilter(ignoreHidden, ignoreArchives, ignoreSymlinks, pathIgnorePatterns);

        this.settings = settings;
    }

    public ConfigBuilder getConfigBuilder(BlockingQueue<Future<Asset>> queue, AssetHandler.Key<DldResultsBean> key, FileHandler assetHandler, FutureCallback<Asset> callback) {
        return ConfigBuilder.newBuilder().enqueuingTo(queue)

        // Apply the given key with handler
        .producing(key, assetHandler)

        // Only examine assets/files which match the asset filter
        .accepting(assetFilter)

        // Only consider/traverse paths which match the traversal filter
        .traversing(traversalFilter)

        // Finalize scanning process by calling the completion callback
        .calling(callback);
    }

    public ConfigBuilder getConfigBuilder(FutureCallback<Asset> callback) {
        return ConfigBuilder.newBuilder()

        .accepting(assetFilter)

        .traversing(traversalFilter)

        .calling(callback);
    }

    public ConfigBuilder getConfigBuilderCallbackOnly(FutureCallback<Asset> callback) {
        return ConfigBuilder.newBuilder()

        .calling(callback);
    }

    private void getAssetFilter(boolean ignoreHidden, boolean ignoreArchives, boolean ignoreSymlinks, String... patterns) {
        assetFilter = setCommonFilters(assetFilter, ignoreHidden, ignoreSymlinks, patterns);
        assetFilter = assetFilter.and(PathMatchers.from(nonDirectories())); // we don't want directories themselves showing up in DLD's data

        assetFilter = assetFilter.and(PathMatchers.from(nonArchives()));

        assetFilter = assetFilter.and(PathMatchers.from(nonBinaries()));
        assetFilter = assetFilter.and(PathMatchers.from(underMaxSize()));
    }

    private PathFilter setCommonFilters(PathFilter filter, boolean ignoreHidden, boolean ignoreSymlinks, String... patterns) {
        PathFilter newFilter = filter;
        if (ignoreHidden) {
            newFilter = newFilter.and(PathMatchers.from(nonHidden()));
        }
        if (ignoreSymlinks) {
            newFilter = newFilter.and(PathMatchers.from(nonSymlinks()));
        }

        for (String pattern : patterns) {
            newFilter = newFilter.and(PathMatchers.from(createInversePathMatcher(pattern)));
        }
        return newFilter;
    }

    private void getTraversalFilter(boolean ignoreHidden, boolean ignoreArchives, boolean ignoreSymlinks, String... patterns) {
        traversalFilter = setCommonFilters(traversalFilter, ignoreHidden, ignoreSymlinks, patterns);

        // we want to traverse everything because things within archives are of
        // interest so only ignore what the full ignore flag specified
        if (ignoreArchives) {
            log.info("Traversal matcher - Ignoring archives");
            traversalFilter = traversalFilter.and(PathMatchers.from(nonArchives()));
        } else {
            log.info("Traversing everything");
            traversalFilter = traversalFilter.and(PathMatchers.all());
        }

        traversalFilter = PathMatchers.limitDuplicateContainerDepth(traversalFilter, MAX_DUPE_CONTAINER_DEPTH);
    }

    /**
     * Creates a matcher that accepts only paths which do not contain a match
     * for the given regular expression.
     * 
     * @param regexPattern
     *            The regular expression to use to match against.
     * 
     * @return PathMatcher - inverse based on the regular expression given
     */
    private PathMatcher createInversePathMatcher(String regexPattern) {
        return FileSystems.getDefault().getPathMatcher("regex:^((?!" + regexPattern + ").)*$");
    }

    private PathMatcher nonDirectories() {
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return !Files.isDirectory(path);
            }
        };
    }

    private PathMatcher nonSymlinks() {
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return !Files.isSymbolicLink(path);
            }
        };
    }

    private PathMatcher nonHidden() {
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                try {
                    return !Files.isHidden(path);
                } catch (IOException e) {
                    log.error("Could not determine hidden status for path '{}' due to error: {}", path.toUri(), e);
                    return true; // we don't know for sure, so let it through
                }
            }
        };
    }

    private PathMatcher nonArchives() {
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return !ArchivesUtil.isArchive(path);
            }
        };
    }

    private PathMatcher underMaxSize() {
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                try {
                    long fileSize = Files.size(path);
                    boolean overSize = fileSize > settings.getMaxFileSize();
                    if (overSize) {
                        log.warn("File '{}' is over the maximum size of {} at {} (bytes) - skipping.", path.toUri(), settings.getMaxFileSize(), fileSize);
                        return false; // skip it
                    }

                    log.trace("File '{}' is UNDER the maximum size of {} at {} (bytes).", path.toUri(), settings.getMaxFileSize(), fileSize);
                    return true; // don't skip -- the file is under the system
                                 // allowable max size

                } catch (IOException e) {
                    log.error("Could not determine size of file '{}': {}", path.toUri(), e);
                    return true; // we don't know for sure, so let it through
                }
            }
        };
    }

    private boolean isBinaryMediaType(MediaType mediaType) {
        if (mediaType.is(MediaType.ANY_AUDIO_TYPE) || mediaType.is(MediaType.ANY_IMAGE_TYPE) || mediaType.is(MediaType.ANY_VIDEO_TYPE)) {
            return true;
        } else {
            if (mediaType.toString().equals(MediaType.APPLICATION_BINARY.toString())
                    || mediaType.toString().equals("application/java-archive")
                    || mediaType.toString().equals("application/java-vm")
                    || mediaType.toString().equals("application/vnd.android.package-archive")
                    || mediaType.toString().equals("application/x-bzip")
                    || mediaType.toString().equals(MediaType.BZIP2.toString())
                    || mediaType.toString().equals("application/x-gtar")
                    || mediaType.toString().equals(MediaType.TAR.toString())
                    || mediaType.toString().equals("application/x-xpinstall")
                    || mediaType.toString().equals(MediaType.ZIP.toString())
                    || mediaType.toString().equals("java-serialized-object") || mediaType.toString().equals("x-compress")
                    || mediaType.toString().equals(MediaType.GZIP.toString())) {
                return true;
            }
        }

        return false;
    }

    private PathMatcher nonBinaries() {
        return new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                MediaType mediaType = null;
                try {
                    log.info("Checking content type for path '{}'...", path);
                    String contentType = Files.probeContentType(path);

                    if (contentType == null) {
                        log.warn("Could not determine content type (null)");
                        return true; // we don't know for sure, so let it through
                    }

                    log.info("Found type: {}", contentType);
                    // MediaType class is from the Guava library
                    mediaType = MediaType.parse(contentType);

                    if (mediaType == null) {
                        log.warn("Could not parse using content type (null)");
                        return true; // we don't know for sure, so let it through
                    }

                    boolean isBinary = isBinaryMediaType(mediaType);
                    return !isBinary;

                } catch (IOException e) {
                    log.error("Error parsing path '{}': {}", path, e);
                    return true; // we don't know for sure, so let it through
                }
            }
        };
    }
}
