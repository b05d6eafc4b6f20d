/*
 * Holds the message codes and MessageDefinitions for extension-registry configuration errors. Each
 * definition pairs a brace-wrapped code with the name of its single parameter.
 */
package com.garnorio.core.extension.i18n;

import com.garnorio.core.message.MessageDefinition;

public interface ConfigurationMessages {

	String MODULE_ALREADY_REGISTERED_CODE = "{core.configuration.module_already_registered}";

	MessageDefinition MODULE_ALREADY_REGISTERED = new MessageDefinition(MODULE_ALREADY_REGISTERED_CODE, "moduleKey");

	String EXTENSION_POINT_ALREADY_REGISTERED_CODE = "{core.configuration.extension_point_already_registered}";

	MessageDefinition EXTENSION_POINT_ALREADY_REGISTERED = new MessageDefinition(EXTENSION_POINT_ALREADY_REGISTERED_CODE, "extensionPoint");

	String EXTENSION_POINT_DOES_NOT_EXIST_CODE = "{core.configuration.extension_point_does_not_exist}";

	/**
	 * ExtensionRegistry.getExtensions raises this when no entry exists for the requested class,
	 * and passes that class as the argument.
	 */
	MessageDefinition EXTENSION_POINT_DOES_NOT_EXIST = new MessageDefinition(EXTENSION_POINT_DOES_NOT_EXIST_CODE, "extensionPoint");

	String EXTENSION_DOES_NOT_IMPLEMENT_EXTENSION_POINT_CODE = "{core.configuration.extension_does_not_implement_extension_point}";

	MessageDefinition EXTENSION_DOES_NOT_IMPLEMENT_EXTENSION_POINT = new MessageDefinition(EXTENSION_DOES_NOT_IMPLEMENT_EXTENSION_POINT_CODE,
			"extension");

	String EXTENSION_UNREGISTER_HAS_NO_REGISTRATION_CODE = "{core.configuration.extension_unregister_has_no_registration_code}";

	/**
	 * Raised by unregisterExtension when the object is found in no registered extension point's
	 * list.
	 */
	MessageDefinition EXTENSION_UNREGISTER_HAS_NO_REGISTRATION = new MessageDefinition(EXTENSION_UNREGISTER_HAS_NO_REGISTRATION_CODE, "extension");

}
