/*
 * Glob matcher for paths that contain "dist-info/" followed by more, such as
 * "pkg-1.0.dist-info/RECORD", with RECORD kept as a separate file-name constant.
 */
package com.garnorio.scan.fsscanner.siggen.util;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

public class PythonFilterConstants {
    public static final String PYTHON_PATTERN = "glob:**dist-info/**";
    public static final PathMatcher pythonPatternMatcher = FileSystems.getDefault().getPathMatcher(PYTHON_PATTERN);
    public static final String PY_SIZE_ZERO_FILE_NAME = "RECORD";
}
