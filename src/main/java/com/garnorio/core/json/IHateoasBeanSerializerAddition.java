package com.garnorio.core.json;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public interface IHateoasBeanSerializerAddition {
	/**
	 * Contribute json properties to the given json object being created by
	 * the bean serializer.
	 * @param value
	 * 		The POJO being serialized to json form.
	 * @param jgen
	 * 		The json generator that is in the midst of being used to write the json form of value.
	 */
	void doAddition(Object value, JsonGenerator jgen) throws IOException;
}
