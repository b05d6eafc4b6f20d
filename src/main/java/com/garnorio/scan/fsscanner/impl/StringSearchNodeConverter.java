package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.StringSearchMatchView;
import com.garnorio.scan.api.StringSearchScanNodeView;
import com.garnorio.scan.fsscanner.scan.stringsearch.FileCopyrightSearch;
import com.garnorio.scan.fsscanner.scan.stringsearch.FileLicenseSearch;
import com.garnorio.scanframework.Asset;
import com.garnorio.scanframework.StandardAssetAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import rx.functions.Func1;

public class StringSearchNodeConverter implements Func1<Asset, Optional<StringSearchScanNodeView>> {

    private StringSearchNodeConverter() {

    }

    private static class Handler {
        private static StringSearchNodeConverter instance = new StringSearchNodeConverter();
    }

    public static StringSearchNodeConverter getInstance() {
        return Handler.instance;
    }

    @Override
    public Optional<StringSearchScanNodeView> call(Asset asset) {
        List<StringSearchMatchView> results = new ArrayList<>();
        List<StringSearchMatchView> licenseMatches = asset.get(FileLicenseSearch.LICENSE_SEARCH);
        if (licenseMatches != null) {
            results.addAll(licenseMatches);
        }
        List<StringSearchMatchView> copyrightMatches = asset.get(FileCopyrightSearch.COPYRIGHT_SEARCH);
        if (copyrightMatches != null) {
            results.addAll(copyrightMatches);
        }
        // With no match from either search the result is empty, which makes the combined converter
        // skip the upload lookup; the URI and SHA-1 are read only when there are matches.
        if (!results.isEmpty()) {
            String uri = asset.get(StandardAssetAttributes.HID).toUriString();
            String sha1 = asset.get(StandardAssetAttributes.SHA1).toString();
            return Optional.of(new StringSearchScanNodeView(uri, sha1, results));
        } else {
            return Optional.empty();
        }
    }

}
