/*
 * Builds a multi-line text report of a scan execution result in a single StringBuilder, framed by
 * dashed separator lines. format runs the header, container and scan-result sections in that fixed
 * order. Each helper appends to the shared builder using the platform line separator. Absent data
 * is tolerated: counts fall back to zero, null lists print NULL, and missing containers are
 * skipped.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.FingerprintScanContainerView;
import com.garnorio.scan.api.FingerprintScanNodeView;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;

import java.util.List;

/**
 * Formats the result of a scan for output to the console.
 */
public class ResultFormatter {

    public String format(ScanExecResult result) {
        // Use the default line separator
        String newLine = System.lineSeparator();
        StringBuilder sb = new StringBuilder();

        sb.append("---------------------------------------").append(newLine);
        sb.append("---------------------------------------").append(newLine);

        // The header reads its node and problem counts from the scan container, then prints the
        // client settings after its own separator.
        buildHeader(result, newLine, sb);

        // print container
        sb.append("---------------------------------------").append(newLine);
        buildContainer(result, newLine, sb);

        // print results
        sb.append("---------------------------------------").append(newLine);
        buildScan(result, newLine, sb);

        sb.append("---------------------------------------").append(newLine);
        sb.append("---------------------------------------").append(newLine);

        return sb.toString();
    }

    private void buildHeader(ScanExecResult result, String newLine, StringBuilder sb) {
        sb.append("Data file: ").append(result.getDataFileName()).append(newLine);

        ExitStatus exitStatus = result.getResult();
        // A SUCCESS status prints on its own; any other status is followed by " Failure".
        sb.append("Result: ").append(ExitStatus.SUCCESS.equals(exitStatus) ? exitStatus : exitStatus + " Failure")
                .append(newLine);
        sb.append("Start time: ").append(result.getScanDate()).append(newLine);
        sb.append("End time: ").append(result.getScanEndDate()).append(newLine);
        sb.append("Scan result ").append(newLine);
        ScanContainerView sc = result.getScanContainer();
        // A missing container reports zero nodes and zero problems instead of failing.
        sb.append("  -->  Scan node count: ").append(listCount(sc == null ? null : sc.getScanNodeList()))
                .append(newLine);
        sb.append("  -->  Scan problem count: ").append(listCount(sc == null ? null : sc.getScanProblemList()))
                .append(newLine);

        sb.append("---------------------------------------").append(newLine);
        sb.append("ScanClientSettings: ").append(result.getScanClientSettings()).append(newLine);

    }

    /**
     * Null and empty lists both count as 0; otherwise the list size is returned.
     */
    private int listCount(List<?> list) {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return list.size();
    }

    /**
     * Prints the plain container and the fingerprint container independently, so a result may show
     * both, either or neither; when both are null, only the ScanContainer heading appears.
     */
    private void buildContainer(ScanExecResult result, String newLine, StringBuilder sb) {
        sb.append("ScanContainer").append(newLine);
        ScanContainerView scanContainer = result.getScanContainer();
        FingerprintScanContainerView fpScanContainer = result.getFingerprintScanContainer();
        if (scanContainer != null) {
            // print container attribute
            sb.append("ScanContainer-->ScanContainer: ").append(newLine);
            sb.append("  -->  ").append(scanContainer).append(newLine);
            // print problems
            sb.append("ScanContainer-->ScanProblem: ");
            List<ScanProblem> problemList = result.getScanContainer().getScanProblemList();
            // A null list prints NULL, while an empty list prints only a line break, so the report
            // keeps the two cases apart.
            if (problemList == null) { // no problem
                sb.append(" NULL ").append(newLine);
            } else { // have problems
                sb.append(newLine);
                // Each problem is rendered through its toString, one per line after the arrow
                // prefix.
                for (ScanProblem problem : problemList) {
                    sb.append("  -->  ").append(problem).append(newLine);
                }
            }
            // print node list
            sb.append("ScanContainer-->ScanNodeList: ");
            List<ScanNode> nodeList = result.getScanContainer().getScanNodeList();
            if (nodeList == null) {
                sb.append(" NULL ").append(newLine);
            } else {
                sb.append(newLine);
                for (ScanNode node : nodeList) {
                    sb.append("  -->  ").append(node).append(newLine);
                }
            }
        }
        // Same layout as the plain container, except that nodes come from the fingerprint node
        // list.
        if (fpScanContainer != null) {
            // print container attribute
            sb.append("FingerprintScanContainer-->FingerprintScanContainer: ").append(newLine);
            sb.append("  -->  ").append(fpScanContainer).append(newLine);
            // print problems
            sb.append("FingerprintScanContainer-->ScanProblem: ");
            List<ScanProblem> problemList = result.getFingerprintScanContainer().getScanProblemList();
            if (problemList == null) { // no problem
                sb.append(" NULL ").append(newLine);
            } else { // have problems
                sb.append(newLine);
                for (ScanProblem problem : problemList) {
                    sb.append("  -->  ").append(problem).append(newLine);
                }
            }
            // print node list
            sb.append("FingerprintScanContainer-->ScanNodeList: ");
            List<FingerprintScanNodeView> nodeList = result.getFingerprintScanContainer().getFingerprintScanNodeList();
            if (nodeList == null) {
                sb.append(" NULL ").append(newLine);
            } else {
                sb.append(newLine);
                for (FingerprintScanNodeView node : nodeList) {
                    sb.append("  -->  ").append(node).append(newLine);
                }
            }
        }

    }

    private void buildScan(ScanExecResult result, String newLine, StringBuilder sb) {

        // Print the scan result
        ScanView scan = result.getScanResult();
        // A null scan result is appended by StringBuilder as the text null.
        sb.append("Scan result: ").append(scan).append(newLine);
    }

}
