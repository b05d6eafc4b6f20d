/*
 * Scans a directory tree and packages the result as a ScanContainer. The main read builds a Scan
 * from the container version, signature version, host name, owner token and base-directory URI. It
 * then runs a NodeWalker with a ScanNodeVisitor built from this gatherer's hash flags and
 * extension lists, and collects the visitor's nodes and problems. Any exception becomes a
 * container-level problem, and whatever nodes and node problems the visitor had gathered are kept.
 * In the finally block the container is wrapped again with the elapsed milliseconds; the shorter
 * overloads fill in the local host name and this class's version.
 */
package com.garnorio.scan.fsscanner.impl;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.core.version.CurrentVersion;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.fsscanner.util.ArchivesUtil;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.scanner.api.ScanNode;
import com.garnorio.scan.scanner.api.ScanProblem;
import com.garnorio.scan.scanner.api.SignatureVersion;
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

public class ClientScanGatherer {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Version resolved for this class; the read overloads that take no version pass it as the
     * container version.
     */
    private final Version scannerVersion = CurrentVersion.version(ClientScanGatherer.class);

    /**
     * File extensions whose files get MD5 and plain SHA-1 hashes; after construction it holds
     * either the caller's array or the ArchivesUtil default.
     */
    private final String[] hashWhiteList;

    /**
     * File extensions whose files get the whitespace-removed SHA-1 hash, with the same fallback
     * rule as hashWhiteList.
     */
    private final String[] cleanHashWhiteList;

    private final boolean collectMd5;

    private final boolean collectSha1;

    private final boolean collectCleanSha1;

    private final boolean collectFileDates;

