/*
 * Holds a fixed set of totals for a scan summary: counts of components, licenses, policy hits and
 * vulnerabilities by category, plus a scan time and success and failure totals. The constructor
 * unpacks every value from one positional Long array and turns nulls into zero. Plain getters then
 * read the values back. Equality compares the stored counts value by value.
 */
package com.garnorio.scan.api;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Every field is final and set once in the constructor, and there are no setters, so changing any
 * value needs a new instance.
 */
public class RapidScanTotalProfile {
    /**
     * Positions 0 to 12 of the input array fill the component counts. The order is the overall
     * total, then policy violations, then vulnerability levels from critical to none, then policy
     * levels from unspecified to blocker.
     */
    private final long componentCountTotal;
    private final long componentCountPolicyViolation;
    private final long componentCountVulnCritical;
    private final long componentCountVulnHigh;
    private final long componentCountVulnMedium;
    private final long componentCountVulnLow;
    private final long componentCountVulnNone;
    private final long componentCountPolicyUnspecified;
    private final long componentCountPolicyTrivial;
    private final long componentCountPolicyMinor;
    private final long componentCountPolicyMajor;
    private final long componentCountPolicyCritical;
    private final long componentCountPolicyBlocker;
    /**
     * Positions 13 to 19 fill the license counts, in the order declared here.
     */
    private final long licenseCountPermissive;
    private final long licenseCountReciprocal;
    private final long licenseCountWeakReciprocal;
    private final long licenseCountReciprocalAgpl;
    private final long licenseCountUnknown;
    private final long licenseCountRestrictedProprietary;
    private final long licenseCountInternalProprietary;
    /**
     * Positions 20 to 25 fill the policy counts, unspecified through blocker.
     */
    private final long policyCountUnspecified;
    private final long policyCountTrivial;
    private final long policyCountMinor;
    private final long policyCountMajor;
    private final long policyCountCritical;
    private final long policyCountBlocker;
    /**
     * Positions 26 to 30 fill the vulnerability counts, critical through none.
     */
    private final long vulnCountCritical;
    private final long vulnCountHigh;
    private final long vulnCountMedium;
    private final long vulnCountLow;
    private final long vulnCountNone;
    /**
     * Built from position 31, read as milliseconds; the only value not kept as a raw long.
     */
    private final Duration scanTime;
    /**
     * Positions 32 and 33 hold the success and failure totals, the last two entries read.
     */
    private final long totalSuccesses;
    private final long totalFailures;

    // Counts are read by position; a null entry counts as zero.
    public RapidScanTotalProfile(Long[] counts) {
        // The array must have at least 34 entries: a shorter one throws
        // ArrayIndexOutOfBoundsException on the first missing index, and a null array throws
        // NullPointerException; entries past index 33 are ignored. Only position ties an entry to
        // its field, so reordering these assignments changes which value each getter returns.
        componentCountTotal = Optional.ofNullable(counts[0]).orElse(0L);
        // Optional.ofNullable(...).orElse(0L) unboxes a present Long and puts 0 in place of null,
        // so after construction a zero cannot be told apart from an absent entry.
        componentCountPolicyViolation = Optional.ofNullable(counts[1]).orElse(0L);
        componentCountVulnCritical = Optional.ofNullable(counts[2]).orElse(0L);
        componentCountVulnHigh = Optional.ofNullable(counts[3]).orElse(0L);
        componentCountVulnMedium = Optional.ofNullable(counts[4]).orElse(0L);
        componentCountVulnLow = Optional.ofNullable(counts[5]).orElse(0L);
        componentCountVulnNone = Optional.ofNullable(counts[6]).orElse(0L);
        componentCountPolicyUnspecified = Optional.ofNullable(counts[7]).orElse(0L);
        componentCountPolicyTrivial = Optional.ofNullable(counts[8]).orElse(0L);
        componentCountPolicyMinor = Optional.ofNullable(counts[9]).orElse(0L);
        componentCountPolicyMajor = Optional.ofNullable(counts[10]).orElse(0L);
        componentCountPolicyCritical = Optional.ofNullable(counts[11]).orElse(0L);
        componentCountPolicyBlocker = Optional.ofNullable(counts[12]).orElse(0L);
        // License counts start at 13, right after the last component policy count at 12.
        licenseCountPermissive = Optional.ofNullable(counts[13]).orElse(0L);
        licenseCountReciprocal = Optional.ofNullable(counts[14]).orElse(0L);
        licenseCountWeakReciprocal = Optional.ofNullable(counts[15]).orElse(0L);
        licenseCountReciprocalAgpl = Optional.ofNullable(counts[16]).orElse(0L);
        licenseCountUnknown = Optional.ofNullable(counts[17]).orElse(0L);
        licenseCountRestrictedProprietary = Optional.ofNullable(counts[18]).orElse(0L);
        licenseCountInternalProprietary = Optional.ofNullable(counts[19]).orElse(0L);
        policyCountUnspecified = Optional.ofNullable(counts[20]).orElse(0L);
        policyCountTrivial = Optional.ofNullable(counts[21]).orElse(0L);
        policyCountMinor = Optional.ofNullable(counts[22]).orElse(0L);
        policyCountMajor = Optional.ofNullable(counts[23]).orElse(0L);
        policyCountCritical = Optional.ofNullable(counts[24]).orElse(0L);
        policyCountBlocker = Optional.ofNullable(counts[25]).orElse(0L);
        // These vulnerability totals at 26 to 30 are separate from the component vulnerability
        // counts at 2 to 6, and no check ties the two groups together.
        vulnCountCritical = Optional.ofNullable(counts[26]).orElse(0L);
        vulnCountHigh = Optional.ofNullable(counts[27]).orElse(0L);
        vulnCountMedium = Optional.ofNullable(counts[28]).orElse(0L);
        vulnCountLow = Optional.ofNullable(counts[29]).orElse(0L);
        vulnCountNone = Optional.ofNullable(counts[30]).orElse(0L);
        // For example counts[31] = 1500 gives a Duration of 1.5 seconds and a null entry gives
        // Duration.ZERO; a negative value yields a negative Duration rather than an error.
        scanTime = Duration.ofMillis(Optional.ofNullable(counts[31]).orElse(0L));
        totalSuccesses = Optional.ofNullable(counts[32]).orElse(0L);
        // Index 33 is the highest one read, which is why the array needs 34 entries; a 33-entry
        // array gets this far and fails on this line.
        totalFailures = Optional.ofNullable(counts[33]).orElse(0L);
    }

