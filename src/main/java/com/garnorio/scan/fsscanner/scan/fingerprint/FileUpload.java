/*
 * Attaches the raw bytes of selected regular files to assets under FILEUPLOAD. The upload handler
 * checks each resource's URI against a caller predicate and stores the full content only if the
 * file is no larger than a size limit. That limit is read from a system property once, when the
 * class loads. Resources that fail any test get a null value.
 */
package com.garnorio.scan.fsscanner.scan.fingerprint;

import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Predicate;

public class FileUpload {

    /**
     * The property gives a count in decimal megabytes, so the default 5 yields 5 * 1000 * 1000 =
     * 5,000,000 bytes; a non-numeric value fails class initialisation.
     */
    private static final int FILE_UPLOAD_SIZE_LIMIT = Integer.valueOf(System.getProperty("blackduck.scan.cli.file.upload.limitMB", "5")) * 1000 * 1000; // 5MB

    public static final Asset.Key<byte[]> FILEUPLOAD = new Asset.Key<byte[]>(
            "fileUpload") {
    };

    public static FileUpload create() {
        return new FileUpload();
    }

    /**
     * The predicate decides, by URI string, which resources are eligible for upload.
     */
    public AssetAttributeHandler fileupload(Predicate<String> unmatchedResources) {
        return new UploadSourceAssetAttributeHandler(unmatchedResources);
    }

    private static final class UploadSourceAssetAttributeHandler extends
            AssetAttributeHandler<byte[]> {
        private final Predicate<String> unmatchedFileIds;

        private UploadSourceAssetAttributeHandler(Predicate<String> unmatchedResources) {
            super(FILEUPLOAD);
            this.unmatchedFileIds = Objects.requireNonNull(unmatchedResources, "Unmatched resources map is required");
        }

        @Override
        protected byte[] apply(Resource resource) throws IOException {
            // Three tests must all pass: the predicate on the URI, being a regular file, and size
            // at or below the limit.
            ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
            final String uri = attributes.hierarchicalIdentifier().toUriString();

            if (unmatchedFileIds.test(uri) && attributes.isRegularFile()) {
                // A file of exactly 5,000,000 bytes is still uploaded under the default limit;
                // larger files are skipped entirely, not truncated.
                if (resource.content().size() <= FILE_UPLOAD_SIZE_LIMIT) {
                    return resource.content().read();
                }
            }
            return null;
        }
    }

}
