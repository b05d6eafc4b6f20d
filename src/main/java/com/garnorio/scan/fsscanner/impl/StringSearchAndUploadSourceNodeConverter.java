package com.garnorio.scan.fsscanner.impl;

import com.garnorio.scan.api.StringSearchAndUploadSourceScanNodeView;
import com.garnorio.scan.api.StringSearchScanNodeView;
import com.garnorio.scan.api.UploadSourceView;
import com.garnorio.scanframework.Asset;

import java.util.Optional;

import rx.functions.Func1;

public class StringSearchAndUploadSourceNodeConverter implements Func1<Asset, StringSearchAndUploadSourceScanNodeView> {

    private final StringSearchNodeConverter stringSearchNodeConverter = StringSearchNodeConverter.getInstance();

    private final UploadSourceNodeConverter uploadSourceNodeConverter = UploadSourceNodeConverter.getInstance();

    private StringSearchAndUploadSourceNodeConverter() {

    }

    /**
     * Holder idiom: the instance is built when getInstance first touches Handler, and JVM class
     * initialization makes that happen once even under concurrent calls.
     */
    private static class Handler {
        private static StringSearchAndUploadSourceNodeConverter instance = new StringSearchAndUploadSourceNodeConverter();
    }

    public static StringSearchAndUploadSourceNodeConverter getInstance() {
        return Handler.instance;
    }

    @Override
    public StringSearchAndUploadSourceScanNodeView call(Asset asset) {
        Optional<StringSearchScanNodeView> stringSearchScanNodeView = stringSearchNodeConverter.call(asset);
        Optional<UploadSourceView> uploadSourceView = stringSearchScanNodeView.isPresent() ? uploadSourceNodeConverter.call(asset) : Optional.empty();
        // Upload source data is only looked up when string search matches are present; absent views become null.
        return new StringSearchAndUploadSourceScanNodeView(stringSearchScanNodeView.orElse(null), uploadSourceView.orElse(null));
    }

}