    /**
     * The getters return the stored primitives directly, so none can return null or throw.
     */
    public long getComponentCountTotal() {
        return componentCountTotal;
    }

    public long getComponentCountPolicyViolation() {
        return componentCountPolicyViolation;
    }

    public long getComponentCountVulnCritical() {
        return componentCountVulnCritical;
    }

    public long getComponentCountVulnHigh() {
        return componentCountVulnHigh;
    }

    public long getComponentCountVulnMedium() {
        return componentCountVulnMedium;
    }

    public long getComponentCountVulnLow() {
        return componentCountVulnLow;
    }

    public long getComponentCountVulnNone() {
        return componentCountVulnNone;
    }

    public long getComponentCountPolicyUnspecified() {
        return componentCountPolicyUnspecified;
    }

    public long getComponentCountPolicyTrivial() {
        return componentCountPolicyTrivial;
    }

    public long getComponentCountPolicyMinor() {
        return componentCountPolicyMinor;
    }

    public long getComponentCountPolicyMajor() {
        return componentCountPolicyMajor;
    }

    public long getComponentCountPolicyCritical() {
        return componentCountPolicyCritical;
    }

    public long getComponentCountPolicyBlocker() {
        return componentCountPolicyBlocker;
    }

    public long getLicenseCountPermissive() {
        return licenseCountPermissive;
    }

    public long getLicenseCountReciprocal() {
        return licenseCountReciprocal;
    }

    public long getLicenseCountWeakReciprocal() {
        return licenseCountWeakReciprocal;
    }

    public long getLicenseCountReciprocalAgpl() {
        return licenseCountReciprocalAgpl;
    }

    public long getLicenseCountUnknown() {
        return licenseCountUnknown;
    }

    public long getLicenseCountRestrictedProprietary() {
        return licenseCountRestrictedProprietary;
    }

    public long getLicenseCountInternalProprietary() {
        return licenseCountInternalProprietary;
    }

    public long getPolicyCountUnspecified() {
        return policyCountUnspecified;
    }

    public long getPolicyCountTrivial() {
        return policyCountTrivial;
    }

    public long getPolicyCountMinor() {
        return policyCountMinor;
    }

    public long getPolicyCountMajor() {
        return policyCountMajor;
    }

    public long getPolicyCountCritical() {
        return policyCountCritical;
    }

    public long getPolicyCountBlocker() {
        return policyCountBlocker;
    }

    public long getVulnCountCritical() {
        return vulnCountCritical;
    }

    public long getVulnCountHigh() {
        return vulnCountHigh;
    }

    public long getVulnCountMedium() {
        return vulnCountMedium;
    }

    public long getVulnCountLow() {
        return vulnCountLow;
    }

    public long getVulnCountNone() {
        return vulnCountNone;
    }

    /**
     * Never null, since a missing millisecond entry becomes zero at construction.
     */
    public Duration getScanTime() {
        return scanTime;
    }

    public long getTotalSuccesses() {
        return totalSuccesses;
    }

    public long getTotalFailures() {
        return totalFailures;
    }

