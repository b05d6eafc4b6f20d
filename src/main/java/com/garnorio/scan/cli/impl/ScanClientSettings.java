/*
 * Holds the settings for one scan run as mutable fields, along with public constants for option
 * names, environment variable names, GUI labels, label groupings and sentinel default strings.
 * Sentinels are handled in two ways. setName, setProject and setRelease turn a sentinel into an
 * empty Optional when the value is stored. The dry-run, status and log values are stored raw and
 * are compared with their sentinel only in the is…Specified style checks. One
 * SecurityCallbackHandler per instance gathers the interactive parts: setNoPrompt chooses its
 * delegate, setTlsInsecure passes the flag to it, and setTlsCertPass(null) wraps it for a later
 * key-store password request.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.AbstractCallbackHandler;
import com.garnorio.core.tool.util.ConsoleCallbackHandler;
import com.garnorio.core.tool.util.SecurityCallbackHandler;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * Holds one scan run's settings, together with the option names, GUI labels and sentinel default
 * strings that the command-line and GUI layers share.
 */
public final class ScanClientSettings {

    /**
     * This is a single shared instance, so every run in the JVM sees the password most recently
     * set on it.
     */
    public static final PasswordCallback PASSWORD_CALLBACK = new PasswordCallback("Password has not been set. Please enter password: ", false);

    /**
     * In the constants that follow, each *_OPT is an option name, each *_OPT_LABEL is the matching
     * GUI label and each *_ENV is an environment variable name; no code in this class reads
     * options or the environment itself.
     */
    public static final String NO_PROMPT_OPT = "no-prompt";
    public static final String NO_PROMPT_ENV = "BD_HUB_NO_PROMPT";

    public static final String SCHEME_OPT = "scheme";
    public static final String SCHEME_OPT_LABEL = "Scheme*";
    /**
     * No code in this class applies this default; setScheme stores whatever string it is given, so
     * a scheme stays null until the setter runs.
     */
    public static final String SCHEME_DEFAULT_VALUE = "https";

    public static final String NAME_OPT = "name";
    public static final String NAME_OPT_LABEL = "Scan Name";

    /**
     * The values for these two options end up in hashWhiteList and cleanHashWhiteList, whose
     * setters keep the passed array reference instead of copying it.
     */
    public static final String HASH_WHITE_LIST_OPT = "binaryAllowedList";
    public static final String HASH_WHITE_LIST_OPT_LABEL = "Binary Allowed List";
    public static final String CLEAN_HASH_WHITE_LIST_OPT = "sourceAllowedList";
    public static final String CLEAN_HASH_WHITE_LIST_OPT_LABEL = "Source Allowed List";

    public static final String HOST_OPT = "host";
    public static final String HOST_OPT_LABEL = "Host*";
    public static final String HOST_DEFAULT_VALUE = "localhost";

    public static final String PORT_OPT = "port";
    public static final String PORT_OPT_LABEL = "Port*";
    /**
     * There is one port default per scheme, but nothing here chooses between them; setPort stores
     * the string without parsing it.
     */
    public static final String PORT_DEFAULT_VALUE_HTTP = "80";
    public static final String PORT_DEFAULT_VALUE_HTTPS = "443";

    public static final String CONTEXT_OPT = "context";
    public static final String CONTEXT_OPT_LABEL = "Context";

    public static final String USERNAME_OPT = "username";
    public static final String USERNAME_OPT_LABEL = "Username*";
    /**
     * The username and password defaults use the same "none" text as
     * INDIVIDUAL_FILE_MATCH_DEFAULT_VALUE, and nothing in this class treats "none" as special, so
     * getUsername returns it literally.
     */
    public static final String USERNAME_DEFAULT_VALUE = "none";

    public static final String PASSWORD_OPT = "password";
    public static final String PASSWORD_OPT_LABEL = "Password*";
    public static final String PASSWORD_DEFAULT_VALUE = "none";
    public static final String PASSWORD_ENV = "BD_HUB_PASSWORD";

    /**
     * Only the variable name is held here; setApiKey stores the key as given and toString leaves
     * it out.
     */
    public static final String API_ENV = "BD_HUB_TOKEN";

