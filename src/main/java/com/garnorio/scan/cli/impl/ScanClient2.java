/*
 * Runs a graphical front end for the scan client in an endless loop. Each pass shows a form and
 * polls it until the user signals exit. It then turns the captured field values into command-line
 * arguments and passes them to ScanClient.scanNoExit. Standard output is redirected to standard
 * error before any window opens. After a scan the form stays open with its reset button enabled,
 * and once it signals exit again a new form is built.
 */
package com.garnorio.scan.cli.impl;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriTemplate;

// Used for GUI
public final class ScanClient2 {

    private static final Logger logger = LoggerFactory.getLogger(ScanClient2.class);

    private ScanClient2() {

    }

    public static void main(final String[] args) {

        ScanClientUI userInterface = null;
        Map<String, String> guiOptions = null;

        try {
            logger.info("Attempting to open UI...");
            String baseDir = null;
            // A base directory is taken only from the last two arguments, so ["-x", "--baseDir",
            // "/data"] yields "/data", while a "--baseDir" pair anywhere else is ignored.
            if (args.length >= 2) {
                if (args[args.length - 2].equals("--baseDir")) {
                    baseDir = args[args.length - 1];
                }
            }

            System.setOut(System.err);

            while (true) {
                userInterface = new ScanClientUI(baseDir);
                userInterface.setVisible(true);

                // Polls every 100 ms and copies the fields whenever the required ones are filled,
                // so guiOptions keeps the last snapshot taken before the exit flag was set.
                while (!userInterface.isExitFlagSet()) {
                    Thread.sleep(100);
                    if (userInterface.areRequiredTextFieldsMet()) {
                        guiOptions = userInterface.getFieldContents();
                        Thread.sleep(100);
                    }

                }

                if (guiOptions != null) {
                    List<String> scanArgs = new ArrayList<>();

                    // Exclusions are resolved only against scan paths already read during the map
                    // iteration, so an exclude entry visited before the scan path entry yields no
                    // exclusions.
                    List<String> pathEntries = Collections.emptyList();

                    for (Map.Entry<String, String> guiArg : guiOptions.entrySet()) {
                        String optionName = guiArg.getKey();
                        String optionValue = Strings.nullToEmpty(guiArg.getValue());
                        if (optionName.equals(ScanClientSettings.SCAN_PATH_OPT)) {
                            pathEntries = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(optionValue);
                        } else if (optionName.equals(ScanClientSettings.PASSWORD_OPT)) {
                            ScanClientSettings.PASSWORD_CALLBACK.setPassword(optionValue.toCharArray());
                        } else if (optionName.equals(ScanClientSettings.EXCLUDE_OPT)) {
                            List<String> excludePaths = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(optionValue);

                            List<String> excludeEntries = new ArrayList<>();
                            for (String path : pathEntries) {
                                // For scan path "/data" the template is "/data/{exclude}", so
                                // exclude "/data/tmp" matches and yields "tmp", and an exclude
                                // path under no scan path is dropped.
                                UriTemplate template = new UriTemplate(path + "/{exclude}");
                                for (String excludePath : excludePaths) {
                                    if (template.matches(excludePath)) {
                                        excludeEntries.add(template.match(excludePath).get("exclude"));
                                    }
                                }
                            }

                            for (String entry : excludeEntries) {
                                scanArgs.add("--" + optionName);
                                // Each captured part is wrapped in slashes, so "tmp" becomes
                                // "/tmp/".
                                scanArgs.add("/" + entry + "/");
                            }
                        } else if (optionName.equals(ScanClientSettings.EXCLUDE_FROM_OPT)) {

                            List<String> ignoreFilePaths = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(optionValue);
                            // Each ignore file gets its own flag and value pair.
                            for (String path : ignoreFilePaths) {
                                scanArgs.add("--" + optionName);
                                scanArgs.add(path);
                            }

                        } else if (!optionValue.isEmpty()) {
                            scanArgs.add("--" + optionName);
                            scanArgs.add(optionValue);
                        }
                    }
                    // Scan paths go last, as positional arguments after all options.
                    scanArgs.addAll(pathEntries);

                    String[] commandLineArgs = new String[scanArgs.size()];
                    scanArgs.toArray(commandLineArgs);
                    try {
                        ScanClient.scanNoExit(commandLineArgs);

                        // Clearing the exit flag keeps the form open after the scan, and the loop
                        // below checks every 500 ms until it is set again.
                        userInterface.setExitFlag(false);
                        userInterface.enableResetButton();

                        while (!userInterface.isExitFlagSet()) {
                            Thread.sleep(500);
                        }

                        userInterface.dispose();
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {
            // Any other exception, including an interrupted sleep, ends the loop and main.
            logger.warn("Failed to open UI.", e);
        }
    }

}
