package com.garnorio.rxfiles.archivers.rpm;

import java.io.IOException;

/**
 * Thrown when an rpm file is malformed.
 */
class RpmException extends IOException {

    RpmException(String format, Object... args) {
        super(String.format(format, args));
    }
}
