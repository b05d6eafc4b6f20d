/*
 * Names the package manager a platform uses, with UNKNOWN as the fallback.
 */
package com.garnorio.kb.match.api;

public enum PackageManagerType {
    UNKNOWN, DPKG, RPM, APK
}