    /**
     * TLSINSECURE_OPT has no matching field here, because setTlsInsecure passes its flag straight
     * to the handler.
     */
    public static final String TLSINSECURE_OPT = "insecure";
    public static final String TLSKEY_OPT = "tlskey";
    public static final String TLSCERT_OPT = "tlscert";
    public static final String TLSCERTPASS_OPT = "tlscertpass";
    public static final String TLSCERTPASS_ENV = "BD_HUB_CLIENTCERT_PASS";

    public static final String DRY_RUN_WRITE_DIR_OPT = "dryRunWriteDir";
    public static final String DRY_RUN_WRITE_DIR_OPT_LABEL = "Save scan file to*";
    /**
     * Sentinel value: when dryRunWriteDir equals this string, isWriteDryRunFileOnly() treats it as
     * unset.
     */
    public static final String DRY_RUN_WRITE_DIR_DEFAULT_VALUE = "No dry run file.";

    public static final String STATUS_WRITE_DIR_OPT = "statusWriteDir";
    /**
     * isStatusDirSpecified compares statusWriteDir with this text, so "No status file." counts as
     * no directory.
     */
    public static final String STATUS_WRITE_DIR_DEFAULT_VALUE = "No status file.";

    public static final String LOG_DIR_OPT = "logDir";
    public static final String LOG_DIR_OPT_LABEL = "Log Directory";
    /**
     * Sentinel value compared in isLogDirSpecified(); a directory literally named this would be
     * treated as not specified.
     */
    public static final String LOG_DIR_DEFAULT_VALUE = "Unspecified Value";

    public static final String BASE_DIR_OPT = "baseDir";
    /**
     * This has the same text as LOG_DIR_DEFAULT_VALUE, but nothing here compares baseDir with it,
     * so getBaseDir returns the sentinel unchanged.
     */
    public static final String BASE_DIR_DEFAULT_VALUE = "Unspecified Value";

    public static final String RELEASE_OPT = "release";
    public static final String RELEASE_OPT_LABEL = "Version";
    /**
     * Sentinel value: setRelease turns it into an empty Optional.
     */
    public static final String RELEASE_DEFAULT_VALUE = "Unspecified Value For Release";

    public static final String PROJECT_OPT = "project";
    public static final String PROJECT_OPT_LABEL = "Project";

    /**
     * cloneFrom has no sentinel default; see setCloneFrom.
     */
    public static final String CLONE_FROM_OPT = "cloneFrom";

    // No default value
    public static final String SCAN_PATH_ENV = "BD_HUB_SCAN_PATH";
    /**
     * No field here holds the scan path; its label appears in both REQUIRE_IN_SCAN_TO_HUB and
     * REQUIRE_IN_SCAN_TO_FILE.
     */
    public static final String SCAN_PATH_OPT = "path";
    public static final String SCAN_PATH_OPT_LABEL = "Scan Path*";

    /**
     * The name, project and dry-run-read defaults act the same way. A value equal to the sentinel
     * counts as absent.
     */
    public static final String NAME_DEFAULT_VALUE = "Unspecified Value For Name";
    public static final String PROJECT_DEFAULT_VALUE = "Unspecified Value For Project";
    public static final String DRY_RUN_READ_FILE_OPT = "dryRunReadFile";
    public static final String DRY_RUN_READ_FILE_OPT_LABEL = "Read scan from file";
    /**
     * This has the same text as DRY_RUN_WRITE_DIR_DEFAULT_VALUE; readFromDryRunFile compares with
     * this constant.
     */
    public static final String DRY_RUN_READ_FILE_DEFAULT_VALUE = "No dry run file.";
    public static final String SELF_TEST_OPT = "selfTest";
    /**
     * This default is a string, but setSelfTest takes a boolean, so this class never parses it.
     */
    public static final String SELF_TEST_DEFAULT_VALUE = "false";

    public static final String EXCLUDE_OPT = "exclude";
    public static final String EXCLUDE_OPT_LABEL = "Excluded Directories";

    public static final String INDIVIDUAL_FILE_MATCH_OPT = "individualFileMatching";
    public static final String INDIVIDUAL_FILE_MATCH_OPT_LABEL = "Individual File Matching";
    /**
     * setIndividualFileMatching stores any string without checking it against this default or any
     * set of allowed values.
     */
    public static final String INDIVIDUAL_FILE_MATCH_DEFAULT_VALUE = "none";

