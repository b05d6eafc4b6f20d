/*
 * Maps each constant to a Version with its own major number and zero minor and micro, such as
 * 3.0.0.
 */
package com.telnovia.blackduck.common.api;

public enum SignatureVersion {
    V3(new Version(3, 0, 0)),
    V4(new Version(4, 0, 0)),
    V5(new Version(5, 0, 0)),
    V6(new Version(6, 0, 0)),
    V7(new Version(7, 0, 0));

    private Version version;

    private SignatureVersion(Version version) {
        this.version = version;
    }

    public Version get() {
        return version;
    }

    /**
     * Returns V7's version, 7.0.0.
     */
    public static Version getCurrentSignatureVersion() {
        return V7.get();
    }
}
