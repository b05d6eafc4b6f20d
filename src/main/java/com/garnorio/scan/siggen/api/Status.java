package com.garnorio.scan.siggen.api;

/**
 * Status of a scan, as stored with it and sent in a status change. The first five constants were
 * EScan's own status; the others are the steps of a scan that is created first and given its nodes
 * later, with their errors. Stored by ordinal, so new constants go at the end.
 */
public enum Status {
    UNSTARTED, RUNNING, COMPLETE, CANCELLED, ERROR,
    SCANNING, PERSISTING, REQUESTED_MATCH_JOB, MATCHING,
    ERROR_SCANNING, ERROR_PERSISTING, ERROR_MATCHING;
}