    /**
     * Default
     */
    public ClientScanGatherer() {
        // Defaults: MD5 off, SHA-1 and clean SHA-1 on, file dates off; the empty arrays are
        // replaced by the ArchivesUtil defaults in the full constructor.
        this(false, true, true, false, new String[] {}, new String[] {});
    }

    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectCleanSha1) {
        this(collectMd5, collectSha1, collectCleanSha1, false, new String[] {}, new String[] {});
    }

    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectCleanSha1, final String[] hashWhiteList, final String[] cleanHashWhiteList) {
        this(collectMd5, collectSha1, collectCleanSha1, false, hashWhiteList, cleanHashWhiteList);
    }

    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectCleanSha1, final boolean collectFileDates) {
        this(collectMd5, collectSha1, collectCleanSha1, collectFileDates, new String[] {}, new String[] {});
    }

    /**
     * The flags and arrays are stored as given, without copying, and are handed to a new
     * ScanNodeVisitor on every read.
     */
    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectCleanSha1, final boolean collectFileDates, final String[] hashWhiteList,
            final String[] cleanHashWhiteList) {
        this.collectMd5 = collectMd5;
        this.collectSha1 = collectSha1;
        this.collectCleanSha1 = collectCleanSha1;
        this.collectFileDates = collectFileDates;

        // A null or empty array, or one with any null, empty or whitespace-only entry, falls back
        // to the default, so one blank extension replaces the whole supplied list with the default.
        if (ArrayUtils.isEmpty(hashWhiteList) || StringUtils.isAnyBlank(hashWhiteList)) {
            this.hashWhiteList = ArchivesUtil.DEFAULT_HASH_WHITE_LIST;
        } else {
            this.hashWhiteList = hashWhiteList;
        }
        if (ArrayUtils.isEmpty(cleanHashWhiteList) || StringUtils.isAnyBlank(cleanHashWhiteList)) {
            this.cleanHashWhiteList = ArchivesUtil.DEFAULT_CLEAN_HASH_WHITE_LIST;
        } else {
            this.cleanHashWhiteList = cleanHashWhiteList;
        }
    }

    /**
     * @param baseDir
     * @param ownerEntityKeyToken
     * @return ScanContainer containing the results of the scan
     * @throws GarnoRioException
     */
    public ScanContainer read(final String baseDir, final String ownerEntityKeyToken) throws GarnoRioException {
        // Uses the local host name and this scanner's own version for the Scan record.
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scannerVersion);
    }

    /**
     * For testing
     * 
     * @param baseDir
     * @param ownerEntityKeyToken
     * @param scanContainerVersion
     * @return ScanContainer containing the results of the scan
     * @throws GarnoRioException
     */
    @VisibleForTesting
    public ScanContainer read(final String baseDir, final String ownerEntityKeyToken, final Version scanContainerVersion) throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scanContainerVersion);
    }

    /**
     * @param baseDir
     * @param hostName
     * @param ownerEntityKeyToken
     * @return ScanContainer containing the results of the scan
     * @throws GarnoRioException
     */
    public ScanContainer read(final String baseDir, final String hostName, final String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, hostName, ownerEntityKeyToken, scannerVersion);
    }

    /**
     * @param baseDir
     * @param hostName
     * @param ownerEntityKeyToken
     * @param scanContainerVersion
     * @return ScanContainer containing the results of the scan
     * @throws GarnoRioException
     */
    @VisibleForTesting
    public ScanContainer read(final String baseDir, final String hostName, final String ownerEntityKeyToken, final Version scanContainerVersion) throws GarnoRioException {
        // These are declared outside the try so the catch can reuse a partly filled visitor and
        // the finally can time whichever container was built.
        ScanContainer theAnswer = null;
        Scan scan = null;
        ScanNodeVisitor visitor = null;
        final long startTime = System.currentTimeMillis();
        logger.debug("Begin load of '{}' using include symlinks value {}:, scanContainerVersion: {}, expected signatureVersion: {}", baseDir,
                System.getProperty("blackduck.scan.includeSymlinks"), scanContainerVersion, getSignatureVersion());
        // Starts as an empty string so the timing log in finally still has a value when building
        // the Scan fails.
        String path = "";
        try {
            // A malformed baseDir makes new URI throw URISyntaxException, which reaches the catch
            // with scan and visitor still null.
            scan = new Scan(scanContainerVersion, getSignatureVersion(), hostName, ownerEntityKeyToken, new URI(baseDir));
            visitor = new ScanNodeVisitor(hashWhiteList, cleanHashWhiteList, collectMd5, collectSha1, collectCleanSha1, collectFileDates);
            final NodeWalker<ScanNode> nodeWalker = new NodeWalker<>(visitor);
            // The walk starts from the Scan's base directory, not from the raw baseDir argument.
            path = scan.getBaseDir();

            // special case for windows and the base dir starting with the path separator
            if ("\\".equals(File.separator)) {
                // On Windows a leading separator is dropped, e.g. "/C:/data" becomes "C:/data", so
                // Paths.get receives a drive-letter path.
                if (path.indexOf(File.separator) == 0 || path.indexOf('/') == 0) {
                    path = path.substring(1);
                }
            }

            final Path walkPath = Paths.get(path);
            logger.debug("Start walker, walkPath: {}", walkPath);
            nodeWalker.walk(walkPath);

            // On success the container problem is null unless the visit of the root node failed.
            theAnswer = new ScanContainer(scan, visitor.getContainerProblem(), visitor.getScanNodeProblems(), visitor.getScanNodes());
        } catch (final Exception e) {
            logger.error("Unable to scan, scan: {} - Exception: {}", scan, e);
            final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
            // The visitor is null when the failure came before it was built, e.g. from a bad URI,
            // so empty lists are used; otherwise its partial results are kept.
            final List<ScanProblem> scanNodeProblems = visitor == null ? Lists.<ScanProblem> newArrayList() : visitor.getScanNodeProblems();
            final List<ScanNode> scanNodes = visitor == null ? Lists.<ScanNode> newArrayList() : visitor.getScanNodes();
            // scan can be null here if the Scan constructor itself threw.
            theAnswer = new ScanContainer(scan, scanProblem, scanNodeProblems, scanNodes);
        } finally {
            // Duration is in milliseconds; the log divides with integers, so 1999 ms is logged as
            // 1 second.
            final long duration = System.currentTimeMillis() - startTime;
            if (theAnswer != null) {
                // The container is rebuilt with the duration; the null check covers an exception
                // thrown while building the container in the catch.
                theAnswer = new ScanContainer(theAnswer, duration);
            }
            logger.info("Total time: {} seconds to scan path: {}", duration / 1000, path);
        }
        return theAnswer;
    }

    /**
     * Returns the stored array itself, so edits to it change the list used by later read calls.
     */
    public String[] getHashWhiteList() {
        return hashWhiteList;
    }

    public String[] getCleanHashWhiteList() {
        return cleanHashWhiteList;
    }

    /**
     * Read on each call, so the Scan and the debug log both use the current SignatureVersion
     * value.
     */
    public Version getSignatureVersion() {
        return SignatureVersion.getCurrentSignatureVersion();
    }

}
