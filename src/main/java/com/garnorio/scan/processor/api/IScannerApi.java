package com.garnorio.scan.processor.api;

import com.garnorio.core.page.Page;
import com.garnorio.core.page.PageRequest;
import com.garnorio.core.security.registration.api.SecuredFeature;
import com.garnorio.core.validation.constraint.NoNullElement;
import com.google.common.base.Optional;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.springframework.security.access.annotation.Secured;

/**
 * Manages Scan Definitions.
 *
 *
 */
public interface IScannerApi {

    // Client API
    @SecuredFeature(features = { "ISCAN" })
    Scan create(
            @NotNull ScanContainer scan);

    /**
     * Reading a scan needs the scan read permission; deleteScan below carries no security
     * annotation here.
     */
    @Secured("PERMISSION_SCAN_READ")
    Optional<Scan> get(
            @NotNull UUID id);

    /**
     * Carries neither a feature nor a permission annotation, unlike the other operations.
     */
    void deleteScan(
            @NotNull UUID id);

    // Service API

    /**
     * @return all data
     */
    @Secured("PERMISSION_SCAN_READ")
    List<Scan> findAll();

    /**
     * @return all Scans with the matching Ids
     */
    @Secured("PERMISSION_SCAN_READ")
    Map<UUID, Scan> findByIds(
            @NotNull @NoNullElement Collection<UUID> ids);

    /**
     * @return a page of Scans for the given owner entity key token
     */
    @Secured("PERMISSION_SCAN_READ")
    Page<Scan> findByOwnerEntityKeyToken(
            @NotNull PageRequest pageRequest,
            @NotNull String ownerEntityKeyToken);
}
