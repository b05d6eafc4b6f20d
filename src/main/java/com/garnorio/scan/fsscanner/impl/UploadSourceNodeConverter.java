/*
 * Turns the upload bytes stored on an asset into an UploadSourceView with the asset's SHA-1 and
 * HID URI, or an empty Optional when no bytes are stored; one shared instance comes from
 * getInstance.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.UploadSourceView;
import com.garnorio.scan.fsscanner.scan.fingerprint.FileUpload;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.StandardAssetAttributes;

import java.util.Optional;

import rx.functions.Func1;

public class UploadSourceNodeConverter implements Func1<Asset, Optional<UploadSourceView>> {

    private UploadSourceNodeConverter() {

    }

    private static class Handler {
        private static UploadSourceNodeConverter instance = new UploadSourceNodeConverter();
    }

    public static UploadSourceNodeConverter getInstance() {
        return Handler.instance;
    }

    @Override
    public Optional<UploadSourceView> call(Asset asset) {
        byte[] bytes = asset.get(FileUpload.FILEUPLOAD);
        // The SHA-1 and URI are read only inside map, so they are never looked up for an asset
        // without upload bytes.
        return Optional.ofNullable(bytes)
                .map(b -> new UploadSourceView(asset.get(StandardAssetAttributes.SHA1).toString(), asset.get(StandardAssetAttributes.HID).toUriString(), b));
    }

}
