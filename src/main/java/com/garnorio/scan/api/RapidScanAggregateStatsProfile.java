/*
 * Holds one set of aggregate rapid-scan statistics as a mutable value object. The constructor
 * fixes two required timestamps, while every count, duration and average starts at zero and is
 * filled in later through its own setter. No setter checks, derives or recomputes anything, so
 * each value is exactly what the caller stored. equals, hashCode and toString each cover the same
 * full set of fields, so two instances compare equal only when both timestamps and every statistic
 * match. All three read mutable state, so an instance's hash changes whenever a setter runs after
 * it was placed in a hashed collection.
 */
package com.garnorio.scan.api;

import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Fields are plain and unsynchronized, so an instance filled on one thread and read on another
 * needs external ordering such as a lock or safe publication. Only the two final timestamps are
 * guaranteed visible after construction.
 */
public class RapidScanAggregateStatsProfile {
    /**
     * Both timestamps are final and never null after construction. equals calls equals on them
     * directly without a null check and relies on that guarantee.
     */
    private final DateTime sampleTime;

    /**
     * Set once in the constructor alongside sampleTime. No code here checks that it falls after
     * sampleTime, so the two may arrive in either order.
     */
    private final DateTime endTime;

    /**
     * The long counters from here down default to 0 until their setters run, so an unset counter
     * looks the same as a real count of zero in equals and toString.
     */
    private long totalNumScans;

    private long totalNumFailures;

    /**
     * totalNoprojectScans and totalNoversionScans are separate counters stored as given. Nothing
     * here checks that either stays at or below totalNumScans.
     */
    private long totalNoprojectScans;

    private long totalNoversionScans;

    /**
     * totalComponentsWithPolViolations is not checked against totalComponents, so the object will
     * hold a value larger than the total if a caller sets one.
     */
    private long totalComponents;

    private long totalComponentsWithPolViolations;

    /**
     * Distinct counts are stored as given and nothing ties them to totalNumScans. For example,
     * avgNumScansPerUser below is not recomputed from totalNumScans divided by distinctUsers; both
     * must be set separately and kept in step by the caller.
     */
    private long distinctUsers;

    private long distinctProjects;

    private long distinctVersions;

    /**
     * Duration statistics mix types: min, max, stddev and iqr are whole-millisecond longs, and
     * only avgDurationMs keeps a fraction. A caller with a computed spread such as 12.7 ms must
     * round or truncate it to 12 or 13 before calling the setter.
     */
    private long minDurationMs;

    /**
     * The only double among the duration fields, so a value such as 1234.5 keeps the half
     * millisecond that the long min and max fields cannot hold.
     */
    private double avgDurationMs;

    private long maxDurationMs;

    private long stddevDurationMs;

    private long iqrDurationMs;

    /**
     * totalQ1Scans and totalQ4Scans are plain counts. Nothing here defines their bounds or checks
     * that together they stay within totalNumScans.
     */
    private long totalQ1Scans;

    private long totalQ4Scans;

    /**
     * Averages from here on are doubles that default to 0.0. equals compares them with
     * Double.compare, so a NaN stored here still equals another NaN.
     */
    private double avgNumScansPerUser;

    private double avgNumScansPerProject;

    private double avgNumScansPerVersion;

    private double avgNumComponents;

    /**
     * maxNumComponents is the only long among the component statistics. equals compares it with
     * Long.compare, which gives the same result as == for longs.
     */
    private long maxNumComponents;

    /**
     * The five vulnerability buckets, the six policy-severity buckets and the later per-severity
     * averages are independent values. The class never checks that a group sums to
     * avgNumComponents or any other total.
     */
    private double avgNumComponentsWithVulnCrit;

    private double avgNumComponentsWithVulnHigh;

    private double avgNumComponentsWithVulnMed;

    private double avgNumComponentsWithVulnLow;

    private double avgNumComponentsWithVulnNone;

    private double avgNumComponentsWithPolicyUnspecified;

    private double avgNumComponentsWithPolicyTrivial;

    private double avgNumComponentsWithPolicyMinor;

    private double avgNumComponentsWithPolicyMajor;

    private double avgNumComponentsWithPolicyCritical;

    private double avgNumComponentsWithPolicyBlocker;

