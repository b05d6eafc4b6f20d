/*
 * Static helpers that apply one shared Jackson configuration. The RestTemplate and converter
 * overloads delegate down to the ObjectMapper overload, which changes that mapper in place and
 * returns it. The configuration is lenient about unknown properties, empty beans and unknown enum
 * values, and adds the Joda, Guava and JDK 8 datatype modules.
 */
package com.garnorio.core.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.util.Optional;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class JsonUtil {

	private JsonUtil(){
	}

	public static void configureJacksonJson(RestTemplate tmpl) {
		// Only the Jackson converters are adjusted; other message converters are left as they are.
		for (HttpMessageConverter<?> item : tmpl.getMessageConverters()) {
			if (item instanceof MappingJackson2HttpMessageConverter) {
				MappingJackson2HttpMessageConverter m = (MappingJackson2HttpMessageConverter) item;
				configureJacksonJson(m);
			}
		}
	}

	public static void configureJacksonJson(MappingJackson2HttpMessageConverter bean) {
		configureJacksonJson(bean.getObjectMapper());
	}

	public static ObjectMapper configuredObjectMapper(){
		return configureJacksonJson(new ObjectMapper());
	}

	/**
	 * Reads JSON into the given type; a null, empty or unreadable text gives an empty Optional.
	 */
	public static <T> Optional<T> readValueGracefully(String json, Class<T> type) {
		if (json == null || json.isEmpty()) {
			return Optional.empty();
		}
		try {
			// A fresh mapper is configured on each call, and ofNullable covers the JSON literal
			// null, which readValue returns as null.
			return Optional.ofNullable(configuredObjectMapper().readValue(json, type));
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	public static ObjectMapper configureJacksonJson(ObjectMapper objectMapper) {
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// An enum name that matches no constant deserializes as null instead of failing.
		objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
		objectMapper.registerModule(new JodaModule());
		objectMapper.registerModule(new GuavaModule());
		objectMapper.registerModule(new Jdk8Module());
		return objectMapper;
	}
}
