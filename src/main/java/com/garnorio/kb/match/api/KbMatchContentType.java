package com.garnorio.kb.match.api;

import java.util.Objects;

/**
 * Response types that can be specified when using the Match Service.
 *
 */
public enum KbMatchContentType {
	/**
	 * Only MATCH_V3_JSON supports JSON object streaming; TEXT_PLAIN does not.
	 */
	TEXT_PLAIN("text/plain", false), MATCH_V3_JSON("application/vnd.garnorio.kb.match-3+json", true);

	/**
	 * The name of the media type this object represents.
	 */
	private final String mediaType;

	/**
	 * Whether this type is a JSON-based, object streaming-compatible type.
	 */
	private final boolean json;

	private KbMatchContentType(final String mediaType, final boolean json) {
		// A media type is mandatory; a null value fails at enum initialization.
		this.mediaType = Objects.requireNonNull(mediaType);
		this.json = json;
	}

	/**
	 * @return the media type name
	 */
	public String getMediaType() {
		return this.mediaType;
	}

	/**
	 * @return whether this type is a JSON-based, object streaming-compatible
	 *         type.
	 */
	public boolean isJson() {
		return this.json;
	}

}
