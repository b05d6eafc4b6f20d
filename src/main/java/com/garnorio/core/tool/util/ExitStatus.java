/*
 * Names the process exit codes a tool can end with and maps failures to them. forThrowable looks
 * at the exception type and, for runtime exceptions, first at the cause. forHttpStatus maps HTTP
 * error codes, and forExceptionString maps an exception class given by name. USAGE through
 * CONFIGURATION use the conventional 64 to 78 codes of Unix command line tools.
 */
package com.garnorio.core.tool.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;

import javax.naming.NamingSecurityException;

import org.apache.commons.cli.ParseException;

public enum ExitStatus {

    SUCCESS(0),
    FAILURE(1),
    USAGE(64),
    NO_INPUT(66),
    NO_USER(67),
    NO_HOST(68),
    UNAVAILABLE(69),
    SOFTWARE(70),
    OS_ERROR(71),
    CANNOT_CREATE(73),
    IO_ERROR(74),
    TEMPORARY_FAILURE(75),
    NO_PERMISSION(77),
    CONFIGURATION(78),
    NO_REGISTRATION(79);

    private ExitStatus(int status) {
        this.status = status;
    }

    public int status() {
        return status;
    }

    public int isSuccess() {
        return this == SUCCESS ? status() : FAILURE.status();
    }

    /**
     * Order matters here. A RuntimeException is judged by its cause before its own type.
     * OutOfMemoryError gives OS_ERROR, and any other Error or checked exception gives FAILURE.
     */
    public static ExitStatus forThrowable(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return forRuntimeException((RuntimeException) throwable);
        } else if (throwable instanceof IOException) {
            return forIOException((IOException) throwable);
        } else if (throwable instanceof ParseException
                || throwable instanceof UsageException) {
            return USAGE;
        } else if (throwable instanceof OutOfMemoryError) {
            return OS_ERROR;
        } else {
            return FAILURE;
        }
    }

    /**
     * Maps the HTTP status code of a failed request to an exit status.
     */
    public static ExitStatus forHttpStatus(int httpStatus) {
        // For example, 429 gives TEMPORARY_FAILURE, 418 gives USAGE, 502 gives UNAVAILABLE, and a
        // non-error code such as 302 gives FAILURE.
        switch (httpStatus) {
            case 401:
            case 403:
                return NO_PERMISSION;
            case 402:
                return NO_REGISTRATION;
            case 404:
            case 410:
                return NO_INPUT;
            case 408:
            case 429:
            case 503:
            case 504:
                return TEMPORARY_FAILURE;
            default:
                if (httpStatus >= 400 && httpStatus < 500) {
                    return USAGE;
                }
                return httpStatus >= 500 ? UNAVAILABLE : FAILURE;
        }
    }

    /**
     * Expects a fully qualified class name. A null name or an unloadable class gives FAILURE.
     * Unlike forThrowable, no causes are looked at, and UsageException or Error names also give
     * FAILURE.
     */
    public static ExitStatus forExceptionString(String exception) {
        try {
            if (null != exception) {
                Class<?> cls = Class.forName(exception);
                if (RuntimeException.class.isAssignableFrom(cls)) {
                    return handleRuntimeException(cls);
                } else if (IOException.class.isAssignableFrom(cls)) {
                    return handeIeException(cls);
                } else if (ParseException.class.isAssignableFrom(cls)) {
                    return USAGE;
                }
            }
        } catch (Exception e) {
            return FAILURE;
        }
        return FAILURE;
    }

    private static ExitStatus handleRuntimeException(Class<?> cls) {
        // Any SecurityException subclass gives NO_PERMISSION. Every other runtime exception gives
        // SOFTWARE.
        if (SecurityException.class.isAssignableFrom(cls)) {
            return NO_PERMISSION;
        } else {
            return SOFTWARE;
        }
    }

    private static ExitStatus handeIeException(Class<?> cls) {
        if (FileNotFoundException.class.isAssignableFrom(cls)
                || NoSuchFileException.class.isAssignableFrom(cls)) {
            return NO_INPUT;
        } else if (UnknownHostException.class.isAssignableFrom(cls)) {
            return NO_HOST;
        } else {
            return IO_ERROR;
        }
    }

    private static ExitStatus forRuntimeException(RuntimeException exception) {
        // Causes are checked first, so a RuntimeException wrapping UnknownHostException gives
        // NO_HOST, not SOFTWARE.
        if (exception.getCause() instanceof SecurityException
                || exception.getCause() instanceof NamingSecurityException) {
            return NO_PERMISSION;
        } else if (exception.getCause() instanceof UnknownHostException) {
            return NO_HOST;
        } else if (exception instanceof SecurityException) {
            return NO_PERMISSION;
        } else {
            return SOFTWARE;
        }
    }

    private static ExitStatus forIOException(IOException exception) {
        if (exception instanceof FileNotFoundException
                || exception instanceof NoSuchFileException) {
            return NO_INPUT;
        } else if (exception instanceof UnknownHostException) {
            return NO_HOST;
        } else {
            return IO_ERROR;
        }
    }

    @Override
    public String toString() {
        // Returns the numeric code, e.g. "64" for USAGE, so callers that need the constant name
        // must use name().
        return String.valueOf(status);
    }

    private final int status;
}
