/*
 * Builds the application's exceptions with text resolved through the injected message lookup: a
 * permission-denied authorization exception that records whether the user may read, and a
 * configuration exception built from any message definition and its arguments.
 */
package com.garnorio.core.exception;

import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.security.PermissionMessages;

/**
 * Builds the application's authorization and configuration exceptions, resolving their text
 * through the message lookup.
 */
public class ExceptionHandler {
    /**
     * Built once with no argument names, so the lookup pairs no arguments into its text.
     */
    private static final MessageDefinition PERMISSION_DENIED = new MessageDefinition(PermissionMessages.PERMISSION_DENIED);

    private final IMessageLookup msgLookup;

    public ExceptionHandler(final IMessageLookup msgLookup) {
        this.msgLookup = msgLookup;
    }

    public AuthorizationException createAuthorizationException(final boolean userHasReadPermission) {
        return new AuthorizationException(msgLookup.lookup(PERMISSION_DENIED), userHasReadPermission);
    }

    public GarnoRioException createConfigurationException(final MessageDefinition definition, final Object... arguments) {
        return new GarnoRioException(msgLookup.lookup(definition, arguments));
    }
}
