package com.garnorio.scan.api;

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
     *
     * @param licenseId
     *            the identifier for the matched license
     * @param label
     *            the common name for the matched license
     * @param vsl
     *            the text for the matched license; this property is not for copyright matches.
     * @param matchLines
     *            the lines of text matched
     * @param matchType
     *            the type of match (e.g. {@link StringSearchMatchType#LICENSE_VSL} for matched text from an installed
     *            VSL or {@link StringSearchMatchType#COPYRIGHT} for matched copyright text.
     */

    @JsonCreator
    public StringSearchMatchView(@JsonProperty("licenseId") final UUID licenseId, @JsonProperty("label") final String label, @JsonProperty("vsl") final String vsl,
            @JsonProperty("matchLines") final MatchLines matchLines, @JsonProperty("matchType") final StringSearchMatchType matchType) {
        // Values are stored as given. licenseId and vsl may be null and are wrapped only when
        // read.
        this.licenseId = licenseId;
        this.label = label;
        this.vsl = vsl;
        this.matchLines = matchLines;
        this.matchType = matchType;
    }

    /**
     * A new Optional on each call. A missing license id gives Optional.empty().
     */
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

    /**
     * Hashes the Optional wrappers. Optional equality is by content, so this stays consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getLicenseId(), getLabel(), getVsl(), getMatchLines(), getMatchType());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof StringSearchMatchView) {
            final StringSearchMatchView other = (StringSearchMatchView) obj;
            return Objects.equals(this.getLicenseId(), other.getLicenseId()) && Objects.equals(this.getLabel(), other.getLabel()) && Objects.equals(this.getVsl(), other.getVsl())
                    && Objects.equals(this.getMatchLines(), other.getMatchLines()) && Objects.equals(this.getMatchType(), other.getMatchType());
        }
        return false;
    }

    /**
     * Unlike the other views, this does not omit nulls. A null label, match lines or match type
     * prints as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("licenseId", getLicenseId()).add("label", getLabel()).add("vsl", getVsl()).add("matchLines", getMatchLines())
                .add("matchType", getMatchType()).toString();
    }
}