    /**
     * Two profiles are equal when 33 of their stored values match; scanTime takes no part, so
     * profiles that differ only in scan time compare equal.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference is equal without any field comparison.
        if (o == this) {
            return true;
        }

        // instanceof also rejects null, and it lets an instance of a subclass through.
        if (!(o instanceof RapidScanTotalProfile)) {
            return false;
        }

        final RapidScanTotalProfile otherRapidScanTotalProfile = (RapidScanTotalProfile) o;

        // Each long is boxed for Objects.equals and compared by value, and the && chain stops at
        // the first mismatch.
        return Objects.equals(getComponentCountTotal(), otherRapidScanTotalProfile.getComponentCountTotal()) &&
                Objects.equals(getComponentCountPolicyViolation(), otherRapidScanTotalProfile.getComponentCountPolicyViolation()) &&
                Objects.equals(getComponentCountVulnCritical(), otherRapidScanTotalProfile.getComponentCountVulnCritical()) &&
                Objects.equals(getComponentCountVulnHigh(), otherRapidScanTotalProfile.getComponentCountVulnHigh()) &&
                Objects.equals(getComponentCountVulnLow(), otherRapidScanTotalProfile.getComponentCountVulnLow()) &&
                Objects.equals(getComponentCountVulnMedium(), otherRapidScanTotalProfile.getComponentCountVulnMedium()) &&
                Objects.equals(getComponentCountVulnNone(), otherRapidScanTotalProfile.getComponentCountVulnNone()) &&
                Objects.equals(getComponentCountPolicyUnspecified(), otherRapidScanTotalProfile.getComponentCountPolicyUnspecified()) &&
                Objects.equals(getComponentCountPolicyTrivial(), otherRapidScanTotalProfile.getComponentCountPolicyTrivial()) &&
                Objects.equals(getComponentCountPolicyMinor(), otherRapidScanTotalProfile.getComponentCountPolicyMinor()) &&
                Objects.equals(getComponentCountPolicyMajor(), otherRapidScanTotalProfile.getComponentCountPolicyMajor()) &&
                Objects.equals(getComponentCountPolicyCritical(), otherRapidScanTotalProfile.getComponentCountPolicyCritical()) &&
                Objects.equals(getComponentCountPolicyBlocker(), otherRapidScanTotalProfile.getComponentCountPolicyBlocker()) &&
                Objects.equals(getLicenseCountInternalProprietary(), otherRapidScanTotalProfile.getLicenseCountInternalProprietary())
                &&
                Objects.equals(getLicenseCountPermissive(), otherRapidScanTotalProfile.getLicenseCountPermissive()) &&
                Objects.equals(getLicenseCountReciprocal(), otherRapidScanTotalProfile.getLicenseCountReciprocal()) &&
                Objects.equals(getLicenseCountReciprocalAgpl(), otherRapidScanTotalProfile.getLicenseCountReciprocalAgpl()) &&
                Objects.equals(getLicenseCountRestrictedProprietary(), otherRapidScanTotalProfile.getLicenseCountRestrictedProprietary())
                &&
                Objects.equals(getLicenseCountUnknown(), otherRapidScanTotalProfile.getLicenseCountUnknown()) &&
                Objects.equals(getLicenseCountWeakReciprocal(), otherRapidScanTotalProfile.getLicenseCountWeakReciprocal()) &&
                Objects.equals(getPolicyCountBlocker(), otherRapidScanTotalProfile.getPolicyCountBlocker()) &&
                Objects.equals(getPolicyCountCritical(), otherRapidScanTotalProfile.getPolicyCountCritical()) &&
                Objects.equals(getPolicyCountMajor(), otherRapidScanTotalProfile.getPolicyCountMajor()) &&
                Objects.equals(getPolicyCountMinor(), otherRapidScanTotalProfile.getPolicyCountMinor()) &&
                Objects.equals(getPolicyCountTrivial(), otherRapidScanTotalProfile.getPolicyCountTrivial()) &&
                Objects.equals(getPolicyCountUnspecified(), otherRapidScanTotalProfile.getPolicyCountUnspecified()) &&
                Objects.equals(getVulnCountCritical(), otherRapidScanTotalProfile.getVulnCountCritical()) &&
                Objects.equals(getVulnCountHigh(), otherRapidScanTotalProfile.getVulnCountHigh()) &&
                Objects.equals(getVulnCountLow(), otherRapidScanTotalProfile.getVulnCountLow()) &&
                Objects.equals(getVulnCountMedium(), otherRapidScanTotalProfile.getVulnCountMedium()) &&
                Objects.equals(getVulnCountNone(), otherRapidScanTotalProfile.getVulnCountNone()) &&
                Objects.equals(getTotalSuccesses(), otherRapidScanTotalProfile.getTotalSuccesses()) &&
                Objects.equals(getTotalFailures(), otherRapidScanTotalProfile.getTotalFailures());
    }
}
