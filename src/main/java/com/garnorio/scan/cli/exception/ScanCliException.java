/*
 * Carries a CLI failure with an English message, a resource-bundle key for localized text,
 * optional arguments and an exit status. Instances come only from the static factories, because
 * both constructors are private. Factories that are given a status set it directly, and those
 * given a cause derive it through ExitStatus.forThrowable. getMessage appends the arguments in
 * brackets, getLocalizedMessage looks the key up in the cli_messages bundle, and getExitStatus and
 * getErrorArguments expose the status and arguments.
 */
package com.garnorio.scan.cli.exception;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.tool.util.ExitStatus;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

public final class ScanCliException extends GarnoRioException {
    private static final long serialVersionUID = 1L;

    /**
     * Loaded once during class initialisation, so if the cli_messages bundle is missing, the class
     * fails to initialise.
     */
    private static final ResourceBundle CLI_MESSAGES = ResourceBundle.getBundle("cli_messages");

    private final ExitStatus status;

    private final String key;

    private final Object[] args;

    private ScanCliException(String message, ExitStatus status, String key, Object... args) {
        super(Objects.requireNonNull(message));

        // Sets the cause to null, so a later initCause call throws IllegalStateException instead
        // of attaching a cause to a status-only exception.
        initCause(null);

        this.status = status;
        this.key = key;
        this.args = args;
    }

    private ScanCliException(String message, Throwable cause, String key, Object... args) {
        super(Objects.requireNonNull(message), Objects.requireNonNull(cause));

        // The exit status is derived from the cause, so factories that pass a cause cannot choose
        // their own status.
        status = ExitStatus.forThrowable(cause);

        this.key = key;
        this.args = args;
    }

    public static ScanCliException cannotCreateOutputDirectory(File directory) {
        return new ScanCliException("Cannot create output directory", ExitStatus.CANNOT_CREATE,
                "error.cannotCreateOutputDirectory", directory);
    }

    public static ScanCliException usernameMissing() {
        return new ScanCliException("Username missing", ExitStatus.USAGE, "error.usernameMissing");
    }

    public static ScanCliException authorizationFailure(String username) {
        return new ScanCliException("Authorization failure", ExitStatus.NO_PERMISSION, "error.authorizationFailure",
                username);
    }

    public static ScanCliException badExcludeFile(String userPath) {
        return new ScanCliException("Bad exclude file", ExitStatus.NO_INPUT, "error.badExcludeFile", userPath);
    }

    public static ScanCliException failedExcludeFile(String userPath, IOException failure) {
        return new ScanCliException("Failed exclude file", failure, "error.failedExcludeFile", userPath);
    }

    public static ScanCliException failedGlobalExcludeFile(String path, IOException failure) {
        return new ScanCliException("Failed global exclude file", failure, "error.failedGlobalExcludeFile", path);
    }

    public static ScanCliException invalidKeyStore(File keyStoreFile) {
        return new ScanCliException("Invalid key store", ExitStatus.FAILURE, "error.invalidKeyStore", keyStoreFile);
    }

    public static ScanCliException failedKeyStore(File keyStoreFile, IOException failure) {
        return new ScanCliException("Failed key store", failure, "error.failedKeyStore", keyStoreFile);
    }

    public static ScanCliException certificatePasswordMissing(UnrecoverableKeyException failure) {
        return new ScanCliException("Certificate password missing", failure, "error.certificatePasswordMissing");
    }

    public static ScanCliException invalidCertificatePassword(Throwable failure) {
        return new ScanCliException("Invalid certificate password", failure, "error.invalidCertificatePassword");
    }

    public static ScanCliException failedKeyPair(Throwable failure) {
        return new ScanCliException("Failed key pair", failure, "error.failedKeyPair");
    }

    public static ScanCliException invalidDryRunFile(String dryRunFile) {
        return new ScanCliException("Invalid dry run file", ExitStatus.FAILURE, "error.invalidDryRunFile", dryRunFile);
    }

    public static ScanCliException serverScanNotFound() {
        return new ScanCliException("Server scan was not found.", ExitStatus.FAILURE, "error.serverScanNotFound");
    }

    @Override
    public String getLocalizedMessage() {
        // Returns the bundle text for the key without substituting the arguments; if the key is
        // absent, getString throws MissingResourceException.
        return CLI_MESSAGES.getString(key);
    }

    @Override
    @Nonnull
    public String getMessage() {
        // For example, badExcludeFile("a.txt") gives "Bad exclude file [a.txt]"; several arguments
        // are joined with ", ", and no arguments leave the plain message.
        if (args.length > 0) {
            return Joiner.on(", ").appendTo(new StringBuilder(super.getMessage()).append(" ["), args).append("]")
                    .toString();
        } else {
            return super.getMessage();
        }
    }

    @Override
    public String toString() {
        // Uses getMessage so the text includes the bracketed arguments; Throwable's default
        // toString would use the localized bundle text instead.
        return getClass().getName() + ": " + getMessage();
    }

    public ExitStatus getExitStatus() {
        return status;
    }

    public Object[] getErrorArguments() {
        return args;
    }

}
