package com.garnorio.core.debug;

import com.garnorio.core.properties.api.PropertyManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class outputs a list of properties available to the system and their
 * associated values such that they can easily be debugged. This class takes
 * great care to ensure obfuscation of certain property values and accurate
 * display of JAVA_OPTS values.
 */
public class PropertyDebugData extends AbstractDebugData {

    /**
     * The set of properties to not show on the Debug page.
     */
    @VisibleForTesting
    protected static final Set<String> OBFUSCATION_PROPERTY_NAME_SET = Sets.newHashSet("user",
	    "password");
    /**
     * The JAVA_OPTS property name.
     */
    @VisibleForTesting
    protected static final String JAVA_OPTS_PROPERTY_NAME = "JAVA_OPTS";
    /**
     * The value to display for properties that are obfuscated.
     */
    @VisibleForTesting
    protected static final String OBFUSCATION_VALUE = "<NOT_SHOWN>";
    /**
     * The prefix for JVM arguments.
     */
    @VisibleForTesting
    protected static final String JVM_ARGUMENT_PREFIX = "-D";
    /**
     * The property name/value separator.
     */
    @VisibleForTesting
    protected static final String PROPERTY_SEPARATOR = "=";
    /**
     * The provider key.
     */
    private static final String KEY = "prop";
    /**
     * The provider title.
     */
    private static final String TITLE = "Properties";
    /**
     * The provider description.
     */
    private static final String DESCRIPTION = "information on properties";

    private final PropertyManager propertyManager;

    /**
     * Fails fast with IllegalArgumentException on a null manager, so getDebugContent can
     * dereference the field without a check.
     */
    public PropertyDebugData(PropertyManager propertyManager) {
	super(KEY, TITLE, DESCRIPTION);
	Preconditions.checkArgument(propertyManager != null,
		"Property manager must be initialized.");
	this.propertyManager = propertyManager;
    }

    @Override
    protected List<String> getDebugContent() {
	// One line per map entry, in the map's own iteration order; an empty map yields an empty list.
	final Map<String, String> propertyMap = propertyManager
		.getPropertyMap();
	final List<String> propertyList = Lists.newArrayList();

	for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
	    final String propertyName = entry.getKey();
	    String propertyValue = OBFUSCATION_VALUE;

	    if (!isPropertyObfuscated(propertyName)) {
		final String value = entry.getValue();

		// The stored JAVA_OPTS value is ignored and rebuilt from the live JVM input arguments, so
		// each -D entry inside it can be masked separately.
		if (isJavaOptsPropertyName(propertyName)) {
		    propertyValue = parseJavaOptsPropertyValue();
		} else {
		    propertyValue = value;
		}
	    }

	    final String property = propertyName
		    + PropertyDebugData.PROPERTY_SEPARATOR + propertyValue;
	    propertyList.add(property);
	}

	return propertyList;
    }

    /**
     * Determine whether the given property name's value should be obfuscated.
     * 
     * @param propertyName
     *            the given property name to evaluate
     * @return the value to indicate whether the property value should be
     *         obfuscated
     */
    protected boolean isPropertyObfuscated(String propertyName) {
	// A null name is treated as not masked, so its value is shown as is.
	boolean isObfuscated = false;

	if (propertyName != null) {
	    // Matching is by lowercase substring, so "DB_PASSWORD" and "username" are both masked; a
	    // fixed locale keeps toLowerCase stable across default locales.
	    final String lowercasePropertyName = propertyName.toLowerCase(Locale.ENGLISH);

	    for (String obfuscationPropertyName : OBFUSCATION_PROPERTY_NAME_SET) {
		if (lowercasePropertyName.contains(obfuscationPropertyName)) {
		    isObfuscated = true;
		    break;
		}
	    }
	}

	return isObfuscated;
    }

    /**
     * Determine whether the specified property name is for JAVA_OPTS.
     * 
     * @param propertyName
     *            the property name to evaluate
     * @return the value to indicate whether the property name is for JAVA_OPTS
     */
    protected boolean isJavaOptsPropertyName(String propertyName) {
	// Exact, case-sensitive match; "java_opts" is not treated as JAVA_OPTS.
	return JAVA_OPTS_PROPERTY_NAME.equals(propertyName);
    }

    /**
     * Parse the JAVA_OPTS from the java environment, ensuring that property
     * obfuscation is applied.
     * 
     * @return the parsed JAVA_OPTS property value
     */
    protected String parseJavaOptsPropertyValue() {
	final StringBuilder stringBuilder = new StringBuilder();
	final RuntimeMXBean runtimeMXBean = ManagementFactory
		.getRuntimeMXBean();
	final List<String> inputArgumentList = runtimeMXBean
		.getInputArguments();

	// Arguments are joined with single spaces; no arguments give an empty string.
	for (String inputArgument : inputArgumentList) {
	    final String parsedPropertyValueSegment = parseJavaOptsPropertyValueSegment(inputArgument);

	    if (stringBuilder.length() > 0) {
		stringBuilder.append(' ');
	    }

	    stringBuilder.append(parsedPropertyValueSegment);
	}

	return stringBuilder.toString();
    }

    /**
     * Parse the specified JAVA_OPTS property value segment, ensuring that
     * property obfuscation is applied.
     * 
     * @param propertyValueSegment
     *            the given property value segment to parse
     * @return the parsed property value segment
     */
    protected String parseJavaOptsPropertyValueSegment(
	    String propertyValueSegment) {
	String parsedPropertyValueSegment = null;

	if (propertyValueSegment != null) {
	    // Only the first "-D" and first "=" count. For "-Ddb.password=x" the name is "db.password"
	    // and the result is "-Ddb.password=<NOT_SHOWN>"; a flag like "-Xmx2g" with no "=" after
	    // "-D" passes through unchanged.
	    final int jvmArgumentParameterIndex = propertyValueSegment
		    .indexOf(JVM_ARGUMENT_PREFIX);
	    final int propertySeparatorIndex = propertyValueSegment
		    .indexOf(PROPERTY_SEPARATOR);

	    if (jvmArgumentParameterIndex >= 0 && propertySeparatorIndex >= 0
		    && propertySeparatorIndex > jvmArgumentParameterIndex) {
		final String propertyName = propertyValueSegment.substring(
			jvmArgumentParameterIndex
				+ JVM_ARGUMENT_PREFIX.length(),
			propertySeparatorIndex);

		if (isPropertyObfuscated(propertyName)) {
		    // The rebuilt segment drops any text before "-D" in the original argument.
		    parsedPropertyValueSegment = JVM_ARGUMENT_PREFIX
			    + propertyName + PROPERTY_SEPARATOR
			    + OBFUSCATION_VALUE;
		} else {
		    parsedPropertyValueSegment = propertyValueSegment;
		}
	    } else {
		parsedPropertyValueSegment = propertyValueSegment;
	    }
	} else {
	    // A null segment becomes empty rather than the text "null", though the caller still adds a
	    // separating space for it.
	    parsedPropertyValueSegment = "";
	}

	return parsedPropertyValueSegment;
    }

}
