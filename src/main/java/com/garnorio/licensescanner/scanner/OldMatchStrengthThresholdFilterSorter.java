package com.garnorio.licensescanner.scanner;

import com.garnorio.licensescanner.beans.pojo.MatchedVariantBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Filter to remove false-positive matches to the internals of some really
 * long VSLs.<br/>
 * <br/>
 * Only matches whose match strength lies within [<code>suppressBelow</code>,
 * <code>suppressAbove</code>] are kept, grouped by license family.<br/>
 *
 */
public class OldMatchStrengthThresholdFilterSorter {

	/**
	 * Same inclusive bounds as MatchStrengthThresholdFilter; the upper default culls nothing.
	 */
	protected double suppressBelow = 50;
	protected double suppressAbove = Double.MAX_VALUE;

	/**
	 *
	 * @param suppressBelow Always significant -- cull lesser hits
	 * @param suppressAbove Problem when significant -- cull higher hits
	 */
	public OldMatchStrengthThresholdFilterSorter(double suppressBelow,
			double suppressAbove) {
		super();
		this.suppressBelow = suppressBelow;
		this.suppressAbove = suppressAbove;
	}

	/**
	 * Returns the results unfiltered.
	 *
	 * @param orderedMatchStrengthResults
	 * @return
	 */
	public List<MatchedVariantBean> nuke_filterMatchStrengthResults(
			List<MatchedVariantBean> orderedMatchStrengthResults) {
		return orderedMatchStrengthResults;
	}

	/**
	 * Atomic filtering of a List of matches using match strength threshold for
	 * the License Family
	 *
	 * @param orderedMatchStrengthResults
	 * @return Map of license family ID to its matches, or null
	 */
	public Map<Integer, List<MatchedVariantBean>> filterMatchStrengthResults(
			List<MatchedVariantBean> orderedMatchStrengthResults) {

			if (orderedMatchStrengthResults == null
					|| orderedMatchStrengthResults.size() == 0) {

				// Unlike MatchStrengthThresholdFilter, null or empty input gives null rather than
				// an empty collection, so callers must check for null.
				return null;

			} else {
				// HashMap gives no order among families, but within each family list the input
				// order is kept.
				Map<Integer, List<MatchedVariantBean>> filteredOrderedMatchStrengthResults = new HashMap<Integer, List<MatchedVariantBean>>();

				for (MatchedVariantBean matchedVariant : orderedMatchStrengthResults) {
					double matchedVariantMatchStrength = matchedVariant
							.getMatchStrength();
					if (matchedVariantMatchStrength >= suppressBelow
							&& matchedVariantMatchStrength <= suppressAbove) {
						Integer licenseFamilyID = new Integer(
								matchedVariant.getLicenseFamilyID());
						// Creates a family's list only on its first surviving match, so every key
						// maps to a non-empty list.
						if (!filteredOrderedMatchStrengthResults
								.containsKey(licenseFamilyID)) {
							filteredOrderedMatchStrengthResults.put(
									licenseFamilyID,
									new ArrayList<MatchedVariantBean>());
						}
						filteredOrderedMatchStrengthResults.get(licenseFamilyID)
								.add(matchedVariant);
					}
				}

				return filteredOrderedMatchStrengthResults;
			}
	}

}
