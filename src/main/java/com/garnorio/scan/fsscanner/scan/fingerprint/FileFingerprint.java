/*
 * Computes a snippet-fingerprint attribute for scanned files that a caller-supplied predicate
 * selects by URI. The fingerprint method reads that predicate and a size cap in MiB from a
 * ScanCandidatesCallback and returns a handler stored under FINGERPRINTS. For each selected
 * resource, the handler reads at most the capped number of bytes, hashes the full content with
 * SHA-1, and picks a fingerprint variant from the file extension. Resources the predicate rejects
 * get no attribute.
 */
package com.garnorio.scan.fsscanner.scan.fingerprint;

import com.garnorio.common.snippets.fingerprinter.FPFactorySub;
import com.garnorio.common.snippets.fingerprinter.Fingerprint;
import com.garnorio.scan.fsscanner.api.ScanCandidatesCallback;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.AssetAttributeHandler;
import com.garnorio.scanframework.Resource;
import com.garnorio.scanframework.ResourceFileAttributes;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileFingerprint {

    /**
     * The value holds the resource URI, the hex SHA-1 of the full content, and the fingerprints
     * computed from possibly truncated bytes.
     */
    public static final Asset.Key<Triple<String, String, List<Fingerprint>>> FINGERPRINTS = new Asset.Key<Triple<String, String, List<Fingerprint>>>(
            "Fingerprints") {
    };

    public static FileFingerprint create() {
        return new FileFingerprint();
    }

    /**
     * Both settings are read once, when the handler is built; later changes in the callback do not
     * reach an existing handler.
     */
    public AssetAttributeHandler<Triple<String, String, List<Fingerprint>>> fingerprint(ScanCandidatesCallback scanCandidatesCallback) {
        Predicate<String> unmatchedResources = scanCandidatesCallback.getScanCandidatesPredicate();
        int maxSnippetFileSetting = scanCandidatesCallback.getMaxSnippetFileSize();
        return new FingerprintAssetAttributeHandler(unmatchedResources, maxSnippetFileSetting);
    }

    @VisibleForTesting
    static final class FingerprintAssetAttributeHandler extends AssetAttributeHandler<Triple<String, String, List<Fingerprint>>> {

        /**
         * Lowercase extensions that are all fingerprinted as "c"; calculateFileType lowercases
         * before testing membership.
         */
        public static final Set<String> C_EXTENSIONS = ImmutableSet.of("c", "cc", "cp", "cpp", "cxx", "c++", "h", "hh", "hp", "hpp", "hxx", "h++", "i", "ii");

        public static final String C_EXT = "c";

        public static final String JAVA_EXT = "java";

        private final Predicate<String> unmatchedResources;

        private final int maxSnippetFileSetting;

        private final Logger logger = LoggerFactory.getLogger(this.getClass());

        private FingerprintAssetAttributeHandler(Predicate<String> unmatchedResources, int maxSnippetFileSetting) {
            super(FINGERPRINTS);
            this.unmatchedResources = Objects.requireNonNull(unmatchedResources, "Unmatched resources predicate must be not null");
            this.maxSnippetFileSetting = maxSnippetFileSetting;
        }

        @Override
        protected Triple<String, String, List<Fingerprint>> apply(Resource resource) throws IOException {
            // The URI string is the key the candidate predicate tests, and it is also the first
            // element of the result.
            ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
            String uri = attributes.hierarchicalIdentifier().toUriString();
            if (unmatchedResources.test(uri)) {
                byte[] bytes = getBytes(resource, attributes, uri);
                // The hash covers the whole resource, even when getBytes truncated the bytes used
                // for fingerprints.
                HashCode hashCode = resource.content().hash(Hashing.sha1());
                String fileType = calculateFileType(uri);
                // Files with no recognised extension use the untyped fingerprint overload.
                if (fileType == null) {
                    return Triple.of(uri, hashCode.toString(), new FPFactorySub().getFingerprints(bytes));
                } else {
                    return Triple.of(uri, hashCode.toString(), new FPFactorySub().getFingerprints(fileType, bytes));
                }
            } else {
                return null;
            }
        }

        @Nullable
        private String calculateFileType(String uri) {
            int index = uri.lastIndexOf(".");
            if (index != -1) {
                String ext = uri.substring(index + 1).toLowerCase();
                if (C_EXTENSIONS.contains(ext)) {
                    return C_EXT;
                } else if (JAVA_EXT.equals(ext)) {
                    return JAVA_EXT;
                }
            }
            return null;
        }

        /**
         * Reads the resource whole, or only its first maxSnippetFileSetting MiB when the file is
         * larger, and logs a warning in that case.
         */
        private byte[] getBytes(Resource resource, ResourceFileAttributes attributes, String uri) throws IOException {
            ByteSource source = resource.content();
            // setting is in MiB
            int maxSnippetFileSize = (int) (maxSnippetFileSetting * 1048576L);
            if (attributes.size() > maxSnippetFileSize) {
                logger.warn("File {} is too large. Only the first {}MB will be used for fingerprint generation.", uri, maxSnippetFileSetting);
                source = source.slice(0, maxSnippetFileSize);
            }
            return source.read();
        }

    }

}
