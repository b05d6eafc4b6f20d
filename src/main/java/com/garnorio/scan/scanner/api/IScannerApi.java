package com.garnorio.scan.scanner.api;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.security.registration.api.SecuredFeature;
import com.garnorio.core.validation.constraint.NoNullElement;
import com.telnovia.blackduck.common.api.Version;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.springframework.security.access.annotation.Secured;

/**
 * Scan operations; writes need the ISCAN feature and reads need the PERMISSION_SCAN_READ
 * authority.
 */
public interface IScannerApi {


    /**
     * Takes the same container as create and is guarded by the same feature; what differs between
     * them is decided by the implementation.
     */
    @SecuredFeature(features = "ISCAN")
    public Scan createScan(ScanContainer scanContainer);

    /**
     * Create a {@link Scan} entry.
     *
     * @param scan
     *            The entry.
     */
    @SecuredFeature(features = "ISCAN")
    public Scan create(@NotNull ScanContainer scan);

    /**
     * Absent rather than null when no scan has the given identifier.
     */
    @Secured("PERMISSION_SCAN_READ")
    public Optional<Scan> get(@NotNull UUID uuid);

    /**
     * Delete a {@link Scan} with the given identifier.
     *
     * @param scanId
     *            The identifier.
     */
    public void deleteScan(@NotNull UUID scanId);

    /**
     * Returns every scan in one list, with no paging.
     */
    @Secured("PERMISSION_SCAN_READ")
    public List<Scan> findAll();

    /**
     * Finds Scan for the specified collection of id(s).
     *
     * @param ids
     *            - Collection of ids to look for.
     * @return Map<{@link UUID},{@link Scan}> - Map of UUIDs and Scans.
     */
    @Secured("PERMISSION_SCAN_READ")
    public Map<UUID, Scan> findByIds(@NotNull @NoNullElement Collection<UUID> ids);

    /**
     * The token is the "type#id" form that OwnerEntityKeyToken builds and parses.
     */
    @Secured("PERMISSION_SCAN_READ")
    public Page<Scan> findByOwnerEntityKeyToken(@NotNull PageRequest pageRequest, @NotNull String ownerEntityKeyToken);

    /**
     * Returns the latest signature version. Clients use this along with
     * {@link Scan#getSignatureVersion()} to determine whether the signature data on a Scan is up to date.
     */
    @Secured("PERMISSION_SCAN_READ")
    public Version getSignatureVersion();

    /**
     * Update the Scanner and Signature version for the {@link Scan}
     *
     * @param scan
     *            The object to update.
     * @return The updated object.
     */
    @SecuredFeature(features = "ISCAN")
    public Scan update(ScanContainer scan);

    /**
     * Update the Scan Status details for the {@link ScanStatus}.
     *
     * @param scanStatus
     *            The object to update.
     * @return The updated object.
     */
    @SecuredFeature(features = "ISCAN")
    public Scan updateScanStatus(ScanStatus scanStatus);

}
