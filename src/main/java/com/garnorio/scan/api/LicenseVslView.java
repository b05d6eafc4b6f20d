/*
 * Holds a vsl, a filtered vsl, a license name, a license UUID and a family name read from JSON.
 * equals and hashCode both use all five values null-safely. Two views with the same license name
 * but different licenseId values are therefore unequal. There are no setters, so instances keep
 * the values they were built with.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class LicenseVslView {

    private String vsl;

    private String filteredVsl;

    private String licenseName;

    private UUID licenseId;

    private String licenseFamilyName;

    @JsonCreator
    public LicenseVslView(@JsonProperty("vsl") String vsl, @JsonProperty("filteredVsl") String filteredVsl,
            @JsonProperty("licenseName") String licenseName, @JsonProperty("licenseId") UUID licenseId,
            @JsonProperty("licenseFamilyName") String licenseFamilyName) {
        super();
        this.vsl = vsl;
        this.filteredVsl = filteredVsl;
        this.licenseName = licenseName;
        this.licenseId = licenseId;
        this.licenseFamilyName = licenseFamilyName;
    }

    public String getVsl() {
        return vsl;
    }

    public String getFilteredVsl() {
        return filteredVsl;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public UUID getLicenseId() {
        return licenseId;
    }

    public String getLicenseFamilyName() {
        return licenseFamilyName;
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal views get equal hash codes.
        return Objects.hash(getVsl(), getFilteredVsl(), getLicenseName(), getLicenseId(), getLicenseFamilyName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof LicenseVslView) {
            LicenseVslView other = (LicenseVslView) obj;
            // The UUID is compared by value through UUID.equals, so two separately parsed copies
            // of the same id match.
            return Objects.equals(getVsl(), other.getVsl()) && Objects.equals(getFilteredVsl(), other.getFilteredVsl()) && Objects.equals(getLicenseName(), other.getLicenseName())
                    && Objects.equals(getLicenseId(), other.getLicenseId()) && Objects.equals(getLicenseFamilyName(), other.getLicenseFamilyName());
        }

        return false;
    }
}
