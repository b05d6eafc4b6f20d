/*
 * Loads and saves a Properties file, named lastItems.properties by default, placed under a base
 * directory. The base is the configured installed directory if present; otherwise it is the
 * nearest existing writable directory found by walking up from the jar that holds OptionalConfig.
 * Both load and save search that base recursively for a file with the name, ignoring letter case,
 * and use the first hit. Save creates the file in the base when none is found. A successful load
 * pins the base as installedBaseDir so later calls skip the walk.
 */
package com.garnorio.core.tool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save and load properties from a property file found below the first writable base directory.
 */
public class PropertyFileUtils {

	private static final Logger logger = LoggerFactory.getLogger(PropertyFileUtils.class);

	private static final String DEFAULT_PROP_FILENAME = "lastItems.properties";

	private String propFilename;

	private OptionalConfig codeSourceOption;

	private OptionalConfig installedBaseDir;

	public PropertyFileUtils() {
		this(DEFAULT_PROP_FILENAME, OptionalConfig.absent());
	}

	public PropertyFileUtils(OptionalConfig installedBaseDir) {
		this(DEFAULT_PROP_FILENAME, installedBaseDir);
	}

	public PropertyFileUtils(String propFilename, OptionalConfig installedBaseDir) {
		this.propFilename = propFilename;
		// Resolved once per instance; absent when the class does not run from a jar.
		codeSourceOption = OptionalConfig.codeSource();
		this.installedBaseDir = installedBaseDir;

		logger.info("Code source: " + codeSourceOption);
		if (codeSourceOption.isPresent()) {
			logger.info("abs path: " + codeSourceOption.get());
		}
	}

	public String getPropFilename() {
		return propFilename;
	}

	public OptionalConfig getCodeSourceOption() {
		return codeSourceOption;
	}

	public OptionalConfig getInstalledBaseDir() {
		return installedBaseDir;
	}

	public Properties getSavedProperties() {
		Properties props = new Properties();
		File baseDir = getFirstWritableDirectory();

		OptionalConfig currentPropFile = search(baseDir);
		if (currentPropFile.isPresent()) {
			// Pins the base so later loads and saves reuse it without walking the code source
			// again.
			installedBaseDir = OptionalConfig.defaultValue(baseDir.getAbsolutePath());
			File actualPropFile = new File(currentPropFile.get());
			if (actualPropFile.exists()) {
				try (InputStream inStr = new FileInputStream(actualPropFile)) {
					props.load(inStr);
				} catch (Exception e) {
					logger.warn("Exception while processing property file.", e);
				}
			}
		}
		return props;
	}

	public void savePropertyMap(Properties inputProps) {
		File baseDir = getFirstWritableDirectory();
		OptionalConfig currentPropFile = search(baseDir);
		// baseDir is null only when neither the installed directory nor the code source is
		// present; in that case nothing is written.
		if (!currentPropFile.isPresent() && baseDir != null) {
			currentPropFile = OptionalConfig.defaultValue(new File(baseDir, propFilename).getAbsolutePath());
		}
		if (currentPropFile.isPresent()) {
			File propsFile = new File(currentPropFile.get());
			try (OutputStream outStr = new FileOutputStream(propsFile)) {
				propsFile.createNewFile();
				inputProps.store(outStr, null);
			} catch (Exception e) {
				logger.warn("Unable to save property data due to exception", e);
			}
		}
	}

	private File getFirstWritableDirectory() {
		File baseDir = null;
		// An installed directory is used as is, without checking that it exists or is writable.
		if (installedBaseDir.isPresent()) {
			baseDir = new File(installedBaseDir.get());
		} else if (codeSourceOption.isPresent()) {
			String absolutePath = codeSourceOption.get();
			// Strips the prefix left on code source paths taken from jar: URLs.
			absolutePath = absolutePath.replaceFirst("file:", "");
			baseDir = new File(absolutePath);
			// Walks up from the jar path. For example, /opt/app/lib/tool.jar is skipped because it
			// is a file, and /opt/app/lib is returned if it is writable.
			while (true) {
				if (baseDir.exists()) {
					if (baseDir.canWrite()) {
						if (baseDir.isDirectory()) {
							return baseDir;
						}
					}
				}
				if (baseDir.getParentFile() == null) {
					break;
				}
				baseDir = baseDir.getParentFile();
			}
		}
		// If no writable directory is found, the loop ends at the top ancestor, which is returned
		// anyway.
		return baseDir;
	}

	/**
	 * Searches depth-first in listFiles order, so the first match in a subdirectory wins over a
	 * matching file listed later in the same directory. A match whose canonical path cannot be
	 * resolved is skipped.
	 */
	private OptionalConfig search(File file) {
		OptionalConfig result = OptionalConfig.absent();

		if (file != null && file.isDirectory() && file.canRead()) {
			for (File testFile : file.listFiles()) {
				if (testFile.isDirectory()) {
					if (!result.isPresent()) {
						result = search(testFile);
					}
				} else {
					if (!result.isPresent() && propFilename.equalsIgnoreCase(testFile.getName())) {
						try {
							result = OptionalConfig.defaultValue(testFile.getCanonicalPath());
							break;
						} catch (IOException ignore) {
						}
					}
				}
			}
		}

		return result;
	}
}
