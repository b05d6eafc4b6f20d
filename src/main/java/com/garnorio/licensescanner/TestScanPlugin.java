/*
 * Runs the plugin end to end: builds it from fixed config and logging paths, loads the license
 * data, then scans two fixed files and discards the result.
 */
package com.garnorio.licensescanner;

import org.apache.commons.configuration.ConfigurationException;

public class TestScanPlugin {

    public static void main(String args[]) {
        System.out.println("Hello");
        ScanPlugin sfc = null;
        try {
            sfc = new ScanPlugin("/home/jdoe/workspace/blackduck_license_scanner/conf/daemons/conf.properties", "/home/jdoe/workspace/blackduck_license_scanner/conf/log4j/log_file.properties");
        }
        catch (ConfigurationException e) {
            e.printStackTrace();
        }

        // The catch above only prints the stack trace, so a failed construction is caught here and
        // exits with status 1.
        if (sfc == null) System.exit(1);

        sfc.loadDatabase();
        String[] fileNames = new String[2];

        fileNames[0] = "/home/jdoe/src/firefox-3.5.4.source/LICENSE";
        fileNames[1] = "/home/jdoe/src/linux-2.6.32.4/COPYING";
        sfc.scanFiles(fileNames);

    }
}
