/*
 * Defines the permission name strings for creating, reading, deleting and updating scans, plus a
 * shorter scan stem value, as shared constants.
 */
package com.garnorio.scan.scanner.api.auth;

public interface Permissions {
    public static final String PERMISSION_SCAN_CREATE = "PERMISSION_SCAN_CREATE";
    public static final String PERMISSION_SCAN_READ = "PERMISSION_SCAN_READ";
    public static final String PERMISSION_SCAN_DELETE = "PERMISSION_SCAN_DELETE";
    public static final String PERMISSION_SCAN_UPDATE = "PERMISSION_SCAN_UPDATE";

    public static final String PERMISSION_STEM_SCAN = "SCAN";

}
