/*
 * Holds one immutable string-search match, built by Jackson through the annotated constructor.
 * licenseId and vsl are stored as nullable fields but returned as new Optionals on each call.
 * equals, hashCode and toString all go through the getters, so two absent values compare equal as
 * empty Optionals. toString prints Optional.empty for them, while a null label prints as null.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class StringSearchMatchView {
	private final UUID licenseId;
	private final String label;
	private final String vsl;
	private final MatchLines matchLines;
	private final StringSearchMatchType matchType;

	/**
	 * Jackson binds arguments by these names and passes null for missing keys. The Optional
	 * getters absorb that for licenseId and vsl, while label, matchLines and matchType are
	 * returned as stored.
	 */
	@JsonCreator
	public StringSearchMatchView(@JsonProperty("licenseId") UUID licenseId, @JsonProperty("label") String label, @JsonProperty("vsl") String vsl,
			@JsonProperty("matchLines") MatchLines matchLines, @JsonProperty("matchType") StringSearchMatchType matchType) {
		this.licenseId = licenseId;
		this.label = label;
		this.vsl = vsl;
		this.matchLines = matchLines;
		this.matchType = matchType;
	}

	public Optional<UUID> getLicenseId() {
		return Optional.ofNullable(licenseId);
	}

	public String getLabel() {
		return label;
	}

	public Optional<String> getVsl() {
		return Optional.ofNullable(vsl);
	}

	public MatchLines getMatchLines() {
		return matchLines;
	}

	public StringSearchMatchType getMatchType() {
		return matchType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getLicenseId(), getLabel(), getVsl(), getMatchLines(), getMatchType());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof StringSearchMatchView) {
			StringSearchMatchView view = (StringSearchMatchView) obj;
			return Objects.equals(getLicenseId(), view.getLicenseId()) &&
					Objects.equals(getLabel(), view.getLabel()) &&
					Objects.equals(getVsl(), view.getVsl()) &&
					Objects.equals(getMatchLines(), view.getMatchLines()) &&
					Objects.equals(getMatchType(), view.getMatchType());
		}
		return false;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("licenseId", getLicenseId())
				.add("label", getLabel())
				.add("vsl", getVsl())
				.add("matchLines", getMatchLines())
				.add("matchType", getMatchType())
				.toString();
	}

}
