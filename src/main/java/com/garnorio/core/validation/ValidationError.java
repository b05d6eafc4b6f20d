/*
 * Wraps one MessageValue as a validation failure, reading its code from the message definition and
 * the object type and field name from named message arguments. The constants are the argument keys
 * used for those lookups.
 */
package com.garnorio.core.validation;

import com.garnorio.core.message.MessageValue;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ValidationError {
    /**
     * Argument keys under which the wrapped MessageValue carries the failing object's type, field
     * name, rejected value and error message.
     */
    public static final String TYPE = "type";
    public static final String FIELD_NAME = "fieldName";
    public static final String INVALID_VALUE = "invalidValue";
    public static final String ERROR_MESSAGE = "errorMessage";

    private final MessageValue messageValue;

    public ValidationError(final MessageValue messageValue) {
        this.messageValue = messageValue;
    }

    public String getCode() {
        return messageValue.getDefinition().getCode();
    }

    public String getMessage() {
        return messageValue.getMessage();
    }

    /**
     * Asks the message for its TYPE argument as a String.
     */
    public String getObjectType() {
        return messageValue.getArgument(TYPE, String.class);
    }

    public String getFieldName() {
        return messageValue.getArgument(FIELD_NAME, String.class);
    }

    public MessageValue getMessageValue() {
        return messageValue;
    }

    /**
     * Produces "Code: X | Object type: Y | Field name: Z"; the message text and the invalid value
     * are not included.
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Code: ").append(getCode()).append(" | ");
        stringBuilder.append("Object type: ").append(getObjectType()).append(" | ");
        stringBuilder.append("Field name: ").append(getFieldName());

        return stringBuilder.toString();
    }
}
