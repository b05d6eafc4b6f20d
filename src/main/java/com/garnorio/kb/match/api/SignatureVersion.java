package com.garnorio.kb.match.api;

import com.telnovia.blackduck.common.api.Version;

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
        return this.version;
    }

    /**
     * V7 is the current version, the one the scan client sends; moving to a newer one means changing this line.
     */
    public static Version getCurrentSignatureVersion() {
        return V7.get();
    }
}
