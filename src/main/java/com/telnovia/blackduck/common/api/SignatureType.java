package com.telnovia.blackduck.common.api;

import java.util.Objects;

/**
 * The type of signature used to determined this entry as known by HUB.
 */
public enum SignatureType {

    /**
     * Arguments are isDeep, isSha1 and priority. A lower priority ranks higher, so MATCH_SHA1 (0)
     * comes first and SHALLOW_NO_SIZE (600) last, whatever the declaration order.
     */
    MATCH_SHA1(false, true, 0),
    MATCH_CLEAN_SHA1(false, true, 100),

    DEEP_WITH_SIZE(true, false, 200),
    DEEP_NO_SIZE(true, false, 300),
    STRUCTURE_ONLY(true, false, 400),
    SHALLOW_WITH_SIZE(false, false, 500),
    SHALLOW_NO_SIZE(false, false, 600);

    private final boolean isDeep;

    private final boolean isSha1;

    private final int priority;

    private SignatureType(final boolean isDeep, final boolean isSha1, final int priority) {
        this.isDeep = isDeep;
        this.isSha1 = isSha1;
        this.priority = priority;
    }

    public boolean isDeep() {
        return this.isDeep;
    }

    public boolean isSha1() {
        return this.isSha1;
    }

    /**
     * Returns the priority associated with this signature type. The lower the number the high the priority.
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * Compares the specified {@code otherSignatureType} based on this signature type priority.
     *
     * @param otherSignatureType signature type to compare with; cannot be {@code null}.
     * @return value less than 0 if this object is has higher priority than {@code otherSignatureType}; value of 0 if
     * ties; value greater than 0 if this object has lower priority than {@code otherSignatureType}.
     * @throws NullPointerException if {@code otherSignatureType==null}.
     */
    public int comparePriority(final SignatureType otherSignatureType) {
        Objects.requireNonNull(otherSignatureType, "Signature type must be initialized.");
        final int otherPriority = otherSignatureType.getPriority();
        int result = 0;
        // Ordering uses the priority value, not the ordinal, and returns only -1, 0 or 1.
        if (this.priority < otherPriority) {
            result = -1;
        } else if (this.priority > otherPriority) {
            result = 1;
        }
        return result;
    }

}
