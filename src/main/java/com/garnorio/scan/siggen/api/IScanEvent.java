package com.garnorio.scan.siggen.api;

/**
 * Marker interface for scan events.
 */
public interface IScanEvent {
}