    /**
     * Seven license averages. Renaming any field here, or anywhere in the class, means updating
     * its accessor pair and the matching entries in equals, hashCode and toString together.
     */
    private double avgNumLicensesPermissive;

    private double avgNumLicensesReciprocol;

    private double avgNumLicensesWeakReciprocol;

    private double avgNumLicensesRecipricolAgpl;

    private double avgNumLicensesUnknown;

    private double avgNumLicensesRestrictedProp;

    private double avgNumLicensesInternalProp;

    /**
     * Six averages keyed by policy severity. The accessors for avgNumPoliciesByTrivial sit at the
     * end of the accessor list rather than beside the others, but equals, hashCode and toString
     * all include it.
     */
    private double avgNumPoliciesByUnspecified;

    private double avgNumPoliciesByTrivial;

    private double avgNumPoliciesByMajor;

    private double avgNumPoliciesByMinor;

    private double avgNumPoliciesByCrit;

    private double avgNumPoliciesByBlocker;

    /**
     * Five averages keyed by vulnerability severity, and the last declared fields. A field added
     * after them must also be added to equals, hashCode and toString, or instances that look alike
     * will compare or hash inconsistently.
     */
    private double avgNumVulnCountByCritical;

    private double avgNumVulnCountByHigh;

    private double avgNumVulnCountByMedium;

    private double avgNumVulnCountByLow;

    private double avgNumVulnCountByNone;

    /**
     * Only the two timestamps can be supplied here. Every statistic must be set afterwards, so a
     * freshly built instance reports zeros for all of them.
     */
    public RapidScanAggregateStatsProfile(DateTime sampleTime, DateTime endTime) {
        // requireNonNull throws a NullPointerException carrying the given message, so a missing
        // timestamp is reported at construction rather than later inside equals or toString.
        // sampleTime is checked first, so if both are null the message names sampleTime.
        this.sampleTime = Objects.requireNonNull(sampleTime, "sampleTime must be initialized");
        this.endTime = Objects.requireNonNull(endTime, "endTime must be initialized");
    }

