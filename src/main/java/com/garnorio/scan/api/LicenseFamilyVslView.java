/*
 * Holds a vsl, a filtered vsl and a license family name read from JSON. equals and hashCode both
 * use all three values through the getters and compare them null-safely. There are no setters, so
 * the values stay as constructed.
 */
package com.garnorio.scan.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class LicenseFamilyVslView {
    private String vsl;

    private String filteredVsl;

    private String licenseFamilyName;

    @JsonCreator
    public LicenseFamilyVslView(@JsonProperty("vsl") String vsl, @JsonProperty("filteredVsl") String filteredVsl, @JsonProperty("licenseFamilyName") String licenseFamilyName) {
        // Explicit call to Object's constructor; it does nothing beyond the implicit call.
        super();
        this.vsl = vsl;
        this.filteredVsl = filteredVsl;
        this.licenseFamilyName = licenseFamilyName;
    }

    public String getVsl() {
        return vsl;
    }

    public String getFilteredVsl() {
        return filteredVsl;
    }

    public String getLicenseFamilyName() {
        return licenseFamilyName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getVsl(), getFilteredVsl(), getLicenseFamilyName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Returns false for null; equal only when all three strings match, with two nulls counting
        // as a match.
        if (obj instanceof LicenseFamilyVslView) {
            LicenseFamilyVslView other = (LicenseFamilyVslView) obj;
            return Objects.equals(getVsl(), other.getVsl()) && Objects.equals(getFilteredVsl(), other.getFilteredVsl())
                    && Objects.equals(getLicenseFamilyName(), other.getLicenseFamilyName());
        }

        return false;
    }

}
