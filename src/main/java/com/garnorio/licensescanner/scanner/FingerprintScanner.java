package com.garnorio.licensescanner.scanner;

import com.garnorio.licensescanner.beans.pojo.FileRegionBean;
import com.garnorio.licensescanner.beans.pojo.MatchedVariantBean;
import com.garnorio.licensescanner.filefeeder.FileHelper;

import java.util.List;
import java.util.Map;

/**
 * Implementations turn a file into byte regions tied to matched VSLs.
 */
public interface FingerprintScanner {

	/**
	 * Analyze the file held by <code>fileHelper</code> for licenses it likely contains.<br/>
	 * 
	 * @param fileHelper
	 * @return List of {@link FileRegionBean}s, correlating file byte offsets to matched VSLs
	 */
	public List<FileRegionBean> scanFileForLicenses(FileHelper fileHelper);
	
	/**
	 * Shows the <code>matchedVariantsByRegion</code> (a map of regions to matches according to the VSL fingerprinting),
	 * ordered and filtered by match strength.<br/>
	 * 
	 * @param matchedVariantsByRegion
	 */
	public void showFilteredOrderedMatchStrengthResults(Map<FileRegionBean, List<MatchedVariantBean>> matchedVariantsByRegion) ;
	
	
}
