package com.garnorio.scan.fsscanner.impl;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.core.version.CurrentVersion;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.kb.match.api.SignatureVersion;
import com.garnorio.scan.fsscanner.util.ArchivesUtil;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.scanner.api.ScanNode;
import com.garnorio.scan.scanner.api.ScanProblem;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client implementation of the file system gatherer. This is used by the client side of the scan to traverse the
 * file system and collect all the information necessary to perform matching (fingerprinting + meta data).
 */
public class ClientScanGatherer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Version scannerVersion = CurrentVersion.version(ClientScanGatherer.class);

    private final String[] hashWhiteList;

    private final String[] cleanHashWhiteList;

    private final boolean collectMd5;

    private final boolean collectSha1;

    private final boolean collectCleanSha1;

    private final boolean collectFileDates;

    /**
     * By default, it will assume that you want to collect the SHA1 hash, without the MD5 hash, and that you want to
     * use the default whitelists.
     */
    public ClientScanGatherer() {
        // Defaults are MD5 off, SHA1 on, clean SHA1 on, file dates off; the empty arrays select
        // the default whitelists.
        this(false, true, true, false, new String[0], new String[0]);
    }

    /**
     * By default, it will use the default whitelists
     */
    public ClientScanGatherer(boolean collectMd5, boolean collectSha1, boolean collectCleanSha1) {
        this(collectMd5, collectSha1, collectCleanSha1, false, new String[0], new String[0]);
    }

    /**
     * Provide your own whitelists
     */
    public ClientScanGatherer(boolean collectMd5, boolean collectSha1, boolean collectCleanSha1, String[] hashWhiteList, String[] cleanHashWhiteList) {
        this(collectMd5, collectSha1, collectCleanSha1, false, hashWhiteList, cleanHashWhiteList);
    }

    public ClientScanGatherer(boolean collectMd5, boolean collectSha1, boolean collectCleanSha1, boolean collectFileDates) {
        this(collectMd5, collectSha1, collectCleanSha1, collectFileDates, new String[0], new String[0]);
    }

    /**
     * Provide your own whitelists
     */
    public ClientScanGatherer(boolean collectMd5, boolean collectSha1, boolean collectCleanSha1, boolean collectFileDates, String[] hashWhiteList, String[] cleanHashWhiteList) {
        this.collectMd5 = collectMd5;
        this.collectSha1 = collectSha1;
        this.collectCleanSha1 = collectCleanSha1;
        this.collectFileDates = collectFileDates;
        // A null or empty array, or one with any null, empty or whitespace-only entry, falls back
        // to the default, so one blank entry replaces the whole supplied list with the default
        // rather than being skipped.
        if (ArrayUtils.isEmpty(hashWhiteList) || StringUtils.isAnyBlank(hashWhiteList)) {
            this.hashWhiteList = ArchivesUtil.DEFAULT_HASH_WHITE_LIST;
        } else {
            this.hashWhiteList = hashWhiteList;
        }
        // Same rule as the hash whitelist: a null, empty or partly blank array falls back to the
        // default clean-hash whitelist.
        if (ArrayUtils.isEmpty(cleanHashWhiteList) || StringUtils.isAnyBlank(cleanHashWhiteList)) {
            this.cleanHashWhiteList = ArchivesUtil.DEFAULT_CLEAN_HASH_WHITE_LIST;
        } else {
            this.cleanHashWhiteList = cleanHashWhiteList;
        }
    }

    /**
     * Initiate a file system scan using the default scan container version
     *
     * @param baseDir
     * @param ownerEntityKeyToken
     * @return
     * @throws GarnoRioException
     */
    public ScanContainer read(String baseDir, String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scannerVersion);
    }

    /**
     * Override the scan container version for testing only.
     *
     * @param baseDir
     * @param ownerEntityKeyToken
     * @param scanContainerVersion
     * @return
     * @throws GarnoRioException
     */
    @VisibleForTesting
    public ScanContainer read(String baseDir, String ownerEntityKeyToken, Version scanContainerVersion)
            throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scanContainerVersion);
    }

    /**
     * Initiate a file system scan using the default scan container version and specifying the host name.
     *
     * @param baseDir
     * @param hostName
     * @param ownerEntityKeyToken
     * @return
     * @throws GarnoRioException
     */
    public ScanContainer read(String baseDir, String hostName, String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, hostName, ownerEntityKeyToken, scannerVersion);
    }

    /**
     * For testing purposes only, override the hostName and the ScanContainer softwareVersion
     *
     * @param baseDir
     * @param hostName
     * @param ownerEntityKeyToken
     * @param scanContainerVersion
     * @return
     * @throws GarnoRioException
     */
    @VisibleForTesting
    public ScanContainer read(String baseDir, String hostName, String ownerEntityKeyToken,
            Version scanContainerVersion) throws GarnoRioException {
        ScanContainer theAnswer = null;
        Scan scan = null;
        ScanNodeVisitor visitor = null;
        long startTime = System.currentTimeMillis();
        logger.debug(
                "Begin load of '{}' using include symlinks value {}:, scanContainerVersion: {}, expected signatureVersion: {}",
                baseDir, System.getProperty("blackduck.scan.includeSymlinks"), scanContainerVersion,
                getSignatureVersion());
        // Kept outside the try so the timing log in finally can report it even when the scan fails
        // early, in which case it logs as empty.
        String path = "";
        try {
            scan = new Scan(scanContainerVersion, getSignatureVersion(), hostName, ownerEntityKeyToken, new URI(baseDir));
            visitor = new ScanNodeVisitor(hashWhiteList, cleanHashWhiteList, collectMd5, collectSha1,
                    collectCleanSha1,
                    collectFileDates);
            NodeWalker<ScanNode> nodeWalker = new NodeWalker<ScanNode>(visitor);
            // The walk uses the base directory as normalized by Scan rather than the raw baseDir
            // string.
            path = scan.getBaseDir();
            // On Windows, drop the leading separator that precedes the drive letter
            if ("\\".equals(File.separator)) {
                // A path such as "/C:/dir" from a URI would not resolve with Paths.get on Windows;
                // stripping the first character gives "C:/dir". Either separator is checked
                // because the URI form uses '/'.
                if (path.indexOf(File.separator) == 0 || path.indexOf('/') == 0) {
                    path = path.substring(1);
                }
            }
            Path walkPath = Paths.get(path);
            logger.debug("Start walker, walkPath: {}", walkPath);
            nodeWalker.walk(walkPath);
            theAnswer = new ScanContainer(scan, visitor.getContainerProblem(), visitor.getScanNodeProblems(),
                    visitor.getScanNodes());
        } catch (Exception e) {
            logger.error("Unable to scan, scan: {} - Exception: {}", scan, e);
            ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
            // The visitor may be null if the Scan or URI construction failed, so empty lists stand
            // in; otherwise whatever nodes and node problems were gathered before the failure are
            // kept alongside the container-level problem.
            List<ScanProblem> scanNodeProblems = visitor == null ? Lists.<ScanProblem>newArrayList()
                    : visitor.getScanNodeProblems();
            List<ScanNode> scanNodes = visitor == null ? Lists.<ScanNode>newArrayList() : visitor.getScanNodes();
            theAnswer = new ScanContainer(scan, scanProblem, scanNodeProblems, scanNodes);
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            // theAnswer stays null only if building the result in the catch block threw; in that
            // case the exception propagates and no duration is attached.
            if (theAnswer != null) {
                // The duration is attached by wrapping in a new container because it is only known
                // once both the success and failure paths have finished.
                theAnswer = new ScanContainer(theAnswer, duration);
            }
            // Integer division truncates, so a 1999 ms scan logs as 1 second.
            logger.info("Total time: {} seconds to scan path: {}", duration / 1000, path);
        }
        return theAnswer;
    }

    public String[] getHashWhiteList() {
        return hashWhiteList;
    }

    public String[] getCleanHashWhiteList() {
        return cleanHashWhiteList;
    }

    /**
     * Recorded in every Scan so the signature version the fingerprints were produced with travels
     * with the results.
     */
    public Version getSignatureVersion() {
        return SignatureVersion.getCurrentSignatureVersion();
    }

}
