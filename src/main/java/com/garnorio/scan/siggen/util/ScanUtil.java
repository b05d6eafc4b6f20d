/*
 * Validates an incoming scan container before it is used. The container needs a scanner version no
 * older than 1.15.0, a non-blank host name, a well-formed owner key token when one is given, and
 * at least one scan node. The first rule broken throws a validation exception built from
 * ScanMessages. A static helper also splits a comma-separated system property into an array.
 */
package com.garnorio.scan.siggen.util;

import com.garnorio.core.validation.impl.ValidationExceptionHandler;
import com.telnovia.blackduck.common.api.Version;
import com.garnorio.scan.scanner.api.OwnerEntityKeyToken;
import com.garnorio.scan.scanner.api.ScanContainer;
import com.garnorio.scan.siggen.i18n.ScanMessages;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanUtil {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ValidationExceptionHandler validation;

    private final Version cliVersionMinimum = new Version(1, 15, 0);

    public ScanUtil(ValidationExceptionHandler validation) {
        this.validation = validation;
    }

    public void validateScanContainer(ScanContainer scanContainer) {
        Version scanContainerVersion = scanContainer.getScannerVersion();
        if (scanContainerVersion == null) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_VERSION_REQUIRED);
        }
        // A compareTo result above zero means the minimum is newer, so a client at 1.14.2 fails
        // here while 1.15.0 itself passes.
        if (cliVersionMinimum.compareTo(scanContainerVersion) > 0) {
            logger.error("Scan client version '{}' is incompatible with HUB version '{}'. Please upgrade client.", scanContainerVersion, cliVersionMinimum);
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_INCOMPATIBLE_VERSION, scanContainerVersion, cliVersionMinimum);
        }
        validateScanContainerProperties(scanContainer);

        if (CollectionUtils.isEmpty(scanContainer.getScanNodeList())) {
            throw validation.createValidationException(ScanMessages.SCAN_CONTAINER_MISSING_SCAN_NODE);
        }
    }

    public void validateScanContainerProperties(ScanContainer scanContainer) {
        if (StringUtils.isBlank(scanContainer.getHostName())) {
            throw validation.createValidationException(ScanMessages.MISSING_PROPERTY, "HostName");
        }
        // The owner key token is optional; it is parsed and checked only when it is not blank.
        if (!StringUtils.isBlank(scanContainer.getOwnerEntityKeyToken())) {
            final OwnerEntityKeyToken token = new OwnerEntityKeyToken(scanContainer.getOwnerEntityKeyToken());
            if (!token.valid()) {
                throw validation.createValidationException(ScanMessages.SCAN_OWNER_KEY_INVALID, token.getToken());
            }
        }
    }

    public static String[] getPropertyAsArray(String propertyName) {
        // The empty default makes an unset or empty property yield an empty array, while "a,b"
        // gives two items and spaces are not trimmed.
        String propertyValue = System.getProperty(propertyName, "");
        if (StringUtils.isNotEmpty(propertyValue)) {
            return propertyValue.split(",");
        }
        return new String[0];
    }
}
