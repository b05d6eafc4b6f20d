/*
 * Maps failures of a command-line run to process exit codes, either from a caught exception or
 * from an exception class name given as a string. Both paths first sort by broad type (runtime,
 * I/O or option parse), then by specific subtypes, and fall back to FAILURE for anything
 * unmatched. The object path also inspects the exception's cause, so wrapped security or
 * host-lookup failures get their own codes, while the string path can only test the named class
 * itself.
 */
package com.garnorio.scan.cli.tool;

import com.garnorio.core.rest.exception.RestException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;

import javax.naming.NamingSecurityException;

import org.apache.commons.cli.ParseException;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.ResourceAccessException;

public enum ExitStatus {

    SUCCESS(0),
    FAILURE(1),

    USAGE(64),
    NO_INPUT(66),
    NO_USER(67),
    NO_HOST(68),
    SOFTWARE(70),
    IO_ERROR(74),
    FILE_NOT_FOUND(75),
    NO_PERMISSION(77),
    NO_REGISTRATION(79);

    private final int status;

    ExitStatus(int status) {
        this.status = status;
    }

    public int status() {
        return status;
    }

    /**
     * Collapses every status to one of two codes: SUCCESS gives 0, and every other constant gives
     * FAILURE's 1.
     */
    public int isSuccess() {
        return this == SUCCESS ? status() : FAILURE.status();
    }

    public static ExitStatus forException(Exception exception) {
        if (exception instanceof RuntimeException) {
            return forRuntimeException((RuntimeException)exception);
        } else if (exception instanceof IOException) {
            return forIOException((IOException)exception);
        } else if (exception instanceof ParseException) {
            return USAGE;
        }
        return FAILURE;
    }

    /**
     * Takes a fully qualified class name; a null name, a name Class.forName cannot load, or any
     * exception during the lookup all yield FAILURE.
     */
    public static ExitStatus forExceptionString(String exception) {
        try {
            if (exception != null) {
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
        if (SecurityException.class.isAssignableFrom(cls)) {
            return NO_PERMISSION;
        }
        return SOFTWARE;
    }

    private static ExitStatus handeIeException(Class<?> cls) {
        if (FileNotFoundException.class.isAssignableFrom(cls)) {
            return NO_INPUT;
        } else if (UnknownHostException.class.isAssignableFrom(cls)) {
            return NO_HOST;
        } else if (NoSuchFileException.class.isAssignableFrom(cls)) {
            return FILE_NOT_FOUND;
        }
        return IO_ERROR;
    }

    private static ExitStatus forRuntimeException(RuntimeException exception) {
        // Checks run in order, so a RestException whose cause is a SecurityException gives
        // NO_PERMISSION rather than NO_REGISTRATION, and one with an UnknownHostException cause
        // gives NO_HOST.
        if (exception instanceof SecurityException || exception.getCause() instanceof NamingSecurityException
                || exception.getCause() instanceof SecurityException) {
            return NO_PERMISSION;
        } else if (exception.getCause() instanceof UnknownHostException
                || exception.getCause() instanceof ResourceAccessException) {
            return NO_HOST;
        } else if (exception instanceof RestException
                && HttpStatus.PAYMENT_REQUIRED.equals(((RestException)exception).getHttpStatus())) {
            return NO_REGISTRATION;
        }
        return SOFTWARE;
    }

    private static ExitStatus forIOException(IOException exception) {
        if (exception instanceof FileNotFoundException) {
            return NO_INPUT;
        } else if (exception instanceof UnknownHostException) {
            return NO_HOST;
        } else if (exception instanceof NoSuchFileException) {
            return FILE_NOT_FOUND;
        }
        return IO_ERROR;
    }

}
