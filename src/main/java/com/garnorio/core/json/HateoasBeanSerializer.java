package com.garnorio.core.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typical Jackson BeanSerializer with added hooks for other json serializers that want to
 * contribute properties by implementing {@link IHateoasBeanSerializerAddition}.  These changes allow RESTful
 * HATEOAS resources to state relationships and allowed operations among them.
 *
 */
public class HateoasBeanSerializer extends BeanSerializer {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final IHateoasBeanSerializerAddition[] additions;

	public HateoasBeanSerializer(BeanSerializer main, IHateoasBeanSerializerAddition... additions) {
		super(main);
		this.additions = additions;
	}

	@Override
	public void serializeWithType(Object bean, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer) throws IOException, JsonGenerationException {
		// The superclass writes the fields through serializeFields or serializeFieldsFiltered,
		// which run the additions after the regular fields and before the object is closed.
		super.serializeWithType(bean, jgen, provider, typeSer);
	}

	@Override
	protected void serializeFields(Object bean, JsonGenerator jgen, SerializerProvider provider) throws IOException,
	JsonGenerationException {

		super.serializeFields(bean, jgen, provider);
		doAdditions(bean, jgen);
	}

	@Override
	protected void serializeFieldsFiltered(Object bean, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonGenerationException {
		super.serializeFieldsFiltered(bean, jgen, provider);
		doAdditions(bean, jgen);
	}

	/**
	 * Additions run in array order, so later ones write after earlier ones; duplicate field names
	 * are not detected.
	 */
	private void doAdditions(Object value, JsonGenerator jgen) throws IOException {
		for (IHateoasBeanSerializerAddition item : additions) {
			try {
				item.doAddition(value, jgen);
			} catch (RuntimeException e) {
				logger.warn("exception during serializing of additional hateoas data, skipping exception", e);
			}
		}
	}

}
