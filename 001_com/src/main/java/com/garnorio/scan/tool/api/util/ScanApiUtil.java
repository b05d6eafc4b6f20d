/*
 * Reads a scan container from a UTF-8 JSON file with a mapper built once from JsonUtil, opens a
 * file as a raw stream only if it exists, and splits a comma-separated system property into an
 * array. The methods share nothing but that mapper.
 */
package com.garnorio.scan.tool.api.util;

import com.garnorio.scan.tool.api.ScanContainerView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Static utility methods for the scan tool API.
 *
 */
public final class ScanApiUtil {
    private static final ObjectMapper objectMapper = JsonUtil.configuredObjectMapper();

    private ScanApiUtil() {
    }

    public static ScanContainerView getScanFromFile(String path) throws IOException {
        // Try-with-resources closes the reader after Jackson reads it; a missing file or malformed
        // JSON surfaces as an IOException.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return objectMapper.readValue(reader, ScanContainerView.class);
        }
    }

    @Nullable
    public static InputStream getBomFromFile(String path) throws IOException {
        Path bomFile = Paths.get(path);
        // An absent file gives null rather than an exception; the caller owns any returned stream
        // and must close it.
        return Files.exists(bomFile) ? Files.newInputStream(bomFile) : null;
    }

    public static String[] getPropertyAsArray(String propertyName) {
        // The "" default lets one emptiness check cover both unset and empty. For example "a,b"
        // gives ["a","b"], "a,,b" keeps an empty middle element, and split drops trailing empty
        // elements.
        String propertyValue = System.getProperty(propertyName, "");
        if (StringUtils.isNotEmpty(propertyValue)) {
            return propertyValue.split(",");
        }
        return new String[] {};
    }

}
