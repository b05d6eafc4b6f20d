/*
 * Merges the fingerprint and upload-source conversions of one Asset into a single view, for use as
 * an Rx map function. The upload-source conversion runs only when the fingerprint conversion
 * produced a view. A missing part is passed to the view as null.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.FingerprintAndUploadSourceScanNodeView;
import com.garnorio.scan.api.FingerprintScanNodeView;
import com.garnorio.scan.api.UploadSourceView;
import com.garnorio.scanframework.Asset;

import java.util.Optional;

import rx.functions.Func1;

public class FingerprintAndUploadSourceNodeConverter implements Func1<Asset, FingerprintAndUploadSourceScanNodeView> {
    private final FingerprintNodeConverter fingerprintNodeConverter;
    private final UploadSourceNodeConverter uploadSourceNodeConverter;

    /**
     * The two delegates are fetched once per converter, and one converter maps every asset of a
     * stream.
     */
    private FingerprintAndUploadSourceNodeConverter() {
        fingerprintNodeConverter = FingerprintNodeConverter.create();
        uploadSourceNodeConverter = UploadSourceNodeConverter.getInstance();
    }

    public static FingerprintAndUploadSourceNodeConverter create() {
        return new FingerprintAndUploadSourceNodeConverter();
    }

    @Override
    public FingerprintAndUploadSourceScanNodeView call(Asset asset) {
        Optional<FingerprintScanNodeView> fpScanNodeView = fingerprintNodeConverter.call(asset);
        // When the asset has no fingerprint view, upload-source conversion is skipped, so the
        // combined view lacks both parts.
        Optional<UploadSourceView> uploadSourceView = fpScanNodeView.isPresent() ? uploadSourceNodeConverter.call(asset) : Optional.empty();
        return new FingerprintAndUploadSourceScanNodeView(fpScanNodeView.orElse(null), uploadSourceView.orElse(null));
    }
}
