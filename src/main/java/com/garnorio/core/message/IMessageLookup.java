package com.garnorio.core.message;

/**
 * Looks up localized messages by key, either as a plain formatted string or as a MessageValue that
 * carries the message along with its other managed fields.
 */
public interface IMessageLookup {
    /**
     * Method to lookup the message definition by message id. The parameters are used to format the message.
     *
     * @param messageId
     *            Key used to lookup.
     * @param arguments
     *            Optional Object parameters used to fill in the message being formed.
     * @return Message string (only).
     *
     */
    @Deprecated
    String lookup(String messageId, Object... arguments);

    /**
     * Method to get the message object that contains the message, descr, and other managed params.
     *
     * @param messageDefinition
     *            Message definition
     * @param arguments
     *            Arguments
     * @return Object that defines a message defined by the configuration properties.
     *
     */
    MessageValue lookup(MessageDefinition messageDefinition, Object... arguments);
}
