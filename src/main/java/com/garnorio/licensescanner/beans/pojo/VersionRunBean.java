/*
 * Describes one run: its own ID, a version ID, the host name, process name and a configuration
 * string. It also holds seven counters for families, licenses, variants, regexps and VSLs. All
 * fields are plain values set through the constructors or the setters, with no validation or
 * derived state.
 */
package com.garnorio.licensescanner.beans.pojo;

public class VersionRunBean {
    private int versionRunID;
    private int versionID;
    private String hostname;
    private String processName;
    private String conf;
    /**
     * The seven counters start at 0 under either constructor.
     */
    private int numberOfLicenseFamilies;
    private int numberOfLicenses;
    private int numberOfLicenseVariants;
    private int numberOfLicenseFamilyRegexps;
    private int numberOfLicenseRegexps;
    private int numberOfLicenseFamilyVSLs;
    private int numberOfLicenseVSLs;
     
    /**
     * Sets the counters to 0 explicitly; the IDs stay 0 and the three strings stay null.
     */
    public VersionRunBean() {
        numberOfLicenseFamilies = 0;
        numberOfLicenses = 0;
        numberOfLicenseVariants = 0;
        numberOfLicenseFamilyRegexps = 0;
        numberOfLicenseRegexps = 0;
        numberOfLicenseFamilyVSLs = 0;
        numberOfLicenseVSLs = 0;
    }

    /**
     * Sets the IDs and strings only; the counters keep the Java default of 0. The super() call
     * just runs Object's constructor.
     */
    public VersionRunBean(int versionRunID, int versionID, String hostname, String processName, String conf) {
        super();
        this.versionRunID = versionRunID;
        this.versionID = versionID;
        this.hostname = hostname;
        this.processName = processName;
        this.conf = conf;
    }

    public int getVersionRunID() {
        return versionRunID;
    }

    public void setVersionRunID(int versionRunID) {
        this.versionRunID = versionRunID;
    }

    public int getVersionID() {
        return versionID;
    }

    public void setVersionID(int versionID) {
        this.versionID = versionID;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getConf() {
        return conf;
    }

    public void setConf(String conf) {
        this.conf = conf;
    }

    /**
     * The counter setters accept any int, including negative values, with no range check.
     */
    public int getNumberOfLicenseFamilies() {
        return numberOfLicenseFamilies;
    }

    public void setNumberOfLicenseFamilies(int numberOfLicenseFamilies) {
        this.numberOfLicenseFamilies = numberOfLicenseFamilies;
    }

    public int getNumberOfLicenses() {
        return numberOfLicenses;
    }

    public void setNumberOfLicenses(int numberOfLicenses) {
        this.numberOfLicenses = numberOfLicenses;
    }

    public int getNumberOfLicenseVariants() {
        return numberOfLicenseVariants;
    }

    public void setNumberOfLicenseVariants(int numberOfLicenseVariants) {
        this.numberOfLicenseVariants = numberOfLicenseVariants;
    }

    public int getNumberOfLicenseFamilyRegexps() {
        return numberOfLicenseFamilyRegexps;
    }

    public void setNumberOfLicenseFamilyRegexps(int numberOfLicenseFamilyRegexps) {
        this.numberOfLicenseFamilyRegexps = numberOfLicenseFamilyRegexps;
    }

    public int getNumberOfLicenseRegexps() {
        return numberOfLicenseRegexps;
    }

    public void setNumberOfLicenseRegexps(int numberOfLicenseRegexps) {
        this.numberOfLicenseRegexps = numberOfLicenseRegexps;
    }

    public int getNumberOfLicenseFamilyVSLs() {
        return numberOfLicenseFamilyVSLs;
    }

    public void setNumberOfLicenseFamilyVSLs(int numberOfLicenseFamilyVSLs) {
        this.numberOfLicenseFamilyVSLs = numberOfLicenseFamilyVSLs;
    }

    /**
     * Like the other counters, this is a plain stored value that nothing here computes or updates.
     */
    public int getNumberOfLicenseVSLs() {
        return numberOfLicenseVSLs;
    }

    public void setNumberOfLicenseVSLs(int numberOfLicenseVSLs) {
        this.numberOfLicenseVSLs = numberOfLicenseVSLs;
    }
    
    
}
