/*
 * Writes the registry's HATEOAS key/value pairs as string properties into the JSON object being
 * serialized, in list order.
 */
package com.garnorio.core.json.impl;

import com.garnorio.core.entitykey.hateoas.IHateoasRegistry;
import com.garnorio.core.json.IHateoasBeanSerializerAddition;
import com.garnorio.core.util.KeyValue;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.List;

/**
 * The hook that enables HATEOAS properties to be written.
 *
 */
public class HateoasPropertyBeanSerializerAddition implements IHateoasBeanSerializerAddition {

	private final IHateoasRegistry hateoasRegistry;

	public HateoasPropertyBeanSerializerAddition(IHateoasRegistry hateoasRegistry) {
		this.hateoasRegistry = hateoasRegistry;
	}

	@Override
	public void doAddition(Object value, JsonGenerator jgen) throws IOException {
		// The loop needs a non-null list; an empty list adds no fields.
		List<KeyValue<String, String>> hateoasFields = hateoasRegistry.getHateoasFields(value);
		for (KeyValue<String, String> field : hateoasFields) {
			jgen.writeStringField(field.getKey(), field.getValue());
		}
	}
}
