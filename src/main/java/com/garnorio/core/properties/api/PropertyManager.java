package com.garnorio.core.properties.api;

import java.util.Map;

/**
 * Typed access to the application's configuration properties. Getters with a default return it
 * when the property is absent; required getters throw a PropertyException instead.
 */
public interface PropertyManager {

    boolean isPropertyPresent(String propertyName);

    String getRequiredPropertyValue(String propertyName);

    <T> T getRequiredPropertyValue(String propertyName, Class<T> type);

    Property<Boolean> getBooleanProperty(String propertyName, boolean defaultValue);

    Boolean getBooleanPropertyValue(String propertyName, boolean defaultValue);

    Boolean getRequiredBooleanPropertyValue(String propertyName);

    Property<Double> getDoubleProperty(String propertyName, double defaultValue);

    Double getDoublePropertyValue(String propertyName, double defaultValue);

    Property<Float> getFloatProperty(String propertyName, float defaultValue);

    Float getFloatPropertyValue(String propertyName, float defaultValue);

    Property<Integer> getIntegerProperty(String propertyName, int defaultValue);

    Integer getIntegerPropertyValue(String propertyName, int defaultValue);

    Integer getRequiredIntegerPropertyValue(String propertyName);

    Property<Long> getLongProperty(String propertyName, long defaultValue);

    Long getLongPropertyValue(String propertyName, long defaultValue);

    Long getRequiredLongPropertyValue(String propertyName);

    Property<String> getProperty(String propertyName, String defaultValue);

    String getPropertyValue(String propertyName, String defaultValue);

    /**
     * Returns the decrypted value of an encrypted property, or the default if it is absent, blank
     * or cannot be decrypted.
     */
    String getEncodedPropertyValue(String propertyName, String defaultValue);

    Map<String, String> getPropertyMap();
}
