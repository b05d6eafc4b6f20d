package com.garnorio.core.tool.util;

/**
 * Thrown by a tool when a command line usage error is detected that cannot be easily checked during command line option
 * parsing. Usage errors are handled by returning an exit status of
 * {@link com.garnorio.core.tool.util.ExitStatus#USAGE}.
 */
public class UsageException extends Exception {

    public UsageException(String message) {
        super(message);
    }
}
