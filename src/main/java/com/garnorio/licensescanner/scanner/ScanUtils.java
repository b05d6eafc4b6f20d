package com.garnorio.licensescanner.scanner;

import com.garnorio.licensescanner.beans.pojo.FingerprintBean;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.fingerprinter.LicenseFilter;
import com.garnorio.licensescanner.fingerprinter.LicenseFingerprinter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanUtils {

	private static Logger log = LoggerFactory.getLogger(ScanUtils.class);

	
	
	/**
	 * Fingerprints the <code>fileHelper</code> returning a List of {@link FingerprintBean}s which are used to create matches later.<br/>
	 * 
	 * @param fileHelper
	 * @param vslScanners listeners that are reset and registered on the filter
	 * @return List of {@link FingerprintBean}s which are used to create matches later.
	 * @throws NullPointerException if <code>fileHelper</code> or its content is null
	 */
	public static List<FingerprintBean> scanFileIntoFingerprintBeans(FileHelper fileHelper, List<CharacterListener> vslScanners) {

		if (fileHelper == null) {
			throw new NullPointerException("fileHelper was null and should not have been");
		}

		// The content is checked before building the reader because ByteArrayInputStream cannot be
		// built over null bytes.
		if (fileHelper.getContent() == null) {
			throw new NullPointerException("fileHelper.getContent was null and should not have been");
		}

		LicenseFingerprinter fingerprinter = null;
		try {

			// No charset is given, so bytes are decoded with the platform default charset.
			Reader srdr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileHelper.getContent())));

			LicenseFilter filter = new LicenseFilter(srdr);

			// Each listener is reset before registering, so results from a previous file cannot
			// leak into this scan. The listeners are reused across files and are not thread-safe.
			for (CharacterListener cl : vslScanners) {
				cl.reset();
				filter.registerCharacterListener(cl);
			}

			// The fingerprinter is built after all listeners are registered so they see every
			// character it reads.
			fingerprinter = new LicenseFingerprinter(filter, 32);

		} catch (IOException e) {
			log.error("This is not good ", e);
			// The IOException is wrapped unchecked, so callers see a RuntimeException with the
			// cause attached.
			throw new RuntimeException("IOException while trying to fingerprint file contents", e);
		}

		List<FingerprintBean> scannedFPBeans = fingerprinter.getFingerprintBeans();

		return scannedFPBeans;
	
	}
	
	
	
}
