package com.garnorio.kb.match.api;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Holds request parameters from a Match Service request and provides
 * accessor methods to retrieve them.
 *
 *
 */
public class KbMatchRequestParameters {

	/**
	 * Key under which the match version is stored in the parameter map.
	 */
	private static final String MATCH_VERSION_PARAM = "MATCH_VERSION";

	/**
	 * Map of all parameter names and values.
	 */
	private final Map<String, Object> parameterMap = Maps.newHashMap();

	public KbMatchRequestParameters(final Integer matchVersion) {
		// A null version is not stored, so getMatchVersion returns null for it.
		if (matchVersion != null) {
			this.parameterMap.put(MATCH_VERSION_PARAM, matchVersion);
		}
	}

	public Integer getMatchVersion() {
		// The cast is valid only because the constructor is the sole writer of this key and stores
		// an Integer.
		return (Integer) this.parameterMap.get(MATCH_VERSION_PARAM);
	}

}
