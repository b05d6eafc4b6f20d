package com.garnorio.scan.api.util;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.scan.api.ScanContainerView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public final class ScanApiUtil {
    /**
     * One shared mapper serves every call; it is configured once when the class loads.
     */
    private static final ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();

    private ScanApiUtil() {
    }

    /**
     * Returns an instance of the ScanContainerView specified by a valid path to a file containing the JSON output of
     * that view.
     */
    public static ScanContainerView getScanFromFile(String fileName) throws IOException {
        // The file is always decoded as UTF-8, whatever the platform default charset is. The
        // reader is closed even when parsing throws.
        try (BufferedReader br = Files.newBufferedReader(Paths.get(fileName), Charset.forName("UTF-8"))) {
            return objectMapper.readValue(br, ScanContainerView.class);
        }
    }

    /**
     * Returns an InputStream to the BOM file specified by a valid path that points to a file containing the raw text of
     * a Black Duck Hub BOM. Returns null if the file does not exist.
     */
    @Nullable
    public static InputStream getBomFromFile(String fileName) throws IOException {
        Path path = Paths.get(fileName);
        // A missing file gives null instead of an exception, so callers must check for null. The
        // caller owns the returned stream and must close it.
        if (Files.exists(path)) {
            return Files.newInputStream(path);
        } else {
            return null;
        }
    }

    /**
     * Splits a verbose property, one with comma separated values, into string array.
     *
     * @param propertyName
     *            the property name
     * @return a string array containing the values found from the property
     */
    public static String[] getPropertyAsArray(String propertyName) {
        String propertyValue = System.getProperty(propertyName, "");
        // An unset or empty property gives an empty array, never null. Values are not trimmed, so
        // "a, b" yields "a" and " b".
        if (StringUtils.isNotEmpty(propertyValue)) {
            return propertyValue.split(",");
        }
        return new String[0];
    }
}