    public static final String EXCLUDE_FROM_OPT = "exclude-from";
    public static final String EXCLUDE_FROM_OPT_LABEL = "Ignore file";

    public static final String MAX_REQUEST_BODY_SIZE_OPT = "max-request-body-size";
    public static final String MAX_REQUEST_BODY_SIZE_OPT_LABEL = "Maximum size of request to Hub when uploading source files.";

    public static final String MAX_UPDATE_SIZE_OPT = "max-update-size";
    public static final String MAX_UPDATE_SIZE_OPT_LABEL = "Maximum size of updates to Hub when uploading source files.";

    /**
     * This shares its text with SCAN_TO_FILE_LABEL, so comparing against either string gives the
     * same result.
     */
    public static final String ADVANCED_LABEL = "Scan to local file";
    /**
     * Only NORMAL_SCAN_LABEL has text different from the other two mode labels.
     */
    public static final String NORMAL_SCAN_LABEL = "Scan directly to Black Duck";
    public static final String SCAN_TO_FILE_LABEL = "Scan to local file";

    /**
     * DRY_RUN_WRITE_DIR_OPT_LABEL appears in both SCAN_INFO_LABELS and ADVANCED_LABELS, so any
     * lookup by label finds it in either group.
     */
    public static final String[] SERVER_INFO_LABELS = { SCHEME_OPT_LABEL, HOST_OPT_LABEL, PORT_OPT_LABEL, CONTEXT_OPT_LABEL };
    public static final String[] SCAN_INFO_LABELS = { SCAN_PATH_OPT_LABEL, NAME_OPT_LABEL, DRY_RUN_WRITE_DIR_OPT_LABEL, EXCLUDE_OPT_LABEL, EXCLUDE_FROM_OPT_LABEL };
    public static final String[] PROJECT_INFO_LABELS = { PROJECT_OPT_LABEL, RELEASE_OPT_LABEL };
    public static final String[] HUB_LOGIN_LABELS = { USERNAME_OPT_LABEL, PASSWORD_OPT_LABEL };
    public static final String[] ADVANCED_LABELS = { DRY_RUN_WRITE_DIR_OPT_LABEL, DRY_RUN_READ_FILE_OPT_LABEL };

    /**
     * These entries are labels, not option names. They must match the keys that the UI checks when
     * deciding whether required fields are filled.
     */
    public static final String[] REQUIRE_IN_SCAN_TO_HUB = { SCHEME_OPT_LABEL, HOST_OPT_LABEL, PORT_OPT_LABEL, USERNAME_OPT_LABEL, PASSWORD_OPT_LABEL, SCAN_PATH_OPT_LABEL };
    /**
     * Scan-to-file mode requires only the path and the write directory, with no server or login
     * labels.
     */
    public static final String[] REQUIRE_IN_SCAN_TO_FILE = { SCAN_PATH_OPT_LABEL, DRY_RUN_WRITE_DIR_OPT_LABEL };

    public static final String SNIPPET_MATCHING_OPT = "snippet-matching";
    public static final String SNIPPET_MATCHING_ONLY_OPT = "snippet-matching-only";
    public static final String SNIPPET_MATCHING_ALL_SOURCE_OPT = "snippet-matching-all-source";
    /**
     * Each of these options has its own boolean field and setter, and the class never checks
     * combinations; for example, snippetMatchingOnly true with snippetMatching false is stored as
     * given.
     */
    public static final String FULL_SNIPPET_SCAN = "full-snippet-scan";
    public static final String UPLOAD_SOURCE_OPT = "upload-source";
    public static final String LICENSE_SEARCH_OPT = "license-search";
    public static final String COPYRIGHT_SEARCH_OPT = "copyright-search";

    public static final String FS_SCAN_READY_WAIT_TIME_OPT = "fs-wait-time";
    /**
     * Nothing here applies this value; fsScanReadyWaitingPeriod stays 0 until its setter runs.
     */
    public static final int FS_SCAN_READY_WAIT_TIME_DEFAULT_VALUE = 30;