    /**
     * Returns the stored instance. Joda DateTime is immutable, so handing it out lets no caller
     * change this profile's timestamps.
     */
    public DateTime getSampleTime() {
        return sampleTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public long getTotalNumScans() {
        return totalNumScans;
    }

    /**
     * Setters store the value as passed with no range check. A negative count or average is kept
     * and later shows up unchanged in equals, hashCode and toString.
     */
    public void setTotalNumScans(long totalNumScans) {
        this.totalNumScans = totalNumScans;
    }

    public long getTotalNumFailures() {
        return totalNumFailures;
    }

    public void setTotalNumFailures(long totalNumFailures) {
        this.totalNumFailures = totalNumFailures;
    }

    public long getTotalNoprojectScans() {
        return totalNoprojectScans;
    }

    public void setTotalNoprojectScans(long totalNoprojectScans) {
        this.totalNoprojectScans = totalNoprojectScans;
    }

    public long getTotalNoversionScans() {
        return totalNoversionScans;
    }

    public void setTotalNoversionScans(long totalNoversionScans) {
        this.totalNoversionScans = totalNoversionScans;
    }

    public long getTotalComponents() {
        return totalComponents;
    }

    public void setTotalComponents(long totalComponents) {
        this.totalComponents = totalComponents;
    }

    public long getTotalComponentsWithPolViolations() {
        return totalComponentsWithPolViolations;
    }

    public void setTotalComponentsWithPolViolations(long totalComponentsWithPolViolations) {
        this.totalComponentsWithPolViolations = totalComponentsWithPolViolations;
    }

    public long getDistinctUsers() {
        return distinctUsers;
    }

    public void setDistinctUsers(long distinctUsers) {
        this.distinctUsers = distinctUsers;
    }

    public long getDistinctProjects() {
        return distinctProjects;
    }

    public void setDistinctProjects(long distictProjects) {
        this.distinctProjects = distictProjects;
    }

    public long getDistinctVersions() {
        return distinctVersions;
    }

    public void setDistinctVersions(long distinctVersions) {
        this.distinctVersions = distinctVersions;
    }

    public long getMinDurationMs() {
        return minDurationMs;
    }

    public void setMinDurationMs(long minDurationMs) {
        this.minDurationMs = minDurationMs;
    }

    public double getAvgDurationMs() {
        return avgDurationMs;
    }

    public void setAvgDurationMs(double avgDurationMs) {
        this.avgDurationMs = avgDurationMs;
    }

    public long getMaxDurationMs() {
        return maxDurationMs;
    }

    public void setMaxDurationMs(long maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    public long getStddevDurationMs() {
        return stddevDurationMs;
    }

    public void setStddevDurationMs(long stddevDurationMs) {
        this.stddevDurationMs = stddevDurationMs;
    }

    public long getIqrDurationMs() {
        return iqrDurationMs;
    }

    public void setIqrDurationMs(long iqrDurationMs) {
        this.iqrDurationMs = iqrDurationMs;
    }

    public long getTotalQ1Scans() {
        return totalQ1Scans;
    }

    public void setTotalQ1Scans(long totalQ1Scans) {
        this.totalQ1Scans = totalQ1Scans;
    }

    public long getTotalQ4Scans() {
        return totalQ4Scans;
    }

    public void setTotalQ4Scans(long totalQ4Scans) {
        this.totalQ4Scans = totalQ4Scans;
    }

    public double getAvgNumScansPerUser() {
        return avgNumScansPerUser;
    }

    public void setAvgNumScansPerUser(double avgNumScansPerUser) {
        this.avgNumScansPerUser = avgNumScansPerUser;
    }

    public double getAvgNumScansPerProject() {
        return avgNumScansPerProject;
    }

    public void setAvgNumScansPerProject(double avgNumScansPerProject) {
        this.avgNumScansPerProject = avgNumScansPerProject;
    }

    public double getAvgNumScansPerVersion() {
        return avgNumScansPerVersion;
    }

    public void setAvgNumScansPerVersion(double avgNumScansPerVersion) {
        this.avgNumScansPerVersion = avgNumScansPerVersion;
    }

    public double getAvgNumComponents() {
        return avgNumComponents;
    }

    public void setAvgNumComponents(double avgNumComponents) {
        this.avgNumComponents = avgNumComponents;
    }

    public long getMaxNumComponents() {
        return maxNumComponents;
    }

    public void setMaxNumComponents(long maxNumComponents) {
        this.maxNumComponents = maxNumComponents;
    }

    public double getAvgNumComponentsWithVulnCrit() {
        return avgNumComponentsWithVulnCrit;
    }

    public void setAvgNumComponentsWithVulnCrit(double avgNumComponentsWithVulnCrit) {
        this.avgNumComponentsWithVulnCrit = avgNumComponentsWithVulnCrit;
    }

    public double getAvgNumComponentsWithVulnHigh() {
        return avgNumComponentsWithVulnHigh;
    }

    public void setAvgNumComponentsWithVulnHigh(double avgNumComponentsWithVulnHigh) {
        this.avgNumComponentsWithVulnHigh = avgNumComponentsWithVulnHigh;
    }

    public double getAvgNumComponentsWithVulnMed() {
        return avgNumComponentsWithVulnMed;
    }

    public void setAvgNumComponentsWithVulnMed(double avgNumComponentsWithVulnMed) {
        this.avgNumComponentsWithVulnMed = avgNumComponentsWithVulnMed;
    }

    public double getAvgNumComponentsWithVulnLow() {
        return avgNumComponentsWithVulnLow;
    }

    public void setAvgNumComponentsWithVulnLow(double avgNumComponentsWithVulnLow) {
        this.avgNumComponentsWithVulnLow = avgNumComponentsWithVulnLow;
    }

    public double getAvgNumComponentsWithVulnNone() {
        return avgNumComponentsWithVulnNone;
    }

    public void setAvgNumComponentsWithVulnNone(double avgNumComponentsWithVulnNone) {
        this.avgNumComponentsWithVulnNone = avgNumComponentsWithVulnNone;
    }

    public double getAvgNumComponentsWithPolicyUnspecified() {
        return avgNumComponentsWithPolicyUnspecified;
    }

    public void setAvgNumComponentsWithPolicyUnspecified(double avgNumComponentsWithPolicyUnspecified) {
        this.avgNumComponentsWithPolicyUnspecified = avgNumComponentsWithPolicyUnspecified;
    }

    public double getAvgNumComponentsWithPolicyTrivial() {
        return avgNumComponentsWithPolicyTrivial;
    }

    public void setAvgNumComponentsWithPolicyTrivial(double avgNumComponentsWithPolicyTrivial) {
        this.avgNumComponentsWithPolicyTrivial = avgNumComponentsWithPolicyTrivial;
    }

    public double getAvgNumComponentsWithPolicyMinor() {
        return avgNumComponentsWithPolicyMinor;
    }

    public void setAvgNumComponentsWithPolicyMinor(double avgNumComponentsWithPolicyMinor) {
        this.avgNumComponentsWithPolicyMinor = avgNumComponentsWithPolicyMinor;
    }

    public double getAvgNumComponentsWithPolicyMajor() {
        return avgNumComponentsWithPolicyMajor;
    }

    public void setAvgNumComponentsWithPolicyMajor(double avgNumComponentsWithPolicyMajor) {
        this.avgNumComponentsWithPolicyMajor = avgNumComponentsWithPolicyMajor;
    }

    public double getAvgNumComponentsWithPolicyCritical() {
        return avgNumComponentsWithPolicyCritical;
    }

    public void setAvgNumComponentsWithPolicyCritical(double avgNumComponentsWithPolicyCritical) {
        this.avgNumComponentsWithPolicyCritical = avgNumComponentsWithPolicyCritical;
    }

    public double getAvgNumComponentsWithPolicyBlocker() {
        return avgNumComponentsWithPolicyBlocker;
    }

    public void setAvgNumComponentsWithPolicyBlocker(double avgNumComponentsWithPolicyBlocker) {
        this.avgNumComponentsWithPolicyBlocker = avgNumComponentsWithPolicyBlocker;
    }

    public double getAvgNumLicensesPermissive() {
        return avgNumLicensesPermissive;
    }

    public void setAvgNumLicensesPermissive(double avgNumLicensesPermissive) {
        this.avgNumLicensesPermissive = avgNumLicensesPermissive;
    }

    public double getAvgNumLicensesReciprocol() {
        return avgNumLicensesReciprocol;
    }

    public void setAvgNumLicensesReciprocol(double avgNumLicensesReciprocol) {
        this.avgNumLicensesReciprocol = avgNumLicensesReciprocol;
    }

    public double getAvgNumLicensesWeakReciprocol() {
        return avgNumLicensesWeakReciprocol;
    }

    public void setAvgNumLicensesWeakReciprocol(double avgNumLicensesWeakReciprocol) {
        this.avgNumLicensesWeakReciprocol = avgNumLicensesWeakReciprocol;
    }

    public double getAvgNumLicensesRecipricolAgpl() {
        return avgNumLicensesRecipricolAgpl;
    }

    public void setAvgNumLicensesRecipricolAgpl(double avgNumLicensesRecipricolAgpl) {
        this.avgNumLicensesRecipricolAgpl = avgNumLicensesRecipricolAgpl;
    }

    public double getAvgNumLicensesUnknown() {
        return avgNumLicensesUnknown;
    }

    public void setAvgNumLicensesUnknown(double avgNumLicensesUnknown) {
        this.avgNumLicensesUnknown = avgNumLicensesUnknown;
    }

    public double getAvgNumLicensesRestrictedProp() {
        return avgNumLicensesRestrictedProp;
    }

    public void setAvgNumLicensesRestrictedProp(double avgNumLicensesRestrictedProp) {
        this.avgNumLicensesRestrictedProp = avgNumLicensesRestrictedProp;
    }

    public double getAvgNumLicensesInternalProp() {
        return avgNumLicensesInternalProp;
    }

    public void setAvgNumLicensesInternalProp(double avgNumLicensesinternalProp) {
        this.avgNumLicensesInternalProp = avgNumLicensesinternalProp;
    }

    public double getAvgNumPoliciesByUnspecified() {
        return avgNumPoliciesByUnspecified;
    }

    public void setAvgNumPoliciesByUnspecified(double avgNumPoliciesByUnspecified) {
        this.avgNumPoliciesByUnspecified = avgNumPoliciesByUnspecified;
    }

    public double getAvgNumPoliciesByMajor() {
        return avgNumPoliciesByMajor;
    }

    public void setAvgNumPoliciesByMajor(double avgNumPoliciesByMajor) {
        this.avgNumPoliciesByMajor = avgNumPoliciesByMajor;
    }

    public double getAvgNumPoliciesByMinor() {
        return avgNumPoliciesByMinor;
    }

    public void setAvgNumPoliciesByMinor(double avgNumPoliciesByMinor) {
        this.avgNumPoliciesByMinor = avgNumPoliciesByMinor;
    }

    public double getAvgNumPoliciesByCrit() {
        return avgNumPoliciesByCrit;
    }

    public void setAvgNumPoliciesByCrit(double avgNumPoliciesByCrit) {
        this.avgNumPoliciesByCrit = avgNumPoliciesByCrit;
    }

    public double getAvgNumPoliciesByBlocker() {
        return avgNumPoliciesByBlocker;
    }

    public void setAvgNumPoliciesByBlocker(double avgNumPoliciesByBlocker) {
        this.avgNumPoliciesByBlocker = avgNumPoliciesByBlocker;
    }

    public double getAvgNumVulnCountByCritical() {
        return avgNumVulnCountByCritical;
    }

    public void setAvgNumVulnCountByCritical(double avgNumVulnCountByCritical) {
        this.avgNumVulnCountByCritical = avgNumVulnCountByCritical;
    }

    public double getAvgNumVulnCountByHigh() {
        return avgNumVulnCountByHigh;
    }

    public void setAvgNumVulnCountByHigh(double avgNumVulnCountByHigh) {
        this.avgNumVulnCountByHigh = avgNumVulnCountByHigh;
    }

    public double getAvgNumVulnCountByMedium() {
        return avgNumVulnCountByMedium;
    }

    public void setAvgNumVulnCountByMedium(double avgNumVulnCountByMedium) {
        this.avgNumVulnCountByMedium = avgNumVulnCountByMedium;
    }

    public double getAvgNumVulnCountByLow() {
        return avgNumVulnCountByLow;
    }

    public void setAvgNumVulnCountByLow(double avgNumVulnCountByLow) {
        this.avgNumVulnCountByLow = avgNumVulnCountByLow;
    }

    public double getAvgNumVulnCountByNone() {
        return avgNumVulnCountByNone;
    }

    public void setAvgNumVulnCountByNone(double avgNumVulnCountByNone) {
        this.avgNumVulnCountByNone = avgNumVulnCountByNone;
    }

    public double getAvgNumPoliciesByTrivial() {
        return avgNumPoliciesByTrivial;
    }

    public void setAvgNumPoliciesByTrivial(double avgNumPoliciesByTrivial) {
        this.avgNumPoliciesByTrivial = avgNumPoliciesByTrivial;
    }

    /**
     * Converts a boxed whole number to long. Null becomes 0, a Long is unboxed and an Integer is
     * widened, so Integer -5 gives -5L. Any other type, including Short or Double, throws, so a
     * Double 3.0 is rejected rather than truncated to 3.
     */
    @SuppressWarnings("unused")
    private long asLong(Object o) {
        // Null maps to 0 here, so once converted, a missing input cannot be told apart from a real
        // zero count.
        if (o == null) {
            return 0;
        }
        if (o instanceof Long) {
            return ((Long) o).longValue();
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else {
            // Unlike the null case, an unexpected type is not defaulted to 0. The exception stops
            // the conversion so that a wrongly typed input is not silently counted.
            throw new RuntimeException("Unknown long object type: " + o.getClass().getName());
        }
    }

    /**
     * Mirrors asLong for floating values. Null becomes 0.0, a Double is unboxed and a Float is
     * widened. Integer or Long inputs throw rather than convert, so whole-number sources must go
     * through asLong instead.
     */
    @SuppressWarnings("unused")
    private double asDouble(Object o) {
        if (o == null) {
            return 0.0;
        }
        if (o instanceof Double) {
            return ((Double) o).doubleValue();
        } else if (o instanceof Float) {
            // floatValue returns a float that Java widens to double on return, keeping the float's
            // binary rounding. For example, Float 0.1f becomes 0.10000000149011612, not 0.1.
            return ((Float) o).floatValue();
        } else {
            // The message includes the runtime class name, which is the caller's only clue to
            // which source value had an unexpected type.
            throw new RuntimeException("Unknown double object type: " + o.getClass().getName());
        }
    }

    /**
     * The cheap identity and type checks run first. After that, longs are compared with ==,
     * doubles with Double.compare, and the two timestamps last.
     */
    @Override
    public boolean equals(Object o) {
        // The identity check skips comparing all fields when an instance is compared with itself,
        // such as a map lookup using the same object as its key.
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false without a separate check.
        if (!(o instanceof RapidScanAggregateStatsProfile)) {
            return false;
        }
        RapidScanAggregateStatsProfile that = (RapidScanAggregateStatsProfile) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. For
        // example, a profile with avgDurationMs 0.0 is not equal to one with -0.0, which matches
        // the boxed Double hashing in hashCode. The closing DateTime.equals checks both the
        // instant and the chronology, so the same moment in two time zones makes the profiles
        // unequal. The && chain stops at the first mismatch.
        return getTotalNumScans() == that.getTotalNumScans() && getTotalNumFailures() == that.getTotalNumFailures()
                && getTotalNoprojectScans() == that.getTotalNoprojectScans()
                && getTotalNoversionScans() == that.getTotalNoversionScans()
                && getTotalComponents() == that.getTotalComponents()
                && getTotalComponentsWithPolViolations() == that.getTotalComponentsWithPolViolations()
                && getDistinctUsers() == that.getDistinctUsers() && getDistinctProjects() == that.getDistinctProjects()
                && getDistinctVersions() == that.getDistinctVersions() && getMinDurationMs() == that.getMinDurationMs()
                && Double.compare(that.getAvgDurationMs(), getAvgDurationMs()) == 0
                && getMaxDurationMs() == that.getMaxDurationMs() && getStddevDurationMs() == that.getStddevDurationMs()
                && getIqrDurationMs() == that.getIqrDurationMs() && getTotalQ1Scans() == that.getTotalQ1Scans()
                && getTotalQ4Scans() == that.getTotalQ4Scans()
                && Double.compare(that.getAvgNumScansPerUser(), getAvgNumScansPerUser()) == 0
                && Double.compare(that.getAvgNumScansPerProject(), getAvgNumScansPerProject()) == 0
                && Double.compare(that.getAvgNumScansPerVersion(), getAvgNumScansPerVersion()) == 0
                && Double.compare(that.getAvgNumComponents(), getAvgNumComponents()) == 0
                && Long.compare(getMaxNumComponents(), that.getMaxNumComponents()) == 0
                && Double.compare(that.getAvgNumComponentsWithVulnCrit(), getAvgNumComponentsWithVulnCrit()) == 0
                && Double.compare(that.getAvgNumComponentsWithVulnHigh(), getAvgNumComponentsWithVulnHigh()) == 0
                && Double.compare(that.getAvgNumComponentsWithVulnMed(), getAvgNumComponentsWithVulnMed()) == 0
                && Double.compare(that.getAvgNumComponentsWithVulnLow(), getAvgNumComponentsWithVulnLow()) == 0
                && Double.compare(that.getAvgNumComponentsWithVulnNone(), getAvgNumComponentsWithVulnNone()) == 0
                && Double.compare(that.getAvgNumComponentsWithPolicyUnspecified(),
                getAvgNumComponentsWithPolicyUnspecified()) == 0
                && Double
                .compare(that.getAvgNumComponentsWithPolicyTrivial(), getAvgNumComponentsWithPolicyTrivial()) == 0
                && Double.compare(that.getAvgNumComponentsWithPolicyMinor(), getAvgNumComponentsWithPolicyMinor()) == 0
                && Double.compare(that.getAvgNumComponentsWithPolicyMajor(), getAvgNumComponentsWithPolicyMajor()) == 0
                && Double.compare(that.getAvgNumComponentsWithPolicyCritical(), getAvgNumComponentsWithPolicyCritical()) == 0
                && Double.compare(that.getAvgNumComponentsWithPolicyBlocker(), getAvgNumComponentsWithPolicyBlocker()) == 0
                && Double.compare(that.getAvgNumLicensesPermissive(), getAvgNumLicensesPermissive()) == 0
                && Double.compare(that.getAvgNumLicensesReciprocol(), getAvgNumLicensesReciprocol()) == 0
                && Double.compare(that.getAvgNumLicensesWeakReciprocol(), getAvgNumLicensesWeakReciprocol()) == 0
                && Double.compare(that.getAvgNumLicensesRecipricolAgpl(), getAvgNumLicensesRecipricolAgpl()) == 0
                && Double.compare(that.getAvgNumLicensesUnknown(), getAvgNumLicensesUnknown()) == 0
                && Double.compare(that.getAvgNumLicensesRestrictedProp(), getAvgNumLicensesRestrictedProp()) == 0
                && Double.compare(that.getAvgNumLicensesInternalProp(), getAvgNumLicensesInternalProp()) == 0
                && Double.compare(that.getAvgNumPoliciesByUnspecified(), getAvgNumPoliciesByUnspecified()) == 0
                && Double.compare(that.getAvgNumPoliciesByTrivial(), getAvgNumPoliciesByTrivial()) == 0
                && Double.compare(that.getAvgNumPoliciesByMajor(), getAvgNumPoliciesByMajor()) == 0
                && Double.compare(that.getAvgNumPoliciesByMinor(), getAvgNumPoliciesByMinor()) == 0
                && Double.compare(that.getAvgNumPoliciesByCrit(), getAvgNumPoliciesByCrit()) == 0
                && Double.compare(that.getAvgNumPoliciesByBlocker(), getAvgNumPoliciesByBlocker()) == 0
                && Double.compare(that.getAvgNumVulnCountByCritical(), getAvgNumVulnCountByCritical()) == 0
                && Double.compare(that.getAvgNumVulnCountByHigh(), getAvgNumVulnCountByHigh()) == 0
                && Double.compare(that.getAvgNumVulnCountByMedium(), getAvgNumVulnCountByMedium()) == 0
                && Double.compare(that.getAvgNumVulnCountByLow(), getAvgNumVulnCountByLow()) == 0
                && Double.compare(that.getAvgNumVulnCountByNone(), getAvgNumVulnCountByNone()) == 0
                && getSampleTime().equals(that.getSampleTime()) && getEndTime().equals(that.getEndTime());
    }

    /**
     * Hashes the same fields that equals compares, so equal instances always produce equal hashes.
     * The arguments are not in field order, but that changes only the hash value, not its
     * consistency with equals.
     */
    @Override
    public int hashCode() {
        // Objects.hash boxes each argument into a fresh varargs array on every call. The values
        // are mutable, so the result cannot be cached and changes after any setter.
        return Objects.hash(getSampleTime(), getEndTime(), getTotalNumScans(), getTotalNumFailures(),
                getTotalNoprojectScans(), getTotalNoversionScans(), getTotalComponents(),
                getTotalComponentsWithPolViolations(), getDistinctUsers(), getDistinctProjects(), getDistinctVersions(),
                getMinDurationMs(), getAvgDurationMs(), getMaxDurationMs(), getStddevDurationMs(),
                getIqrDurationMs(), getTotalQ1Scans(), getTotalQ4Scans(), getAvgNumScansPerUser(),
                getAvgNumScansPerProject(), getAvgNumScansPerVersion(), getAvgNumComponents(),
                getMaxNumComponents(), getAvgNumComponentsWithVulnCrit(), getAvgNumComponentsWithVulnHigh(),
                getAvgNumComponentsWithVulnMed(), getAvgNumComponentsWithVulnLow(),
                getAvgNumComponentsWithVulnNone(), getAvgNumComponentsWithPolicyUnspecified(),
                getAvgNumComponentsWithPolicyTrivial(), getAvgNumComponentsWithPolicyMinor(),
                getAvgNumComponentsWithPolicyMajor(), getAvgNumComponentsWithPolicyCritical(),
                getAvgNumComponentsWithPolicyBlocker(), getAvgNumLicensesPermissive(),
                getAvgNumLicensesWeakReciprocol(), getAvgNumLicensesRecipricolAgpl(), getAvgNumLicensesUnknown(),
                getAvgNumLicensesRestrictedProp(), getAvgNumLicensesInternalProp(),
                getAvgNumPoliciesByUnspecified(), getAvgNumPoliciesByTrivial(), getAvgNumPoliciesByMajor(),
                getAvgNumPoliciesByMinor(), getAvgNumPoliciesByCrit(), getAvgNumPoliciesByBlocker(),
                getAvgNumVulnCountByCritical(), getAvgNumVulnCountByHigh(), getAvgNumVulnCountByMedium(),
                getAvgNumVulnCountByLow(), getAvgNumVulnCountByNone(), getAvgNumLicensesReciprocol());
    }

    /**
     * Builds a single-line text of every field in declaration order. Each DateTime uses its own
     * toString, and numbers use Java's default formatting, so an unset counter prints as 0 and an
     * unset average as 0.0.
     */
    @Override
    public String toString() {
        // Reads the fields directly rather than through getters. A subclass overriding a getter
        // therefore leaves this output unchanged, while equals and hashCode, which call the
        // getters, would see the overridden value.
        return "RapidScanAggregateStatsProfile{" + "sampleTime=" + sampleTime + ", endTime=" + endTime
                + ", totalNumScans=" + totalNumScans + ", totalNumFailures=" + totalNumFailures
                + ", totalNoprojectScans=" + totalNoprojectScans + ", totalNoversionScans=" + totalNoversionScans
                + ", totalComponents=" + totalComponents + ", totalComponentsWithPolViolations="
                + totalComponentsWithPolViolations + ", distinctUsers=" + distinctUsers + ", distictProjects="
                + distinctProjects + ", distinctVersions=" + distinctVersions + ", minDurationMs=" + minDurationMs
                + ", avgDurationMs=" + avgDurationMs + ", maxDurationMs=" + maxDurationMs + ", stddevDurationMs="
                + stddevDurationMs + ", iqrDurationMs=" + iqrDurationMs + ", totalQ1Scans=" + totalQ1Scans
                + ", totalQ4Scans=" + totalQ4Scans + ", avgNumScansPerUser=" + avgNumScansPerUser
                + ", avgNumScansPerProject=" + avgNumScansPerProject + ", avgNumScansPerVersion="
                + avgNumScansPerVersion + ", avgNumComponents=" + avgNumComponents + ", maxNumComponents="
                + maxNumComponents + ", avgNumComponentsWithVulnCrit=" + avgNumComponentsWithVulnCrit
                + ", avgNumComponentsWithVulnHigh=" + avgNumComponentsWithVulnHigh
                + ", avgNumComponentsWithVulnMed=" + avgNumComponentsWithVulnMed + ", avgNumComponentsWithVulnLow="
                + avgNumComponentsWithVulnLow + ", avgNumComponentsWithVulnNone=" + avgNumComponentsWithVulnNone
                + ", avgNumComponentsWithPolicyUnspecified=" + avgNumComponentsWithPolicyUnspecified
                + ", avgNumComponentsWithPolicyTrivial=" + avgNumComponentsWithPolicyTrivial
                + ", avgNumComponentsWithPolicyMinor=" + avgNumComponentsWithPolicyMinor
                + ", avgNumComponentsWithPolicyMajor=" + avgNumComponentsWithPolicyMajor
                + ", avgNumComponentsWithPolicyCritical=" + avgNumComponentsWithPolicyCritical
                + ", avgNumComponentsWithPolicyBlocker=" + avgNumComponentsWithPolicyBlocker
                + ", avgNumLicensesPermissive=" + avgNumLicensesPermissive + ", avgNumLicensesReciprocol="
                + avgNumLicensesReciprocol + ", avgNumLicensesWeakReciprocol=" + avgNumLicensesWeakReciprocol
                + ", avgNumLicensesRecipricolAgpl=" + avgNumLicensesRecipricolAgpl + ", avgNumLicensesUnknown="
                + avgNumLicensesUnknown + ", avgNumLicensesRestrictedProp=" + avgNumLicensesRestrictedProp
                + ", avgNumLicensesInternalProp=" + avgNumLicensesInternalProp
                + ", avgNumPoliciesByUnspecified=" + avgNumPoliciesByUnspecified + ", avgNumPoliciesByTrivial="
                + avgNumPoliciesByTrivial + ", avgNumPoliciesByMajor=" + avgNumPoliciesByMajor
                + ", avgNumPoliciesByMinor=" + avgNumPoliciesByMinor + ", avgNumPoliciesByCrit="
                + avgNumPoliciesByCrit + ", avgNumPoliciesByBlocker=" + avgNumPoliciesByBlocker
                + ", avgNumVulnCountByCritical=" + avgNumVulnCountByCritical + ", avgNumVulnCountByHigh="
                + avgNumVulnCountByHigh + ", avgNumVulnCountByMedium=" + avgNumVulnCountByMedium
                + ", avgNumVulnCountByLow=" + avgNumVulnCountByLow + ", avgNumVulnCountByNone="
                + avgNumVulnCountByNone + '}';
    }
}
