package com.garnorio.licensescanner.util;

import java.io.File;
import java.nio.file.Files;

/**
 * File checks used while walking a tree to scan.
 */
public class LScanFileUtils {

	public static boolean isFileSymlink(File f) {
		return Files.isSymbolicLink(f.toPath());
	}
}