    public static final String MATCH_CONFIDENCE_THRESHOLD_OPT = "matchConfidenceThreshold";
    public static final String MATCH_CONFIDENCE_THRESHOLD_OPT_LABEL = "Match Confidence Threshold";
    /**
     * This matches the int field's initial value of 0, and setMatchConfidenceThreshold accepts any
     * int without a range check.
     */
    public static final int MATCH_CONFIDENCE_THRESHOLD_DEFAULT_VALUE = 0;

    /**
     * This is null until setCommandLine runs, and only toString reads it.
     */
    private List<String> commandLine;
    /**
     * setFileUriSet stores the caller's set itself, so later changes to that set show up here.
     */
    private Set<URI> fileUriSet;

    private String dryRunReadFile;
    private String dryRunWriteDir;
    private String statusWriteDir;
    private String logDir;
    private String baseDir;
    /**
     * These stay null until their setters run, so getName and
     * isReleaseSpecified/isProjectSpecified throw NullPointerException if called before setup.
     */
    private Optional<String> name;
    private Optional<String> release;
    private Optional<String> project;
    private Optional<String> cloneFrom;

    private boolean selfTest;

    private String scheme;
    private String individualFileMatching;

    private String host;
    private String port;
    private String context;
    private String username;
    private String password;

    private String apiKey;

    /**
     * Only tlsCert is checked by isTlsClientAuth; tlsKey is stored and returned and plays no part
     * in that check.
     */
    private String tlsKey;
    private String tlsCert;

    private boolean isSnippetMatching;
    private boolean isSnippetMatchingOnly;
    private boolean isSnippetMatchingAllSource;
    private boolean isFullSnippetScan;
    private boolean isUploadSource;
    private boolean chunking;

    private boolean isLicenseSearch;
    private boolean isCopyrightSearch;

    private boolean signatureGeneration;

    /**
     * Both values are 0 until their string setters parse a value.
     */
    private int maxRequestBodySize;
    private int maxUpdateSize;

    private String[] hashWhiteList;
    private String[] cleanHashWhiteList;

    /**
     * Starts as password protection with a null password and is never null afterwards, so
     * isTlsClientAuth in practice depends only on tlsCert.
     */
    private KeyStore.ProtectionParameter tlsCertProtection = new KeyStore.PasswordProtection(null);

    private int matchConfidenceThreshold;

    /**
     * Both lists are final and are never replaced, only appended to, so they keep insertion order
     * and keep duplicates.
     */
    private final List<String> excludePatterns = new LinkedList<>();
    private final List<String> excludeFromFiles = new LinkedList<>();

    /**
     * setNoPrompt, setTlsInsecure and setTlsCertPass all act on this one object, and getHandler
     * returns it.
     */
    private final SecurityCallbackHandler handler = new SecurityCallbackHandler();

    /**
     * This is 0 until setFsScanReadyWaitingPeriod runs; FS_SCAN_READY_WAIT_TIME_DEFAULT_VALUE is
     * not copied in.
     */
    private int fsScanReadyWaitingPeriod;

    /**
     * Stores an immutable copy. A later change to args does not affect it, and a null element
     * throws NullPointerException.
     */
    public void setCommandLine(final String[] args) {
        // A null array also throws NullPointerException, and commandLine keeps its previous value
        // in that case.
        commandLine = ImmutableList.copyOf(args);
    }

    /**
     * If true, use {@link AbstractCallbackHandler.DefaultCallbackHandler}, otherwise {@link ConsoleCallbackHandler}.
     */
    public void setNoPrompt(final boolean noPrompt) {
        // Replaces the delegate of the single shared handler. Any CallbackHandlerProtection built
        // from it earlier follows this change as well.
        handler.setDelegate(noPrompt ? new AbstractCallbackHandler.DefaultCallbackHandler() : ConsoleCallbackHandler.getInstance());
    }

    /**
     * Returns the stored set itself, which is null until setFileUriSet runs.
     */
    public Set<URI> getFileUriSet() {
        return fileUriSet;
    }

    public void setFileUriSet(Set<URI> fileUriSet) {
        this.fileUriSet = fileUriSet;
    }

