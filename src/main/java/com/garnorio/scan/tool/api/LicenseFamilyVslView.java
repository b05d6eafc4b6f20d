/*
 * Value object read from JSON that holds a license family name with its vsl and filtered vsl
 * strings, compared by all three. Only the creator sets the fields and there are no setters, so
 * instances do not change after construction. toString is inherited from Object.
 */
package com.garnorio.scan.tool.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class LicenseFamilyVslView {

    private String vsl;
    private String filteredVsl;
    private String licenseFamilyName;

    @JsonCreator
    public LicenseFamilyVslView(@JsonProperty("vsl") String vsl, @JsonProperty("filteredVsl") String filteredVsl,
            @JsonProperty("licenseFamilyName") String licenseFamilyName) {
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
        if (this == obj)
            return true;
        // instanceof lets subclass instances match, and any of the three values may be null and
        // still compare through Objects.equals.
        if (obj instanceof LicenseFamilyVslView) {
            LicenseFamilyVslView other = (LicenseFamilyVslView) obj;
            return Objects.equals(getVsl(), other.getVsl())
                    && Objects.equals(getFilteredVsl(), other.getFilteredVsl())
                    && Objects.equals(getLicenseFamilyName(), other.getLicenseFamilyName());
        }
        return false;
    }

}
