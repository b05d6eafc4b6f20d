/*
 * Defines a constant message code and a MessageDefinition built from it that declares one
 * parameter name, kbServiceName; the private constructor keeps the class from being instantiated.
 */
package com.garnorio.kb.match.api;

import com.garnorio.core.message.MessageDefinition;

public final class KbMatchMessages
{
    private KbMatchMessages() {
    }

    public static final String KB_MATCH_UNAUTHORIZED_CODE = "{kb.kb.match.unauthorized}";

    /**
     * Built from the code constant above, so changing that string changes this definition too.
     */
    public static final MessageDefinition KB_MATCH_UNAUTHORIZED =
            new MessageDefinition(KB_MATCH_UNAUTHORIZED_CODE, new String[] { "kbServiceName" });
}
