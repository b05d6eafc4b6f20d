/*
 * Holds every tunable and run-state value of the license scanner daemon in one serializable bean.
 * It covers connection details for four databases (license, job, results, sources), scan
 * thresholds and weights, mail settings, PID-file details, and the counters and water marks that
 * change during a run. Fields start from built-in defaults, some taken from Conf constants, and
 * change only through their plain setters. mostlyEquals compares a chosen subset of fourteen
 * values against a stored copy. toString and getConfigInfoStr both render the settings as text:
 * toString by reflecting over every getter, getConfigInfoStr from a fixed list.
 */
package com.garnorio.licensescanner.conf;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A mutable bean whose setters overwrite fields without any validation, so ranges such as a
 * positive thread count or a non-negative size are left to callers.
 */
public class Settings implements Serializable {

    /**
     * Java serialization accepts an older serialized form as long as this number matches, even
     * after fields are added, so changing it makes previously stored forms unreadable.
     */
    private static final long serialVersionUID = -5118774864200320620L;

    // ====================================================================
    // ========= V A R I A B L E S ========================================
    // ====================================================================

    private String log4jConfFileName = Conf.DEFAULT_LOG4J_CONFIG_FILE;
    /**
     * Starts equal to programName's default, but the two are separate fields and setting one
     * leaves the other unchanged.
     */
    private String processName = "lscand";
    /**
     * Default worker count; the setter accepts any int, including zero or a negative number.
     */
    private int numberOfThreads = 4;
    private String licenseDBSchema = "lscan2";
    /**
     * getConfigInfoStr labels licenseDBSchema as holding license IDs and this field as holding the
     * list of scanned md5sum_id values; both default to the same schema name, and only
     * licenseDBSchema is checked by mostlyEquals.
     */
    private String licenseDBSchemaCurrent = "lscan2";
    private String licenseDBHost = "localhost";
    /**
     * Ports for all four databases are kept as strings, so no numeric range check happens here; a
     * value like 5432 is passed on as text.
     */
    private String licenseDBPort = "5432";
    private String licenseDBName = "spider_db_lscan";
    private String licenseDBUsername = "lscan_user";
    private String licenseDBPassword = "<password>";
    private String jobDBSchema = "lscan_batch_control";
    private String jobDBHost = "localhost";
    private String jobDBPort = "5432";
    private String jobDBName = "spider_db_lscan";
    private String jobDBUsername = "dbuser";
    private String jobDBPassword = "";
    private String resultsDBSchema = "public";
    private String resultsDBHost = "localhost";
    private String resultsDBPort = "5432";
    private String resultsDBName = "lscan_batch_results";
    private String resultsDBUsername = "dbuser";
    private String resultsDBPassword = "";
    private String sourcesDBSchema = "public";
    private String sourcesDBHost = "localhost";
    private String sourcesDBPort = "5432";
    private String sourcesDBName = "spider_db_lscan";
    private String sourcesDBUsername = "dbuser";
    private String sourcesDBPassword = "";
    /**
     * A size cap in bytes, as getConfigInfoStr labels it: 512000 bytes is 500 KiB (512000 / 1024).
     */
    private long maxFileSize = 512000L;
    /**
     * This bound and suppressAbove are both among the doubles that mostlyEquals compares exactly
     * with ==.
     */
    private double suppressBelow = 50.0;
    /**
     * The largest finite double, so by default no finite value lies above this bound.
     */
    private double suppressAbove = Double.MAX_VALUE;
    private boolean exitWhenNoMoreDownloadsToScan = false;
    private int thresholdPriority =  0;
    /**
     * Starts at -1 until set; mostlyEquals compares it, so a default instance matches a stored
     * copy only if that copy also holds -1.
     */
    private int versionRunID = -1;
    private int versionNumber = 21;
    private String versionDescription = "Acme License Scanner Version 21, now scans more than state 905, and does so faster";
    private String localHostName = "no hostname set";
    private int minAllowableRegionSize = 2;
    private boolean rescanFailedScans = true; // By default the ones that errored out will be rescanned
    private int pid = 0; /* default error value */
    private String pidFileName = Conf.DEFAULT_PID_FILE_NAME;
    private File pidFile = null;
    private boolean recordResultsToDB = true;
    /**
     * fpsForVariantWeight and largestBucketSizeWeight default to 80 and 20, which add up to 100;
     * both are compared by mostlyEquals.
     */
    private double fpsForVariantWeight =  80.0;
    private double largestBucketSizeWeight = 20.0;
    private int deltaWiggleRoom = 700; // How much does a declaration range have to be extended by to still be counted as belonging to that declaration?  This is needed because correlation doesn't always find exactly the same beginning and end points.
    private boolean dashboardable = false; // Used to decide whether or not to put results in a table that a dashboard could read
    private boolean overrideFPResultsWithVSLResults = false;
    private boolean expandMultiLicenseFinds = true;
    private int licIdxDelta = 4;
    private String mailHostName = "mailrelay.example";
    private String mailFrom = "scanner@mailrelay.example";
    /**
     * The array is shared, not copied: the default refers to the same array as
     * Conf.DEFAULT_MAIL_TOS, so writing into its elements changes every instance that still holds
     * the default.
     */
    private String [] mailTos = Conf.DEFAULT_MAIL_TOS;
    private String daemonSqlMapConfigFile=  "mybatis/mybatis-config.xml";
    private String copyFileDir = Conf.DEFAULT_COPY_FILE_DIR;
    private long batchSize =  100; // For now just set to 100
    private String programName = "lscand";
    private boolean newVersion = false;
    private boolean newVersionRun = false;
    private boolean showIndividualFileMatches = true;
    private boolean showAlternateMatches = false ;
    private boolean showSummary = true;
    /**
     * This override and the md5sum water marks below all start at -1; getConfigInfoStr prints the
     * raw number, so an unset override appears as -1.
     */
    private long overriddenHiwaterMark = -1;
    private boolean oneOffRun = false;
    private long md5SumIDHiWaterMark = -1;  // Top md5sum_id to consider scanning
    private long md5sumIDLowWaterMarkLastIteration = -1;  // Lowest md5sum_id to consider scanning
    private long numMd5sumsProcessedInWholeRun = 0;  // Actual number of results processed for the whole run
    private long numMd5sumsProcessedSinceLastEmail = 0;  // Actual number of results processed for the just the current set
    private boolean preview = false;  // True if only preview run, false if actual scan run
    private long limit = -1; // Just scan this many files to scan, useful for testing
    private long iterStartTime = -1;
    private int scanGroupID = 0;
   


