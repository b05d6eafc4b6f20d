/*
 * Jackson serializer modifier that wraps each BeanSerializer Jackson builds, including subclasses,
 * in a HateoasBeanSerializer sharing the same additions array. Every other serializer is returned
 * unchanged.
 */
package com.garnorio.core.json;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

public class HateoasBeanSerializerModifier extends BeanSerializerModifier {

	private final IHateoasBeanSerializerAddition[] additions;

	public HateoasBeanSerializerModifier(IHateoasBeanSerializerAddition... additions) {
		this.additions = additions;
	}

	@Override
	public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
		if (serializer instanceof BeanSerializer) {
			serializer = new HateoasBeanSerializer((BeanSerializer) serializer, additions);
		}
		return serializer;
	}
}
