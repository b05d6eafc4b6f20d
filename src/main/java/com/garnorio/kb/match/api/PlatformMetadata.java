/*
 * Maps Linux distributions to a numeric forge type id, the identifier strings that name them, a
 * display name and a package manager type. Lookups turn a platform id string or a forge name into
 * a constant and fall back to UNKNOWN when nothing matches. getAllPlatformsForPackageManager
 * groups the constants that share a package manager.
 */
package com.garnorio.kb.match.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public enum PlatformMetadata {
    UNKNOWN(0, new String[] {}, "", PackageManagerType.UNKNOWN),
    FEDORA(33, new String[] { "fedora" }, "Fedora", PackageManagerType.RPM),
    DEBIAN(143, new String[] { "debian" }, "Debian", PackageManagerType.DPKG),
    REDHAT(148, new String[] { "rhel", "redhat" }, "Redhat", PackageManagerType.RPM),
    ALPINE(149, new String[] { "alpine" }, "Alpine", PackageManagerType.APK),
    CENTOS(153, new String[] { "centos" }, "CentOS", PackageManagerType.RPM),
    UBUNTU(154, new String[] { "ubuntu" }, "Ubuntu", PackageManagerType.DPKG);

    private final int forgeTypeId;
    private final String[] platformIds;
    private final String forgeName;
    private final PackageManagerType packageManagerType;

    /**
     * A composite id such as "centos/7" resolves to CENTOS through hasMatchingPlatformId; if it
     * names two distributions, findAny may return either. A null platformId throws
     * NullPointerException once a constant with ids is tested.
     */
    public static PlatformMetadata fromPlatformId(final String platformId) {
        Optional<PlatformMetadata> foundPlatform = Arrays.stream(PlatformMetadata.values())
                .filter(platform -> platform.hasMatchingPlatformId(platformId))
                .findAny();

        return foundPlatform.isPresent() ? foundPlatform.get() : PlatformMetadata.UNKNOWN;
    }

    /**
     * Exact, case-sensitive match on forgeName; a null argument matches nothing and yields
     * UNKNOWN.
     */
    public static PlatformMetadata fromForgeName(final String forgeName) {
        Optional<PlatformMetadata> foundPlatform = Arrays.stream(PlatformMetadata.values())
                                                        .filter(platform -> platform.getForgeName().equals(forgeName))
                                                        .findAny();

        return foundPlatform.isPresent() ? foundPlatform.get() : PlatformMetadata.UNKNOWN;
    }

    private PlatformMetadata(final int forgeTypeId, final String[] platformIds, final String forgeName, final PackageManagerType packageManagerType) {
        this.forgeTypeId = forgeTypeId;
        this.platformIds = platformIds;
        this.forgeName = forgeName;
        this.packageManagerType = packageManagerType;
    }

    public int getForgeTypeId() {
        return forgeTypeId;
    }

    public String[] getPlatformIds() {
        return platformIds;
    }

    public String getForgeName() {
        return forgeName;
    }

    public PackageManagerType getPackageManagerType() {
        return packageManagerType;
    }

    /**
     * UNKNOWN has no ids, so it never matches here.
     */
    public boolean hasMatchingPlatformId(String compositePlatformId) {
        return Arrays.stream(platformIds)
                     .anyMatch(platformId -> matches(platformId, compositePlatformId));
    }

    /**
     * Splits on "/" and compares each segment exactly and case-sensitively: "rhel/8" matches
     * REDHAT, "RHEL/8" matches nothing.
     */
    private boolean matches(String myPlatformId, String compositePlatformId) {
        return Arrays.stream(compositePlatformId.split("/"))
                     .anyMatch(platformId -> myPlatformId.equals(platformId));
    }

    /**
     * Kept out of JSON because it is derived; for DPKG it returns DEBIAN and UBUNTU in declaration
     * order, and for UNKNOWN only UNKNOWN itself.
     */
    @JsonIgnore
    public List<PlatformMetadata> getAllPlatformsForPackageManager() {
        return Arrays.stream(PlatformMetadata.values())
                     .filter(platform -> platform.getPackageManagerType().equals(packageManagerType))
                     .collect(Collectors.toList());
    }
}
