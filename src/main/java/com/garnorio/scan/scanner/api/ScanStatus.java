package com.garnorio.scan.scanner.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garnorio.scan.siggen.api.Status;

import java.util.UUID;

/**
 * A change of a scan's status: the scan's id, its new status and a message telling why.
 */
public class ScanStatus {

    private final UUID id;

    private final Status status;

    private final String statusMessage;

    @JsonCreator
    public ScanStatus(@JsonProperty("id") UUID id, @JsonProperty("status") Status status,
            @JsonProperty("statusMessage") String statusMessage) {
        this.id = id;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public UUID getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
