/*
 * Value object read from JSON describing a license: vsl and filtered vsl strings, the license
 * name, its family name, and a license reference string. Besides plain getters, it derives a
 * license UUID by matching the trailing path of that reference. Equality and hashing use the five
 * stored strings; the derived id adds nothing because it comes from license.
 */
package com.garnorio.scan.tool.api;

import com.garnorio.scan.tool.api.util.UriPathMatcher;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class LicenseVslView {
    /**
     * Path template whose last segment getLicenseId captures under the name licenseId.
     */
    private static final String LICENSE = "/licenses/{licenseId}";

    private String vsl;
    private String filteredVsl;
    private String licenseName;
    private String license;
    private String licenseFamilyName;

    @JsonCreator
    public LicenseVslView(@JsonProperty("vsl") String vsl, @JsonProperty("filteredVsl") String filteredVsl,
            @JsonProperty("licenseName") String licenseName, @JsonProperty("license") String license,
            @JsonProperty("licenseFamilyName") String licenseFamilyName) {
        this.vsl = vsl;
        this.filteredVsl = filteredVsl;
        this.licenseName = licenseName;
        this.license = license;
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

    public String getLicense() {
        return license;
    }

    /**
     * Matches the end of the license reference against the template and reads the licenseId
     * segment as a UUID; for example, a value ending in /licenses/ followed by a UUID yields that
     * UUID. If no UUID is found, the Optional is empty and null is returned. Marked ignored so the
     * derived value is not written to JSON.
     */
    @JsonIgnore
    public UUID getLicenseId() {
        return UriPathMatcher.endsWith(LICENSE)
                .match(getLicense())
                .getUUID("licenseId")
                .orElse(null);
    }

    public String getLicenseFamilyName() {
        return licenseFamilyName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getVsl(), getFilteredVsl(), getLicenseName(), getLicense(), getLicenseFamilyName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof LicenseVslView) {
            LicenseVslView other = (LicenseVslView) obj;
            return Objects.equals(getVsl(), other.getVsl())
                    && Objects.equals(getFilteredVsl(), other.getFilteredVsl())
                    && Objects.equals(getLicenseName(), other.getLicenseName())
                    && Objects.equals(getLicense(), other.getLicense())
                    && Objects.equals(getLicenseFamilyName(), other.getLicenseFamilyName());
        }
        return false;
    }

}