    // ====================================================================
    // ======== M E T H O D S ========================
    // ====================================================================

    public long getNumMd5sumsProcessedInWholeRun() {
        return numMd5sumsProcessedInWholeRun;
    }

    /**
     * Both processed-count fields only hold values; nothing in this class increments or resets
     * them, so the code that processes results must keep them up to date.
     */
    public void setNumMd5sumsProcessedInWholeRun(long numMd5sumsProcessedInWholeRun) {
        this.numMd5sumsProcessedInWholeRun = numMd5sumsProcessedInWholeRun;
    }

    public long getNumMd5sumsProcessedSinceLastEmail() {
        return numMd5sumsProcessedSinceLastEmail;
    }

    public void setNumMd5sumsProcessedSinceLastEmail(long numMd5sumsProcessedSinceLastEmail) {
        this.numMd5sumsProcessedSinceLastEmail = numMd5sumsProcessedSinceLastEmail;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public long getMd5sumIDLowWaterMarkLastIteration() {
        return md5sumIDLowWaterMarkLastIteration;
    }

    public void setMd5sumIDLowWaterMarkLastIteration(long md5sumIDLowWaterMarkLastIteration) {
        this.md5sumIDLowWaterMarkLastIteration = md5sumIDLowWaterMarkLastIteration;
    }

    public long getLimit() {
        return limit;
    }

    /**
     * Any long is accepted; getConfigInfoStr shows the stored value under Limit, so the default
     * prints as Limit: -1.
     */
    public void setLimit(long limit) {
        this.limit = limit;
    }

    public long getIterStartTime() {
        return iterStartTime;
    }

    public void setIterStartTime(long iterStartTime) {
        this.iterStartTime = iterStartTime;
    }

    public String getLog4jConfFileName() {
        return log4jConfFileName;
    }

    public void setLog4jConfFileName(String log4jConfFileName) {
        this.log4jConfFileName = log4jConfFileName;
    }


    public String getProcessName() {
        return processName;
    }


    public void setProcessName(String processName) {
        this.processName = processName;
    }


    public int getNumberOfThreads() {
        return numberOfThreads;
    }


    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }


    public String getLicenseDBSchema() {
        return licenseDBSchema;
    }


    /**
     * mostlyEquals calls equals on this field of the receiving instance, so it must not be null on
     * an object used as the left side of that comparison.
     */
    public void setLicenseDBSchema(String dbSchema) {
        this.licenseDBSchema = dbSchema;
    }


