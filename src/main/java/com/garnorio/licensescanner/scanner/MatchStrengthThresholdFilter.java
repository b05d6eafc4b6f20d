package com.garnorio.licensescanner.scanner;

import com.garnorio.licensescanner.beans.pojo.MatchedVariantBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A Filter to remove matches to the internals of some reaaally long VSLs.<br/>
 * <br/>
 * Only matches whose match strength lies within [<code>suppressBelow</code>, <code>suppressAbove</code>] are kept.<br/>
 *
 */
public class MatchStrengthThresholdFilter {

	/**
	 * Both bounds are inclusive; with the upper default at Double.MAX_VALUE, only the lower bound
	 * culls anything.
	 */
	protected double suppressBelow = 50;
	protected double suppressAbove = Double.MAX_VALUE;

	/**
	 *
	 * @param suppressBelow Always significant -- cull lesser hits
	 * @param suppressAbove Problem when significant -- cull higher hits
	 */
	public MatchStrengthThresholdFilter(double suppressBelow,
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
		// The same list instance is returned, so callers share it with whoever passed it in.
		return orderedMatchStrengthResults;
	}

	/**
	 * Keeps only the matches whose match strength lies within the threshold,
	 * for example [15.0,99.9]. A null or empty list is returned as is.
	 *
	 * @param orderedMatchStrengthResults
	 * @return
	 */
	public List<MatchedVariantBean> filterMatchStrengthResults(
			List<MatchedVariantBean> orderedMatchStrengthResults) {

			if (orderedMatchStrengthResults == null
					|| orderedMatchStrengthResults.size() == 0) {

				// The input itself is returned here, not a new list, so an empty result may be the
				// caller's own list.
				return orderedMatchStrengthResults;

			} else {

				List<MatchedVariantBean> filteredOrderedMatchStrengthResults = new ArrayList<MatchedVariantBean>();

				for (MatchedVariantBean matchedVariant : orderedMatchStrengthResults) {
					double matchedVariantMatchStrength = matchedVariant
							.getMatchStrength();
					// Inclusive range: with bounds 15.0 and 99.9, strengths 15.0 and 99.9 are kept
					// and 14.99 is dropped. Input order is preserved.
					if (matchedVariantMatchStrength >= suppressBelow
							&& matchedVariantMatchStrength <= suppressAbove) {
						filteredOrderedMatchStrengthResults.add(matchedVariant);
					}
				}

				return filteredOrderedMatchStrengthResults;
			}
	}

}
