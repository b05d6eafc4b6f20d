/*
 * Scans an archive or directory path, optionally with extra command-line arguments, and returns
 * string results.
 */
package com.garnorio.scan.cli.api;

public interface IScanClientApi {

    String[] scanArchiveOrDirectory(final String[] commandLineArgs, String scanPath) throws SigGenScanFailedException;

    String[] scanArchiveOrDirectory(String scanPath) throws SigGenScanFailedException;

}