    /**
     * For example, "scan.json" gives true, "No dry run file." gives false and a never-set value
     * gives false.
     */
    public boolean readFromDryRunFile() {
        // True only when a value was set and it differs from the sentinel default.
        return dryRunReadFile != null && !DRY_RUN_READ_FILE_DEFAULT_VALUE.equals(dryRunReadFile);
    }

    /**
     * Any non-null string other than the sentinel gives true, even a blank one.
     */
    public boolean isWriteDryRunFileOnly() {
        return dryRunWriteDir != null && !DRY_RUN_WRITE_DIR_DEFAULT_VALUE.equals(dryRunWriteDir);
    }

    /**
     * Uses the same null-or-sentinel test as isWriteDryRunFileOnly, against the status sentinel.
     */
    public boolean isStatusDirSpecified() {
        return statusWriteDir != null && !STATUS_WRITE_DIR_DEFAULT_VALUE.equals(statusWriteDir);
    }

    /**
     * No option-name constant covers chunking; it is a plain flag that defaults to false.
     */
    public boolean isChunking() {
        return chunking;
    }

    public void setChunking(boolean chunking) {
        this.chunking = chunking;
    }

    /**
     * The value is stored raw; readFromDryRunFile decides whether it counts as set.
     */
    public void setDryRunReadFile(String dryRunReadFile) {
        this.dryRunReadFile = dryRunReadFile;
    }

    /**
     * For example, "/tmp/logs" gives true, while null or "Unspecified Value" gives false.
     */
    public boolean isLogDirSpecified() {
        return logDir != null && !LOG_DIR_DEFAULT_VALUE.equals(logDir);
    }

    /**
     * Returns the raw value, which may be the sentinel text, so isLogDirSpecified is what tells a
     * real directory apart.
     */
    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Returns null, not an empty Optional, until setRelease has run.
     */
    public Optional<String> getRelease() {
        return release;
    }

    /**
     * For example, "1.2" is stored as Optional.of("1.2").
     */
    public void setRelease(String release) {
        if (RELEASE_DEFAULT_VALUE.equals(release)) {
            // Both the sentinel and null give an empty Optional.
            this.release = Optional.ofNullable(null);
        } else {
            this.release = Optional.ofNullable(release);
        }

    }

    /**
     * Any string other than the release sentinel counts as specified, even a blank one.
     */
    public boolean isReleaseSpecified() {
        return release.isPresent();
    }

    public Optional<String> getProject() {
        return project;
    }

    /**
     * This compares only with PROJECT_DEFAULT_VALUE, so passing the release or name sentinel here
     * stores it as a present project.
     */
    public void setProject(String project) {
        if (PROJECT_DEFAULT_VALUE.equals(project)) {
            this.project = Optional.ofNullable(null);
        } else {
            this.project = Optional.ofNullable(project);
        }

    }

    public boolean isProjectSpecified() {
        return project.isPresent();
    }

    /**
     * Returns null until setCloneFrom has run.
     */
    public Optional<String> getCloneFrom() {
        return cloneFrom;
    }

    public void setCloneFrom(String cloneFrom) {
        // No sentinel here: null gives an empty Optional and any other string is kept as it is.
        this.cloneFrom = Optional.ofNullable(cloneFrom);
    }

    /**
     * Returns the raw string, possibly the sentinel; readFromDryRunFile is the check for whether
     * it counts.
     */
    public String getDryRunReadfile() {
        return dryRunReadFile;
    }

    public void setDryRunWriteDir(String dryRunWriteDir) {
        this.dryRunWriteDir = dryRunWriteDir;
    }

    public String getDryRunWriteDir() {
        return dryRunWriteDir;
    }

    public void setStatusWriteDir(final String statusWriteDir) {
        this.statusWriteDir = statusWriteDir;
    }

    public String getStatusWriteDir() {
        return statusWriteDir;
    }

    public boolean isSelfTest() {
        return selfTest;
    }

    public void setSelfTest(boolean selfTest) {
        this.selfTest = selfTest;
    }

    /**
     * Returns the field itself, which is null rather than empty until setName runs.
     */
    public Optional<String> getName() {
        return name;
    }

    /**
     * Gives the same result as the setRelease and setProject pattern, with Optional.empty()
     * written directly.
     */
    public void setName(String name) {
        if (NAME_DEFAULT_VALUE.equals(name)) {
            this.name = Optional.empty();
        } else {
            this.name = Optional.ofNullable(name);
        }
    }

