package com.garnorio.scan.siggen.impl;

import com.garnorio.core.auth.IUserContext;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.scanner.api.OwnerEntityKeyToken;
import com.garnorio.scan.scanner.api.Scan;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.siggen.entity.EScan;
import com.google.common.base.Preconditions;

import java.util.UUID;

import org.joda.time.DateTime;

public class ScanBuilder {

    private final EScan eScan;
    private final IUserContext userContext;

    public ScanBuilder(Scan scan) {
        this(scan, null);
    }

    /**
     * userContext may be null, and then no creating user is set.
     */
    public ScanBuilder(Scan scan, IUserContext userContext) {
        this.userContext = userContext;
        eScan = new EScan(scan.getId());
        setCreatedByUserId();
        eScan.setHostName(scan.getHostName());
        // A null time to scan is stored as 0 ms.
        eScan.setTimeToScanMs(scan.getTimeToScan() == null ? 0L : scan.getTimeToScan().longValue());
        eScan.setTimeLastModified(toTime(scan.getLastModifiedOn()));
        eScan.setScanTime(toTime(scan.getCreatedOn()));
        eScan.setBaseDir(scan.getBaseDir());
        // Source type and id are copied only when the token is valid; otherwise they stay unset.
        OwnerEntityKeyToken token = new OwnerEntityKeyToken(scan.getOwnerEntityKeyToken());
        if (token.valid()) {
            eScan.setScanSourceType(token.getType());
            eScan.setScanSourceId(token.getId());
        }
        // A null version leaves the scanner version unset
        Version scannerVersion = scan.getScannerVersion();
        if (scannerVersion != null) {
            eScan.setScannerVersion(scannerVersion.toString());
        }
        // Signature version is required; a null value throws IllegalArgumentException after all
        // the earlier fields are set.
        Preconditions.checkArgument(scan.getSignatureVersion() != null,
                "A scan requires signatureVersion to be non-null");
        eScan.setSignatureVersion(scan.getSignatureVersion().toString());
    }

    public ScanBuilder(ScanContainer scanContainer) {
        this(scanContainer, null);
    }

    /**
     * Same as the Scan constructor, but a container has no last-modified time.
     */
    public ScanBuilder(ScanContainer scanContainer, IUserContext userContext) {
        this.userContext = userContext;
        eScan = new EScan(scanContainer.getScanId());
        setCreatedByUserId();
        eScan.setHostName(scanContainer.getHostName());
        eScan.setTimeToScanMs(scanContainer.getTimeToScan() == null ? 0L : scanContainer.getTimeToScan().longValue());

        // toTime(null) is 0, so the last-modified time is always stored as 0 epoch ms here.
        eScan.setTimeLastModified(toTime(null));

        eScan.setScanTime(toTime(scanContainer.getCreatedOn()));
        eScan.setBaseDir(scanContainer.getBaseDir());
        OwnerEntityKeyToken token = new OwnerEntityKeyToken(scanContainer.getOwnerEntityKeyToken());
        if (token.valid()) {
            eScan.setScanSourceType(token.getType());
            eScan.setScanSourceId(token.getId());
        }
        // A null version leaves the scanner version unset
        Version scannerVersion = scanContainer.getScannerVersion();
        if (scannerVersion != null) {
            eScan.setScannerVersion(scannerVersion.toString());
        }
        Preconditions.checkArgument(
                scanContainer.getSignatureVersion() != null,
                "A scanContainer requires signatureVersion to be specified (encoutered null).");
        eScan.setSignatureVersion(scanContainer.getSignatureVersion().toString());
    }

    /**
     * Returns the same EScan instance on every call, not a copy.
     */
    public EScan build() {
        return eScan;
    }

    /**
     * Given a datetime, return its epoch value in milliseconds.
     *
     * @param dt
     *            a TZ-aware DateTime
     * @return the epoch value in milliseconds, or 0 if dt is null
     */
    private static long toTime(DateTime dt) {
        if (dt == null) {
            return 0L;
        }
        // The value is epoch milliseconds, so the time zone does not matter; the same instant
        // gives the same number in any zone.
        return dt.toDate().getTime();
    }

    /**
     * User context may be null if the entity is created before a user id is needed or when entity is created by a system
     * process that is unrelated to a user.
     */
    private void setCreatedByUserId() {
        if (userContext != null) {
            UUID userId = userContext.getCurrentUserId();
            eScan.setCreatedByUserId(userId);
        }
    }

}
