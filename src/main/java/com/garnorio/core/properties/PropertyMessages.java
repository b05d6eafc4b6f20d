/*
 * Message definitions for a required property that is missing or whose value cannot be converted
 * to the requested type.
 */
package com.garnorio.core.properties;

import com.garnorio.core.message.MessageDefinition;

/**
 * Messages of the property support (bundle META-INF/i18n/core_properties_messages).
 */
public interface PropertyMessages {

    MessageDefinition REQUIRED_PROPERTY_DOES_NOT_EXIST = new MessageDefinition("{core.properties.required_property_does_not_exist}",
            "propertyName");

    MessageDefinition REQUIRED_PROPERTY_DOES_NOT_CONVERT = new MessageDefinition("{core.properties.required_property_does_not_convert}",
            "propertyName", "type");
}
