/*
 * Holds one file entry of a scanned directory: its name and cleaned name, size, hashes, scheme,
 * and an id that can be reassigned. The two signature strings wrap the lower-cased cleaned name in
 * @ markers, one of them with the size added. Equality and hashing use only the cleaned name,
 * case-sensitive, so a set keeps one leaf per cleaned name. Ordering uses the lower-cased cleaned
 * name and then the size.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.google.common.base.MoreObjects;

import java.util.Locale;
import java.util.Objects;

public class SigGenScanLeafData implements Comparable<SigGenScanLeafData> {
    /**
     * Not final because SigGenScanNodeData.regenerateIds renumbers leaves.
     */
    private int id;
    private final String name;
    private final Long size;
    private final String sha1;
    private final String cleanSha1;
    private final String cleanedName;
    private final String scheme;

    public SigGenScanLeafData(final int id, final String name, final Long size, final String sha1, final String cleanSha1, final String cleanedName, final String scheme) {
        this.id = id;
        this.name = Objects.requireNonNull(name, "Name must be specified");
        this.size = size;
        this.sha1 = sha1;
        this.cleanSha1 = cleanSha1;
        this.cleanedName = Objects.requireNonNull(cleanedName, "Cleaned name must be specified");
        this.scheme = scheme;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public String getSha1() {
        return sha1;
    }

    public String getCleanSha1() {
        return cleanSha1;
    }

    public String getCleanedName() {
        return cleanedName;
    }

    public String getSignatureNoSize() {
        return "@" + cleanedName.toLowerCase(Locale.ENGLISH) + "@";
    }

    public String getSignatureWithSize() {
        return "@" + cleanedName.toLowerCase(Locale.ENGLISH) + ":" + size + "@";
    }

    public String getScheme() {
        return scheme;
    }

    @Override
    public int compareTo(final SigGenScanLeafData o) {
        // Locale.ENGLISH keeps lower-casing the same under any default locale. Names that differ
        // only in case compare equal here and fall through to the size comparison.
        int bigComp = getCleanedName().toLowerCase(Locale.ENGLISH).compareTo(o.getCleanedName().toLowerCase(Locale.ENGLISH));
        if (bigComp == 0) {
            return Long.compare(size, o.getSize());
        }
        return bigComp;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof SigGenScanLeafData) {
            SigGenScanLeafData other = (SigGenScanLeafData) obj;
            return Objects.equals(getCleanedName(), other.getCleanedName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCleanedName());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues().add("name", getCleanedName()).add("size", getSize()).toString();
    }
}
