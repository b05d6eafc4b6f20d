package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.cli.api.IScanClientApi;
import com.garnorio.scan.cli.api.SigGenScanFailedException;
import com.garnorio.scan.fsscanner.impl.ClientScanGatherer;
import com.garnorio.scan.tool.api.exception.ErrorCode;
import com.garnorio.scan.tool.api.exception.Failure;
import com.garnorio.scan.tool.api.exception.UserAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ScanClientApi implements IScanClientApi {

    @Override
    public String[] scanArchiveOrDirectory(String[] commandLineArgs, String scanPath) throws SigGenScanFailedException {

        // Create the temporary output file to hold where to write the bdio archive.
        String datePrefix = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        // The date prefix is only a name hint; createTempFile adds a unique suffix, so concurrent
        // scans do not collide.
        File bdioArchive;
        try {
            bdioArchive = File.createTempFile(datePrefix, null);
        } catch (IOException e) {
            throw new SigGenScanFailedException("Problem while creating temporary file for bdio archive", e);
        }
        // The archive is removed once it has been read, or when the scan fails.

        // Passed to the scan client as dryRunWriteDir, the location the bdio archive is written to.
        String archivePath = bdioArchive.getAbsolutePath();

        // We always want to use --signature-generation flag and we want to specify bdio zip location
        final String[] additionalArgs = new String[] { "--dryRunWriteDir=" + archivePath, "--signature-generation", scanPath };

        // The caller's arguments come first and the fixed ones after, with the scan path last,
        // e.g. 2 caller args give 5 in all.
        String[] allArgs = Arrays.copyOf(commandLineArgs, commandLineArgs.length + additionalArgs.length);
        System.arraycopy(additionalArgs, 0, allArgs, commandLineArgs.length, additionalArgs.length);

        // Create an instance of the ScanClient, passing it a clientScanGatherer,
        // restApiFactory and report.
        ClientScanGatherer clientScanGatherer = ClientScanGatherer.getBuilder().collectSha1(true).collectCleanSha1(true).build();
        RestApiFactory restApiFactory = new RestApiFactory();
        ResultFormatter resultFormatter = new ResultFormatter();
        ScanReporter scanReporter = new ScanReporter(resultFormatter, System.getProperty("java.io.tmpdir"), "./");
        // The status check throws inside this try, so a non-zero exit is also wrapped as a closing
        // problem, with the first exception as its cause.
        try (ScanClient scanClient = new ScanClient(clientScanGatherer, restApiFactory, scanReporter);) {
            int result = scanClient.runWithStatus(allArgs);
            if (result != ExitStatus.SUCCESS.status()) {
                Failure failure = new Failure.Builder(ErrorCode.ERR02_1001, "Scan failed with a non-zero status.").withLogUserAction(UserAction.RETRY_LATER).build();
                throw new SigGenScanFailedException("Scan failed with error status: " + result, failure);
            }
        } catch (Exception e) {
            bdioArchive.delete();
            throw new SigGenScanFailedException("Problem while closing scan client", e);
        }

        // Now read the created bdio zipfile and store the bdio bits in our own object.
        try {
            return readBdioArchive(bdioArchive);
        } finally {
            bdioArchive.delete();
        }
    }

    @Override
    public String[] scanArchiveOrDirectory(String scanPath) throws SigGenScanFailedException {
        return scanArchiveOrDirectory(new String[] {}, scanPath);
    }

    private String[] readBdioArchive(File bdioArchive) throws SigGenScanFailedException {
        // This list will hold the contents of the bdio entries.
        List<String> arrayList = new ArrayList<>();

        // Now read the zip file we have created and build our own structure.
        try {
            // Each entry is read whole into memory as UTF-8.
            ZipFile zipFile = new ZipFile(bdioArchive);
            try {
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                boolean processedHeader = false;
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();

                    try (InputStream is = zipFile.getInputStream(entry)) {
                        // We make an assumption here that the incoming BDIO file will only have UTF
                        // chars in it.
                        String bdioChunk = IOUtils.toString(is, StandardCharsets.UTF_8);
                        // The header must come before any entry; its text is read but not
                        // returned.
                        if (entry.getName().contains("bdio-header")) {
                            processedHeader = true;
                        } else if (processedHeader && entry.getName().contains("bdio-entry")) {
                            arrayList.add(bdioChunk);
                        } else {
                            // An unchecked exception, so it is not wrapped in
                            // SigGenScanFailedException by the catch below.
                            throw new IllegalStateException(processedHeader
                                ? "Unknown entry name in bdio archive:  " + entry.getName()
                                : "Attempt to process bdio entry before bdio header");
                        }
                    }
                }
            } finally {
                // Closes the zip even when an entry is rejected.
                zipFile.close();
            }
        } catch (IOException e1) {
            throw new SigGenScanFailedException("IOException while reading bdio archive", e1);
        }

        // Entries come back in archive order; an archive with only a header gives an empty array.
        return arrayList.toArray(new String[0]);
    }
}