    public String getLicenseDBSchemaCurrent() {
        return licenseDBSchemaCurrent;
    }

    public void setLicenseDBSchemaCurrent(String licenseDBSchemaCurrent) {
        this.licenseDBSchemaCurrent = licenseDBSchemaCurrent;
    }

    public String getLicenseDBHost() {
        return licenseDBHost;
    }


    public void setLicenseDBHost(String dbHost) {
        this.licenseDBHost = dbHost;
    }


    public String getLicenseDBPort() {
        return licenseDBPort;
    }


    public void setLicenseDBPort(String dbPort) {
        this.licenseDBPort = dbPort;
    }


    public String getLicenseDBName() {
        return licenseDBName;
    }


    public void setLicenseDBName(String dbName) {
        this.licenseDBName = dbName;
    }


    public String getLicenseDBUsername() {
        return licenseDBUsername;
    }


    public void setLicenseDBUsername(String dbUsername) {
        this.licenseDBUsername = dbUsername;
    }


    public String getLicenseDBPassword() {
        return licenseDBPassword;
    }


    public void setLicenseDBPassword(String dbPassword) {
        this.licenseDBPassword = dbPassword;
    }


    public long getMaxFileSize() {
        return maxFileSize;
    }


    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }


	public double getSuppressBelow() {
        return suppressBelow;
    }


    public void setSuppressBelow(double suppressBelow) {
        this.suppressBelow = suppressBelow;
    }


    public double getSuppressAbove() {
        return suppressAbove;
    }


    public void setSuppressAbove(double suppressAbove) {
        this.suppressAbove = suppressAbove;
    }


    public boolean isExitWhenNoMoreDownloadsToScan() {
        return exitWhenNoMoreDownloadsToScan;
    }


    public void setExitWhenNoMoreDownloadsToScan(
            boolean exitWhenNoMoreDownloadsToScan) {
        this.exitWhenNoMoreDownloadsToScan = exitWhenNoMoreDownloadsToScan;
    }


    public int getThresholdPriority() {
        return thresholdPriority;
    }


    public void setThresholdPriority(int thresholdPriority) {
        this.thresholdPriority = thresholdPriority;
    }


    public int getVersionRunID() {
        return versionRunID;
    }

    public void setVersionRunID(int versionRunID) {
        this.versionRunID = versionRunID;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    /**
     * Replaces the default placeholder text; nothing here looks the host name up.
     */
    public void setLocalHostName(String hostname) {
        this.localHostName = hostname;
    }

    public int getMinAllowableRegionSize() {
        return minAllowableRegionSize;
    }

    public void setMinAllowableRegionSize(int minAllowableRegionSize) {
        this.minAllowableRegionSize = minAllowableRegionSize;
    }

    public boolean isShowIndividualFileMatches() {
        return showIndividualFileMatches;
    }

    public void setShowIndividualFileMatches(boolean showIndividualFileMatches) {
        this.showIndividualFileMatches = showIndividualFileMatches;
    }

    public boolean isShowAlternateMatches() {
        return showAlternateMatches;
    }

    public void setShowAlternateMatches(boolean showAlternateMatches) {
        this.showAlternateMatches = showAlternateMatches;
    }

    public boolean isShowSummary() {
        return showSummary;
    }

    public void setShowSummary(boolean showSummary) {
        this.showSummary = showSummary;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public boolean isNewVersionRun() {
        return newVersionRun;
    }

    public void setNewVersionRun(boolean newVersionRun) {
        this.newVersionRun = newVersionRun;
    }

    /**
     * Returns true only when fourteen fields match: run id, version number, max file size, both
     * suppress bounds, minimum region size, license schema, both weights, wiggle room, the three
     * flags dashboardable, overrideFPResultsWithVSLResults and expandMultiLicenseFinds, and
     * licIdxDelta. Hosts, ports, credentials, mail settings, PID details and run counters are
     * ignored, so two settings that point at different servers still count as equal.
     * settingsFromDB must be non-null.
     */
    public boolean mostlyEquals(Settings settingsFromDB) {

        // The && chain stops at the first mismatch. Doubles are compared exactly, so 50.0 against
        // 50.0 matches while 50.0 against 50.000001 does not. The schema uses case-sensitive
        // equals, so lscan2 against LSCAN2 is a mismatch.
        return
        this.versionRunID == settingsFromDB.getVersionRunID() &&
        this.versionNumber == settingsFromDB.getVersionNumber() &&
        this.maxFileSize == settingsFromDB.getMaxFileSize() &&
        this.suppressBelow == settingsFromDB.getSuppressBelow() &&
        this.suppressAbove == settingsFromDB.getSuppressAbove() &&
        this.minAllowableRegionSize == settingsFromDB.getMinAllowableRegionSize() &&
        this.licenseDBSchema.equals(settingsFromDB.getLicenseDBSchema()) &&
        this.fpsForVariantWeight == settingsFromDB.getFpsForVariantWeight() &&
        this.largestBucketSizeWeight == settingsFromDB.getLargestBucketSizeWeight() &&
        this.deltaWiggleRoom == settingsFromDB.getDeltaWiggleRoom() &&
        this.dashboardable == settingsFromDB.isDashboardable() &&
        this.overrideFPResultsWithVSLResults == settingsFromDB.isOverrideFPResultsWithVSLResults() &&
        this.expandMultiLicenseFinds == settingsFromDB.isExpandMultiLicenseFinds() &&
        this.licIdxDelta == settingsFromDB.getLicIdxDelta();
    }

    @Override
    public String toString() {
        // The banner uses the runtime class's simple name, so the heading reads Settings for a
        // plain instance.
        StringBuilder sb  = new StringBuilder();
        sb.append("\n");
        sb.append("================== ");
        sb.append(this.getClass().getSimpleName());
        sb.append(" ===============\n");
        sb.append("\n");
        try {
            // getDeclaredMethods returns only the methods declared by the runtime class itself, in
            // no guaranteed order, so the order of the printed lines can differ between JVMs.
            Method[] methods = this.getClass().getDeclaredMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                // Drops the first three characters before the prefix is tested; the result is used
                // only for get-prefixed names, so getMaxFileSize gives MaxFileSize.
                String settingName = methodName.substring(3);
                // Only get-prefixed methods are printed, so boolean is-accessors such as isPreview
                // never appear, while getConfigInfoStr does and adds its whole multi-line text as
                // one entry. Every get-prefixed method must take no arguments, or invoke fails
                // with IllegalArgumentException.
                if (methodName.startsWith("get")) {
                    sb.append(settingName);
                    sb.append(": ");
                    // Passwords are masked so they never end up in printed output
                    if (settingName.endsWith("Password")) {
                        sb.append("****");
                    } else {
                        // invoke boxes primitive results and StringBuilder turns each object into
                        // text with String.valueOf. A null pidFile therefore prints as null, and
                        // mailTos prints as the array's type-and-hash form rather than its
                        // elements.
                        sb.append(method.invoke(this));
                    }
                    sb.append("\n");
                }
            }
        } catch (SecurityException e) {
            // Each reflection failure is wrapped in an unchecked RuntimeException, so toString
            // either returns the complete text or throws; partial text is never returned.
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        sb.append("\n");
        sb.append("============================================\n");
        sb.append("\n");
        return sb.toString();
    }

    public boolean isRescanFailedScans() {
        return rescanFailedScans;
    }

    public void setRescanFailedScans(boolean rescanFailedScans) {
        this.rescanFailedScans = rescanFailedScans;
    }

    public int getScanGroupID() {
        return scanGroupID;
    }

    public void setScanGroupID(int scanGroupID) {
        this.scanGroupID = scanGroupID;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getPidFileName() {
        return pidFileName;
    }

    public void setPidFileName(String pidFileName) {
        this.pidFileName = pidFileName;
    }

    /**
     * Starts null and stays null until setPidFile is called; pidFileName is kept separately, and
     * setting one does not update the other.
     */
    public File getPidFile() {
        return pidFile;
    }

    public void setPidFile(File pidFile) {
        this.pidFile = pidFile;
    }

    public boolean isRecordResultsToDB() {
        return recordResultsToDB;
    }

    public void setRecordResultsToDB(boolean recordResultsToDB) {
        this.recordResultsToDB = recordResultsToDB;
    }

    public double getFpsForVariantWeight() {
        return fpsForVariantWeight;
    }

    public void setFpsForVariantWeight(double fpsForVariantWeight) {
        this.fpsForVariantWeight = fpsForVariantWeight;
    }

    public double getLargestBucketSizeWeight() {
        return largestBucketSizeWeight;
    }

    public void setLargestBucketSizeWeight(double largestBucketSizeWeight) {
        this.largestBucketSizeWeight = largestBucketSizeWeight;
    }

    public int getDeltaWiggleRoom() {
        return deltaWiggleRoom;
    }

    public void setDeltaWiggleRoom(int deltaWiggleRoom) {
        this.deltaWiggleRoom = deltaWiggleRoom;
    }

    public boolean isDashboardable() {
        return dashboardable;
    }

    public void setDashboardable(boolean dashboardable) {
        this.dashboardable = dashboardable;
    }

    public boolean isOverrideFPResultsWithVSLResults() {
        return overrideFPResultsWithVSLResults;
    }

    public void setOverrideFPResultsWithVSLResults(
            boolean overrideFPResultsWithVSLResults) {
        this.overrideFPResultsWithVSLResults = overrideFPResultsWithVSLResults;
    }

    public boolean isExpandMultiLicenseFinds() {
        return expandMultiLicenseFinds;
    }

    public void setExpandMultiLicenseFinds(boolean expandMultiLicenseFinds) {
        this.expandMultiLicenseFinds = expandMultiLicenseFinds;
    }

    public int getLicIdxDelta() {
        return licIdxDelta;
    }

    public void setLicIdxDelta(int licIdxDelta) {
        this.licIdxDelta = licIdxDelta;
    }

    public String getMailHostName() {
        return mailHostName;
    }

    public void setMailHostName(String mailHostName) {
        this.mailHostName = mailHostName;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    /**
     * Returns the stored array itself rather than a copy, so writing into it changes this
     * instance's recipients.
     */
    public String[] getMailTos() {
        return mailTos;
    }

    /**
     * Stores the caller's array by reference, so later changes the caller makes to it show through
     * this instance.
     */
    public void setMailTos(String[] mailTos) {
        this.mailTos = mailTos;
    }

    public String getDaemonSqlMapConfigFile() {
        return daemonSqlMapConfigFile;
    }

    public void setDaemonSqlMapConfigFile(String daemonSqlMapConfigFile) {
        this.daemonSqlMapConfigFile = daemonSqlMapConfigFile;
    }

    public String getCopyFileDir() {
        return copyFileDir;
    }

    public void setCopyFileDir(String copyFileDir) {
        this.copyFileDir = copyFileDir;
    }

    public String getSourcesDBSchema() {
        return sourcesDBSchema;
    }

    public void setSourcesDBSchema(String sourcesDBSchema) {
        this.sourcesDBSchema = sourcesDBSchema;
    }

    public String getSourcesDBHost() {
        return sourcesDBHost;
    }

    public void setSourcesDBHost(String sourcesDBHost) {
        this.sourcesDBHost = sourcesDBHost;
    }

    public String getSourcesDBPort() {
        return sourcesDBPort;
    }

    public void setSourcesDBPort(String sourcesDBPort) {
        this.sourcesDBPort = sourcesDBPort;
    }

    public String getSourcesDBName() {
        return sourcesDBName;
    }

    public void setSourcesDBName(String sourcesDBName) {
        this.sourcesDBName = sourcesDBName;
    }

    public String getSourcesDBUsername() {
        return sourcesDBUsername;
    }

    public void setSourcesDBUsername(String sourcesDBUsername) {
        this.sourcesDBUsername = sourcesDBUsername;
    }

    public String getSourcesDBPassword() {
        return sourcesDBPassword;
    }

    public void setSourcesDBPassword(String sourcesDBPassword) {
        this.sourcesDBPassword = sourcesDBPassword;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public String getJobDBSchema() {
        return jobDBSchema;
    }

    public void setJobDBSchema(String jobDBSchema) {
        this.jobDBSchema = jobDBSchema;
    }

    public String getJobDBHost() {
        return jobDBHost;
    }

    public void setJobDBHost(String jobDBHost) {
        this.jobDBHost = jobDBHost;
    }

    public String getJobDBPort() {
        return jobDBPort;
    }

    public void setJobDBPort(String jobDBPort) {
        this.jobDBPort = jobDBPort;
    }

    public String getJobDBName() {
        return jobDBName;
    }

    public void setJobDBName(String jobDBName) {
        this.jobDBName = jobDBName;
    }

    public String getJobDBUsername() {
        return jobDBUsername;
    }

    public void setJobDBUsername(String jobDBUsername) {
        this.jobDBUsername = jobDBUsername;
    }

    public String getJobDBPassword() {
        return jobDBPassword;
    }

    public void setJobDBPassword(String jobDBPassword) {
        this.jobDBPassword = jobDBPassword;
    }

    public String getResultsDBSchema() {
        return resultsDBSchema;
    }

    public void setResultsDBSchema(String resultsDBSchema) {
        this.resultsDBSchema = resultsDBSchema;
    }

    public String getResultsDBHost() {
        return resultsDBHost;
    }

    public void setResultsDBHost(String resultsDBHost) {
        this.resultsDBHost = resultsDBHost;
    }

    public String getResultsDBPort() {
        return resultsDBPort;
    }

    public void setResultsDBPort(String resultsDBPort) {
        this.resultsDBPort = resultsDBPort;
    }

    public String getResultsDBName() {
        return resultsDBName;
    }

    public void setResultsDBName(String resultsDBName) {
        this.resultsDBName = resultsDBName;
    }

    public String getResultsDBUsername() {
        return resultsDBUsername;
    }

    public void setResultsDBUsername(String resultsDBUsername) {
        this.resultsDBUsername = resultsDBUsername;
    }

    public String getResultsDBPassword() {
        return resultsDBPassword;
    }

    public void setResultsDBPassword(String resultsDBPassword) {
        this.resultsDBPassword = resultsDBPassword;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public long getMd5SumIDHiWaterMark() {
        return md5SumIDHiWaterMark;
    }

    public void setMd5SumIDHiWaterMark(long md5SumIDHiWaterMark) {
        this.md5SumIDHiWaterMark = md5SumIDHiWaterMark;
    }

    public long getOverriddenHiwaterMark() {
        return overriddenHiwaterMark;
    }

    public void setOverriddenHiwaterMark(long overriddenHiwaterMark) {
        this.overriddenHiwaterMark = overriddenHiwaterMark;
    }

    public boolean isOneOffRun() {
        return oneOffRun;
    }

    public void setOneOffRun(boolean oneOffRun) {
        this.oneOffRun = oneOffRun;
    }
    
    /**
     * Builds a fixed summary of the license and results databases plus the size cap, limit,
     * one-off flag and overridden hi-water mark. Job and sources database details and every
     * password are left out, unlike toString, which lists all getters.
     */
    public String getConfigInfoStr() {
        StringBuilder configInfo = new StringBuilder("Configuration Information:\n");
        // Each line appends a label, a value and a newline in three calls; with the defaults the
        // host line reads license db host: localhost.
        configInfo.append("license db schema (lic. IDs, etc.): ");configInfo.append(this.getLicenseDBSchema());configInfo.append("\n");
        configInfo.append("license db schema current (list of scanned md5sum_id's, etc.): ");configInfo.append(this.getLicenseDBSchemaCurrent());configInfo.append("\n");
        configInfo.append("license db host: ");configInfo.append(this.getLicenseDBHost());configInfo.append("\n");
        configInfo.append("license db port: ");configInfo.append(this.getLicenseDBPort());configInfo.append("\n");
        configInfo.append("license db name: ");configInfo.append(this.getLicenseDBName());configInfo.append("\n");
        configInfo.append("license db username: ");configInfo.append(this.getLicenseDBUsername());configInfo.append("\n");
        configInfo.append("\n");
        configInfo.append("results db schema: ");configInfo.append(this.getResultsDBSchema());configInfo.append("\n");
        configInfo.append("results db host: ");configInfo.append(this.getResultsDBHost());configInfo.append("\n");
        configInfo.append("results db port: ");configInfo.append(this.getResultsDBPort());configInfo.append("\n");
        configInfo.append("results db name: ");configInfo.append(this.getResultsDBName());configInfo.append("\n");
        configInfo.append("results db username: ");configInfo.append(this.getResultsDBUsername());configInfo.append("\n");
        configInfo.append("\n");
        // The size is printed as a raw number followed by bytes; with the default this reads
        // Ignoring files larger than: 512000 bytes.
        configInfo.append("Ignoring files larger than: ");configInfo.append(this.getMaxFileSize());configInfo.append(" bytes\n");
        configInfo.append("Limit: ");configInfo.append(this.getLimit());configInfo.append("\n");
        // The label already ends in a space and each answer begins with one, so the output reads
        // One-off run:  No, with two spaces.
        configInfo.append("One-off run: ");
        if (this.isOneOffRun()) {
            configInfo.append(" Yes");
        } else {
            configInfo.append(" No");
        }
        configInfo.append("\n");
        // This last line also ends in a newline, so the returned text always finishes with one,
        // including when toString embeds it as the ConfigInfoStr entry.
        configInfo.append("Overridden hi-water mark: ");configInfo.append(this.getOverriddenHiwaterMark());configInfo.append("\n");
        return configInfo.toString();
        
    }


}
