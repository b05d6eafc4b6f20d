/*
 * String constants for scan permissions: create, read, delete and update, each equal to its own
 * constant name, plus the stem value "SCAN".
 */
package com.garnorio.scan.processor.api.auth;

public interface Permissions {
    public static final String PERMISSION_SCAN_CREATE = "PERMISSION_SCAN_CREATE";
    public static final String PERMISSION_SCAN_READ = "PERMISSION_SCAN_READ";
    public static final String PERMISSION_SCAN_DELETE = "PERMISSION_SCAN_DELETE";
    public static final String PERMISSION_SCAN_UPDATE = "PERMISSION_SCAN_UPDATE";
    public static final String PERMISSION_STEM_SCAN = "SCAN";
}