    /**
     * Returns the stored array itself, which is null if never set.
     */
    public String[] getHashWhiteList() {
        return hashWhiteList;
    }

    public void setHashWhiteList(String[] hashWhiteList) {
        this.hashWhiteList = hashWhiteList;
    }

    public String[] getCleanHashWhiteList() {
        return cleanHashWhiteList;
    }

    public void setCleanHashWhiteList(String[] cleanHashWhiteList) {
        this.cleanHashWhiteList = cleanHashWhiteList;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getPort() {
        return port;
    }

    /**
     * The port stays a string such as "8443", with no numeric parsing or range check here.
     */
    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * Returns the password in plain text; only toString masks it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * There is no getter for this flag; it lives only in the handler.
     */
    public void setTlsInsecure(final boolean tlsInsecure) {
        handler.setTlsInsecure(tlsInsecure);
    }

    /**
     * For example, setting only tlsKey leaves tlsCert null and gives false.
     */
    public boolean isTlsClientAuth() {
        // Client authentication needs both a certificate path and a protection parameter.
        return tlsCert != null && tlsCertProtection != null;
    }

    public void setTlsKey(String tlsKey) {
        this.tlsKey = tlsKey;
    }

    public String getTlsKey() {
        return tlsKey;
    }

    public void setTlsCert(String tlsCert) {
        this.tlsCert = tlsCert;
    }

    public String getTlsCert() {
        return tlsCert;
    }

    /**
     * Returns PasswordProtection with a null password if setTlsCertPass has never been called.
     */
    public KeyStore.ProtectionParameter getTlsCertProtection() {
        return tlsCertProtection;
    }

    /**
     * A null password means the user will be asked through the handler when the key store is
     * opened. A non-null password is used directly; an empty string is kept as an empty password
     * rather than triggering a prompt.
     */
    public void setTlsCertPass(@Nullable final String pass) {
        // Each call replaces the previous protection object, so the last call decides which form
        // is used.
        if (pass != null) {
            tlsCertProtection = new KeyStore.PasswordProtection(pass.toCharArray());
        } else {
            tlsCertProtection = new KeyStore.CallbackHandlerProtection(handler);
        }
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Returns whatever string was stored, which may be "none" or null.
     */
    public String getIndividualFileMatching() {
        return individualFileMatching;
    }

    public void setIndividualFileMatching(String individualFileMatching) {
        this.individualFileMatching = individualFileMatching;
    }

    public int getMaxRequestBodySize() {
        return maxRequestBodySize;
    }

    public void setMaxRequestBodySize(String maxRequestBodySize) {
        // Throws NumberFormatException for null, blank or non-numeric input and for values outside
        // the int range. For example, "1048576" becomes 1048576.
        this.maxRequestBodySize = Integer.valueOf(maxRequestBodySize);
    }

    public int getMaxUpdateSize() {
        return maxUpdateSize;
    }

    /**
     * Parses the same way as setMaxRequestBodySize with no range check, so "-5" is stored as -5
     * and " 12" with a space throws NumberFormatException.
     */
    public void setMaxUpdateSize(String maxUpdateSize) {
        this.maxUpdateSize = Integer.valueOf(maxUpdateSize);
    }

    /**
     * A null array is ignored. A null element inside a non-null array is still added.
     */
    public void addExcludePatterns(String... patterns) {
        if (patterns != null) {
            excludePatterns.addAll(Arrays.asList(patterns));
        }
    }

    /**
     * Works like addExcludePatterns: a null array is ignored and each element, duplicates
     * included, is appended in order.
     */
    public void addExcludeFromFiles(String... files) {
        if (files != null) {
            excludeFromFiles.addAll(Arrays.asList(files));
        }
    }

    /**
     * Returns the live list, so changes made by callers affect these settings.
     */
    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    /**
     * Like getExcludePatterns, returns the live list.
     */
    public List<String> getExcludeFromFiles() {
        return excludeFromFiles;
    }

    /**
     * This is the same object that setNoPrompt and setTlsInsecure configure, exposed only as a
     * CallbackHandler.
     */
    public CallbackHandler getHandler() {
        return handler;
    }

    /**
     * These scan flags are plain booleans that default to false, and no setter checks them against
     * the others.
     */
    public boolean isSnippetMatching() {
        return isSnippetMatching;
    }

    public void setSnippetMatching(final boolean isSnippetMatching) {
        this.isSnippetMatching = isSnippetMatching;
    }

    public boolean isSnippetMatchingOnly() {
        return isSnippetMatchingOnly;
    }

    public void setSnippetMatchingOnly(final boolean isSnippetMatchingOnly) {
        this.isSnippetMatchingOnly = isSnippetMatchingOnly;
    }

    public boolean isSnippetMatchingAllSource() {
        return isSnippetMatchingAllSource;
    }

    public void setSnippetMatchingAllSource(final boolean isSnippetMatchingAllSource) {
        this.isSnippetMatchingAllSource = isSnippetMatchingAllSource;
    }

    public boolean isFullSnippetScan() {
        return isFullSnippetScan;
    }

    public void setFullSnippetScan(final boolean isFullSnippetScan) {
        this.isFullSnippetScan = isFullSnippetScan;
    }

    public boolean isUploadSource() {
        return isUploadSource;
    }

    public void setUploadSource(final boolean isUploadSource) {
        this.isUploadSource = isUploadSource;
    }

    public boolean isLicenseSearch() {
        return isLicenseSearch;
    }

    public void setLicenseSearch(final boolean isLicenseSearch) {
        this.isLicenseSearch = isLicenseSearch;
    }

    /**
     * No option-name constant covers this flag.
     */
    public boolean isSignatureGeneration() {
        return signatureGeneration;
    }

    public void setSignatureGeneration(final boolean signatureGeneration) {
        this.signatureGeneration = signatureGeneration;
    }

    public boolean isCopyrightSearch() {
        return isCopyrightSearch;
    }

    public void setCopyrightSearch(final boolean isCopyrightSearch) {
        this.isCopyrightSearch = isCopyrightSearch;
    }

    public int getFsScanReadyWaitingPeriod() {
        return fsScanReadyWaitingPeriod;
    }

    public void setFsScanReadyWaitingPeriod(int fsScanReadyWaitingPeriod) {
        this.fsScanReadyWaitingPeriod = fsScanReadyWaitingPeriod;
    }

    public int getMatchConfidenceThreshold() {
        return matchConfidenceThreshold;
    }

    public void setMatchConfidenceThreshold(final int matchConfidenceThreshold) {
        this.matchConfidenceThreshold = matchConfidenceThreshold;
    }

    /**
     * name, project and release print in Optional form, such as "Optional[1.2]" or
     * "Optional.empty", or as "null" if their setters never ran. baseDir, statusWriteDir, context,
     * cloneFrom, selfTest, chunking, signatureGeneration and the exclude lists are also not shown.
     */
    @Override
    public String toString() {
        // The password is masked here. apiKey, the TLS fields and the allowed lists are left out
        // completely.
        return "ScanClientSettings [commandLine=" + commandLine + ", fileUriSet=" + fileUriSet + ", dryRunWriteDir=" + dryRunWriteDir + ", dryRunReadFile=" + dryRunReadFile
                + ", fsScanReadyWaitingPeriod=" + fsScanReadyWaitingPeriod + ", snippetMatching=" + isSnippetMatching + ", snippetMatchingOnly=" + isSnippetMatchingOnly
                + ", snippetMatchingAllSource=" + isSnippetMatchingAllSource + ", fullSnippetScan=" + isFullSnippetScan + ", uploadSource=" + isUploadSource + ", individualFileMatching="
                + individualFileMatching + ", licenseSearch=" + isLicenseSearch + ", copyrightSearch=" + isCopyrightSearch + ", maxRequestBodySize=" + maxRequestBodySize + ", maxUpdateSize="
                + maxUpdateSize + ", matchConfidenceThreshold=" + matchConfidenceThreshold + ", logDir=" + logDir + ", scheme=" + scheme + ", host=" + host + ", port=" + port + ", name=" + name
                + ", project=" + project + ", release=" + release + ", username=" + username + ", password=<NOT SHOWN>]";
    }

}
