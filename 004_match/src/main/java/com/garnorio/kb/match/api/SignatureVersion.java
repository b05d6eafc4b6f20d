package com.garnorio.kb.match.api;

import com.garnorio.core.version.Version;

public enum SignatureVersion {

    V3(new Version(3, 0, 0)),
    V4(new Version(4, 0, 0)),
    V5(new Version(5, 0, 0));

    private Version version;

    private SignatureVersion(Version version) {
        this.version = version;
    }

    public Version get() {
        return this.version;
    }

    /**
     * V5 is the current version; moving to a newer one means changing this line.
     */
    public static Version getCurrentSignatureVersion() {
        return V5.get();
    }
}
