/*
 * Walks a base directory into a ScanContainer. It builds a Scan from the host, owner token and
 * base URI, then runs a NodeWalker driven by a ScanNodeVisitor that is set up with this object's
 * hash flags and white list. The visitor's nodes and problems are packed into the container. A
 * failure during the scan becomes a container problem instead of an exception, and every returned
 * container is rewrapped with the elapsed time.
 */
package com.garnorio.scan.scanner.client;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.version.CurrentVersion;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.processor.api.Scan;
import com.garnorio.scan.processor.api.ScanContainer;
import com.garnorio.scan.processor.api.ScanNode;
import com.garnorio.scan.processor.api.ScanProblem;
import com.garnorio.scan.scanner.impl.NodeWalker;
import com.garnorio.scan.scanner.impl.ScanNodeVisitor;
import com.garnorio.scan.scanner.util.HostUtil;
import com.garnorio.scan.scanner.util.ProblemUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientScanGatherer {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Read once per instance from this class; the read overloads that take no version pass it on
     * as the container version.
     */
    private final Version scannerVersion = CurrentVersion.version(ClientScanGatherer.class);

    // Default hashWhiteList.
    private final String[] defaultHashWhiteList = new String[] { "apklib", "bin", "dll", "exe", "o", "so", "js" };

    // Array of file extensions
    private final String[] hashWhiteList;

    // Control if hashes should be computed
    private final boolean collectMd5;
    private final boolean collectSha1;
    private final boolean collectFileDates;

    /**
     * Defaults are no MD5, SHA-1 on and no file dates, with an empty list that the main
     * constructor replaces with the default white list.
     */
    public ClientScanGatherer() {
        this(false, true, false, new String[] {});
    }

    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final String... hashWhiteList) {
        this(collectMd5, collectSha1, false, hashWhiteList);
    }

    public ClientScanGatherer(final boolean collectMd5, final boolean collectSha1, final boolean collectFileDates, final String... hashWhiteList) {
        this.collectMd5 = collectMd5;
        this.collectSha1 = collectSha1;
        this.collectFileDates = collectFileDates;
        // A null or empty list falls back to the default array, so a caller cannot set up an empty
        // white list.
        if (hashWhiteList == null || hashWhiteList.length == 0) {
            this.hashWhiteList = defaultHashWhiteList;
        } else {
            this.hashWhiteList = hashWhiteList;
        }
    }

    public ScanContainer read(final String baseDir, final String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scannerVersion);
    }

    @VisibleForTesting
    public ScanContainer read(final String baseDir, final String ownerEntityKeyToken, final Version scanContainerVersion) throws GarnoRioException {
        return read(baseDir, HostUtil.getHostName(), ownerEntityKeyToken, scanContainerVersion);
    }

    public ScanContainer read(final String baseDir, final String hostName, final String ownerEntityKeyToken) throws GarnoRioException {
        return read(baseDir, hostName, ownerEntityKeyToken, scannerVersion);
    }

    @VisibleForTesting
    public ScanContainer read(final String baseDir, final String hostName, final String ownerEntityKeyToken, final Version scanContainerVersion) throws GarnoRioException {
        Scan scan = null;
        ScanNodeVisitor visitor = null;
        ScanContainer theAnswer = null;
        final long startTime = System.currentTimeMillis();
        // The symlink property is only logged here; NodeWalker reads it again in its own
        // constructor.
        logger.info("Begin load of '{}' using include symlinks value {}:, scanContainerVersion: {}", baseDir, System.getProperty("blackduck.scan.includeSymlinks"), scanContainerVersion);
        try {
            // new URI throws for a malformed baseDir before the scan or visitor exist, so the
            // catch block then builds a container with a null scan and empty lists.
            scan = new Scan(scanContainerVersion, hostName, ownerEntityKeyToken, new URI(baseDir));
            visitor = new ScanNodeVisitor(hashWhiteList, collectMd5, collectSha1, collectFileDates);
            final NodeWalker<ScanNode> nodeWalker = new NodeWalker<>(visitor);

            String path = scan.getBaseDir();
            // On Windows, one leading "\" or "/" is stripped so that Paths.get accepts a drive
            // path; for example "/C:/src" becomes "C:/src".
            if ("\\".equals(File.separator) && (path.indexOf(File.separator) == 0 || path.indexOf('/') == 0)) {
                path = path.substring(1);
            }
            final Path walkPath = Paths.get(path);
            logger.info("Start walker, walkPath: {}", walkPath);

            // Most walk failures go to the visitor, but walk can still throw if the root node
            // cannot be built, which lands in the catch below.
            nodeWalker.walk(walkPath);
            theAnswer = new ScanContainer(scan, visitor.getContainerProblem(), visitor.getScanNodeProblems(), visitor.getScanNodes());
        } catch (final Exception e) {
            logger.error("Unable to scan, scan: {} - Exception: {}", scan, e);
            final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(e));
            // When the visitor was already created, the nodes and node problems it gathered before
            // the failure are kept.
            final List<ScanProblem> scanNodeProblems = (visitor == null) ? Lists.<ScanProblem> newArrayList() : visitor.getScanNodeProblems();
            final List<ScanNode> scanNodes = (visitor == null) ? Lists.<ScanNode> newArrayList() : visitor.getScanNodes();
            theAnswer = new ScanContainer(scan, scanProblem, scanNodeProblems, scanNodes);
        } finally {
            final long duration = System.currentTimeMillis() - startTime;
            // theAnswer is null here only if something escaped the catch block; in that case
            // nothing is rewrapped.
            if (theAnswer != null) {
                theAnswer = new ScanContainer(theAnswer, duration);
            }
            // Integer division logs whole seconds, so 1999 ms is logged as 1.
            logger.info("Total time: {} seconds to scan", duration / 1000);
        }
        return theAnswer;
    }

    public String[] getHashWhiteList() {
        return hashWhiteList;
    }
}
