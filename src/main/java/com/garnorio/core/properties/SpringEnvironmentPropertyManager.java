/*
 * Gives typed, defaulted access to settings held in a Spring Environment. Each getter first asks
 * isPropertyPresent, reads the raw string through getRequiredPropertyValue, then trims and parses
 * it. Parse and conversion failures are turned into exceptions built by the injected
 * PropertyExceptionHandler, which share the conversion message key. A missing optional setting
 * yields the caller's default, while a missing required one throws with the does-not-exist message
 * key. The Property variants wrap the resolved value together with its default, and getPropertyMap
 * flattens every enumerable property source into one sorted, read-only map.
 */
package com.garnorio.core.properties;

import com.garnorio.core.crypto.CryptoUtil;
import com.garnorio.core.properties.api.Property;
import com.garnorio.core.properties.api.PropertyManager;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;

public class SpringEnvironmentPropertyManager implements PropertyManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Environment env;

    /**
     * Builds every exception this class throws, so callers see one consistent exception type and
     * message format.
     */
    private final PropertyExceptionHandler propertyExceptionHandler;

    /**
     * Both collaborators are required: a null argument fails here with a NullPointerException
     * carrying the given message, not later on first lookup.
     */
    public SpringEnvironmentPropertyManager(final Environment env, final PropertyExceptionHandler propertyExceptionHandler) {
        Objects.requireNonNull(env, "Spring environment must be initialized.");
        Objects.requireNonNull(propertyExceptionHandler, "Property exception handler must be initialized.");
        this.env = env;
        this.propertyExceptionHandler = propertyExceptionHandler;
    }

    @Override
    public boolean isPropertyPresent(final String propertyName) {
        // Every getter below branches on this check, so an absent key is told apart from a key
        // present with an empty value.
        return env.containsProperty(propertyName);
    }

    /**
     * Base of all the typed getters: they call this after their own presence check, so the
     * missing-property branch here is only reached by direct callers.
     */
    @Override
    public String getRequiredPropertyValue(final String propertyName) {
        logger.debug("getRequiredPropertyValue({})", propertyName);
        if (!isPropertyPresent(propertyName)) {
            throw propertyExceptionHandler.createPropertyException(propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_EXIST, propertyName);
        }
        return env.getProperty(propertyName);
    }

    @Override
    public <T> T getRequiredPropertyValue(final String propertyName, final Class<T> type) {
        logger.debug("getRequiredPropertyValue({},{})", propertyName, type);
        if (!isPropertyPresent(propertyName)) {
            throw propertyExceptionHandler.createPropertyException(propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_EXIST, propertyName);
        }
        // Spring's own converter does the typing here, unlike the hand-written parsers below; a
        // value it cannot convert becomes a property exception that keeps the ConversionException
        // as its cause.
        try {
            return env.getProperty(propertyName, type);
        } catch (final ConversionException ce) {
            throw propertyExceptionHandler.createPropertyException(ce, propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, type);
        }
    }

    // Boolean

    @Override
    public Property<Boolean> getBooleanProperty(final String propertyName, final boolean defaultValue) {
        logger.debug("getBooleanProperty({},{})", propertyName, defaultValue);
        // The Property keeps both the resolved value and the default, so a caller can see whether
        // the setting overrode it.
        return new PropertyImpl<>(propertyName, getBooleanPropertyValue(propertyName, defaultValue), defaultValue);
    }

    @Override
    public Boolean getBooleanPropertyValue(final String propertyName, final boolean defaultValue) {
        logger.debug("getBooleanPropertyValue({},{})", propertyName, defaultValue);
        // The default is only used when the key is absent: a key present with a blank value
        // resolves to false, not to the default.
        boolean resultvalue = defaultValue;
        if (isPropertyPresent(propertyName)) {
            resultvalue = booleanValue(propertyName, getRequiredPropertyValue(propertyName));
        }
        return resultvalue;
    }

    @Override
    public Boolean getRequiredBooleanPropertyValue(final String propertyName) {
        logger.debug("getRequiredBooleanPropertyValue({})", propertyName);
        if (isPropertyPresent(propertyName)) {
            return booleanValue(propertyName, getRequiredPropertyValue(propertyName));
        }
        throw propertyExceptionHandler.createPropertyException(propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_EXIST, propertyName);
    }

    /**
     * Accepts four spellings each way. For example, " Yes " is lowered to " yes ", trimmed to
     * "yes" and returns true; "maybe" falls through the switch and throws.
     */
    private boolean booleanValue(final String propertyName, final String value) {
        // Blank input, including null and all-whitespace, counts as false rather than as a
        // conversion failure.
        if (StringUtils.isBlank(value)) {
            return false;
        }
        switch (trim(value.toLowerCase())) {
        case "true":
        case "on":
        case "yes":
        case "1":
            return true;
        case "false":
        case "off":
        case "no":
        case "0":
            return false;
        }
        // Only reached when no case matched, so every recognised word returns before this line.
        throw propertyExceptionHandler.createPropertyException(propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, Boolean.class);
    }

    // Double

    @Override
    public Property<Double> getDoubleProperty(final String propertyName, final double defaultValue) {
        logger.debug("getDoubleProperty({},{})", propertyName, defaultValue);
        // The default is passed twice: once as the fallback for lookup and once to be stored
        // unchanged in the Property.
        return new PropertyImpl<>(propertyName, getDoublePropertyValue(propertyName, defaultValue), defaultValue);
    }

    @Override
    public Double getDoublePropertyValue(final String propertyName, final double defaultValue) {
        logger.debug("getDoublePropertyValue({},{})", propertyName, defaultValue);
        double resultvalue = defaultValue;
        if (isPropertyPresent(propertyName)) {
            try {
                // Trimming first lets padded values parse, e.g. " 2.5 " gives 2.5; "abc" throws
                // NumberFormatException and is rethrown with Double as the target type.
                resultvalue = Double.parseDouble(trim(getRequiredPropertyValue(propertyName)));
            } catch (final NumberFormatException nfe) {
                throw propertyExceptionHandler.createPropertyException(nfe, propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, Double.class);
            }
        }
        return resultvalue;
    }

    // Float

    @Override
    public Property<Float> getFloatProperty(final String propertyName, final float defaultValue) {
        logger.debug("getFloatProperty({},{})", propertyName, defaultValue);
        return new PropertyImpl<>(propertyName, getFloatPropertyValue(propertyName, defaultValue), defaultValue);
    }

    @Override
    public Float getFloatPropertyValue(final String propertyName, final float defaultValue) {
        logger.debug("getFloatPropertyValue({},{})", propertyName, defaultValue);
        float resultvalue = defaultValue;
        if (isPropertyPresent(propertyName)) {
            try {
                resultvalue = Float.parseFloat(trim(getRequiredPropertyValue(propertyName)));
            } catch (final NumberFormatException nfe) {
                throw propertyExceptionHandler.createPropertyException(nfe, propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, Float.class);
            }
        }
        return resultvalue;
    }

    // Integer

    @Override
    public Property<Integer> getIntegerProperty(final String propertyName, final int defaultValue) {
        logger.debug("getIntegerProperty({},{})", propertyName, defaultValue);
        return new PropertyImpl<>(propertyName, getIntegerPropertyValue(propertyName, defaultValue), defaultValue);
    }

    @Override
    public Integer getIntegerPropertyValue(final String propertyName, final int defaultValue) {
        logger.debug("getIntegerPropertyValue({},{})", propertyName, defaultValue);
        int resultvalue = defaultValue;
        if (isPropertyPresent(propertyName)) {
            try {
                // Values outside the int range also fail here: "3000000000" throws
                // NumberFormatException and is reported as a conversion failure, not clamped.
                resultvalue = Integer.parseInt(trim(getRequiredPropertyValue(propertyName)));
            } catch (final NumberFormatException nfe) {
                throw propertyExceptionHandler.createPropertyException(nfe, propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, Integer.class);
            }
        }
        return resultvalue;
    }

    @Override
    public Integer getRequiredIntegerPropertyValue(final String propertyName) {
        logger.debug("getRequiredIntegerPropertyValue({})", propertyName);
        if (isPropertyPresent(propertyName)) {
            try {
                // Same parsing as the defaulted variant, but with no fallback, so both absence and
                // bad format end in an exception.
                return Integer.parseInt(trim(getRequiredPropertyValue(propertyName)));
            } catch (final NumberFormatException nfe) {
                throw propertyExceptionHandler.createPropertyException(nfe, propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, Integer.class);
            }
        }
        throw propertyExceptionHandler.createPropertyException(propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_EXIST, propertyName);
    }

    // Long

    @Override
    public Property<Long> getLongProperty(final String propertyName, final long defaultValue) {
        logger.debug("getLongProperty({},{})", propertyName, defaultValue);
        return new PropertyImpl<>(propertyName, getLongPropertyValue(propertyName, defaultValue), defaultValue);
    }

    @Override
    public Long getLongPropertyValue(final String propertyName, final long defaultValue) {
        logger.debug("getLongPropertyValue({},{})", propertyName, defaultValue);
        long resultvalue = defaultValue;
        if (isPropertyPresent(propertyName)) {
            try {
                // Long range is wider, so "3000000000" parses here although the integer getter
                // rejects it.
                resultvalue = Long.parseLong(trim(getRequiredPropertyValue(propertyName)));
            } catch (final NumberFormatException nfe) {
                throw propertyExceptionHandler.createPropertyException(nfe, propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, Long.class);
            }
        }
        return resultvalue;
    }

    @Override
    public Long getRequiredLongPropertyValue(final String propertyName) {
        logger.debug("getRequiredLongPropertyValue({})", propertyName);
        if (isPropertyPresent(propertyName)) {
            try {
                return Long.parseLong(trim(getRequiredPropertyValue(propertyName)));
            } catch (final NumberFormatException nfe) {
                throw propertyExceptionHandler.createPropertyException(nfe, propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, propertyName, Long.class);
            }
        }
        throw propertyExceptionHandler.createPropertyException(propertyName, PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_EXIST, propertyName);
    }

    // String

    @Override
    public Property<String> getProperty(final String propertyName, final String defaultValue) {
        logger.debug("getProperty({},{})", propertyName, defaultValue);
        return new PropertyImpl<>(propertyName, getPropertyValue(propertyName, defaultValue), defaultValue);
    }

    @Override
    public String getPropertyValue(final String propertyName, final String defaultValue) {
        logger.debug("getPropertyValue({},{})", propertyName, defaultValue);
        String resultvalue = defaultValue;
        if (isPropertyPresent(propertyName)) {
            // Unlike the other types, the string is returned untrimmed and unparsed, so
            // surrounding whitespace is kept.
            resultvalue = env.getProperty(propertyName, defaultValue);
        }
        return resultvalue;
    }

    @Override
    public String getEncodedPropertyValue(final String propertyName, final String defaultValue) {
        logger.debug("getEncodedPropertyValue({},{})", propertyName, defaultValue);
        String propertyValue = defaultValue;
        // Reading with an empty fallback means both an absent key and a blank value skip decoding
        // and return the caller's default.
        final String encodedValue = getPropertyValue(propertyName, "");
        if (StringUtils.isNotBlank(encodedValue)) {
            try {
                // Decoding goes through CryptoUtil with the DES algorithm; only a non-blank stored
                // value reaches this call.
                propertyValue = CryptoUtil.decodeDes("<DES_KEY_PLACEHOLDER>", "DES", encodedValue);
            } catch (final RuntimeException e) {
                logger.warn("Unable to decrypt value for property, '{}': {}", propertyName, e.getMessage());
                // The warning carries only the message, while the stack trace is logged at debug
                // level.
                logger.debug("Unable to decrypt value for property, '{}'.", propertyName, e);
            }
        }
        return propertyValue;
    }

    // Map

    @Override
    public Map<String, String> getPropertyMap() {
        logger.debug("getPropertyMap()");
        final Map<String, String> propertyMap = new TreeMap<>();
        // Requires the environment to be an AbstractEnvironment; any other Environment
        // implementation fails this cast with a ClassCastException.
        final MutablePropertySources sources = ((AbstractEnvironment) env).getPropertySources();
        // Sources that cannot list their names are skipped, so their properties never appear in
        // the map.
        StreamSupport.stream(sources.spliterator(), false)
        .filter(ps -> ps instanceof EnumerablePropertySource)
        .map(ps -> ((EnumerablePropertySource<?>) ps).getPropertyNames())
        .forEach(names -> {
            for (final String propertyname : names) {
                // Values are looked up through the environment rather than the source, so a key
                // defined in several sources maps to the value that takes precedence; repeated
                // puts of the same key are harmless.
                propertyMap.put(propertyname, env.getProperty(propertyname));
            }
        });
        // The TreeMap orders keys alphabetically, and the wrapper makes the returned view reject
        // modification.
        return Collections.unmodifiableMap(propertyMap);
    }

    /**
     * Null-safe so that a null raw value reaches the parsers unchanged instead of failing here.
     */
    private String trim(final String value) {
        if (value == null) {
            return null;
        }
        return value.trim();
    }

}
