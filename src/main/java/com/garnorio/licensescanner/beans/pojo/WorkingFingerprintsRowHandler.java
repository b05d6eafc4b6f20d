/*
 * Acts as a MyBatis result handler that groups fingerprint rows into a two-level map in the
 * caller's map. The outer key is the fingerprint value and the inner key is the license variant
 * ID. Each inner entry is a list holding every row that shares that pair.
 */
package com.garnorio.licensescanner.beans.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class WorkingFingerprintsRowHandler implements ResultHandler {
    private Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints;

    public WorkingFingerprintsRowHandler(Map<Long, Map<Integer, List<FingerprintBean>>> workingFingerprints) {
        this.workingFingerprints = workingFingerprints;
    }

    @Override
    public void handleResult(ResultContext context) {
        FingerprintBean dbFPRow = (FingerprintBean) context.getResultObject();
        Long fingerprint = dbFPRow.getFingerprint();
        // The inner map is created the first time a fingerprint is seen, and existing entries in
        // the passed map are extended, not replaced.
        Map<Integer, List<FingerprintBean>> fp = workingFingerprints.get(fingerprint);
        if (fp == null) {
            fp = new HashMap<Integer, List<FingerprintBean>>();
            workingFingerprints.put(fingerprint, fp);
        }
        // Example: rows (fingerprint 42, variant 7), (42, 7) and (42, 9) give {42: {7: [row1,
        // row2], 9: [row3]}}.
        List<FingerprintBean> variantFPs = fp.get(dbFPRow.getLicenseVariantID());
        if (variantFPs == null) {
            variantFPs = new ArrayList<FingerprintBean>();
            fp.put(dbFPRow.getLicenseVariantID(), variantFPs);
        }
        // Duplicate rows are all kept, in arrival order.
        variantFPs.add(dbFPRow);
    }

    /**
     * Returns the constructor's map itself, not a copy.
     */
    public Map<Long, Map<Integer, List<FingerprintBean>>> getWorkingFingerprints() {
        return workingFingerprints;
    }

}
