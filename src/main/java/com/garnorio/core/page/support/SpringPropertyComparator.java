package com.garnorio.core.page.support;

import com.google.common.base.Optional;
import com.google.common.collect.ComparisonChain;

import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NullValueInNestedPathException;
import org.springframework.util.Assert;

/**
 * Compares two objects' properties as specified by a Spring PropertyPath.
 */
public class SpringPropertyComparator implements Comparator {
    /**
     * Logger.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Spring property Name(s), separated by a comma.
     */
    private final String[] properties;

    /**
     * Is comparison case insensitive.
     */
    private final boolean ignoreCase;

    /**
     * Is comparison ascending.
     */
    private final boolean ascending;

    /**
     * One wrapper is re-pointed at each object being read, so an instance should serve one sort at
     * a time.
     */
    private final BeanWrapperImpl beanWrapper = new BeanWrapperImpl(false);

    private final StringAlphabeticalComparator stringAlphabeticalComparator = new StringAlphabeticalComparator();

    /**
     * Constructor.
     *
     * @param property
     *            Property name, separated by a comma: <code>name, age</code>.
     * @param ignoreCase
     * @param ascending
     */
    public SpringPropertyComparator(final String property, final boolean ignoreCase, final boolean ascending) {
        // "name, age" becomes ["name", "age"]. A null property fails here on split.
        properties = StringUtils.stripAll(property.split(","));
        this.ignoreCase = ignoreCase;
        this.ascending = ascending;
    }

    // Compare Methods ------------------------------------------------------------------------------------------------

    /**
     *
     * @param o1
     *            First objects to be compared.
     * @param o2
     *            Second object to be compared.
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater
     *         than the second.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int compare(final Object o1, final Object o2) {
        int result = 0;
        for (String property : properties) {
            property = property.trim();
            // Later properties are consulted only when all earlier ones tie.
            result = compareObjectProperty(o1, o2, property);
            if (result != 0) {
                break;
            }
        }

        // The whole result is negated, including null placement, so nulls sort last ascending and
        // first descending.
        return (ascending ? result : -result);
    }

    private int compareObjectProperty(final Object o1, final Object o2, final String property) {
        // These reads happen outside the try below. A BeansException for an unknown property, or a
        // non-Comparable value, propagates to the caller.
        final Comparable v1 = getMassagedPropertyValue(o1, property);
        final Comparable v2 = getMassagedPropertyValue(o2, property);

        try {
            int result;
            if (v1 != null) {
                // Two strings always go through the alphabetical comparator, so ordering is
                // case-insensitive first even when ignoreCase is false.
                if (v1 instanceof String && v2 instanceof String) {
                    result = stringAlphabeticalComparator.compare((String) v1, (String) v2);
                } else {
                    // A non-null value sorts before a null one.
                    result = v2 != null ? v1.compareTo(v2) : -1;
                }
            } else {
                result = v2 != null ? 1 : 0;
            }
            return result;
        } catch (final RuntimeException ex) {
            logger.warn("Could not sort objects [" + o1 + "] and [" + o2 + "]", ex);
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private Comparable<?> getMassagedPropertyValue(final Object obj, final String property) {
        final Object value = getPropertyValue(obj, property);

        if (value == null) {
            return null;
        } else if (this.ignoreCase && (value instanceof String)) {
            // A fixed locale keeps lowercasing independent of the JVM's default locale.
            return ((String) value).toLowerCase(Locale.ENGLISH);
        } else {
            // Fails with IllegalArgumentException when the property type is not Comparable.
            Assert.isInstanceOf(Comparable.class, value);
            return (Comparable<?>) value;
        }
    }

    /**
     * @param obj
     *            Object to retrieve the property value from.
     * @param property
     *            Spring property path.
     * @return Spring property value for a given Object, unwrapping Guava Optionals; null if a nested path is null
     */
    private Object getPropertyValue(final Object obj, final String property) {
        if (obj == null) {
            return null;
        }

        try {
            beanWrapper.setWrappedInstance(obj);
            final Object object = beanWrapper.getPropertyValue(property);
            // An absent Guava Optional is read as null, so it sorts like a missing value.
            if (object instanceof Optional) {
                return ((Optional<?>) object).orNull();
            }
            return object;
        } catch (final NullValueInNestedPathException ex) {
            // a null somewhere along the nested path is treated as a null value
            logger.info("PropertyComparator could not access property - treating as null for sorting", ex);
            return null;
        }
    }

    /**
     * Compares strings case-insensitively, breaking ties by their natural order.
     */
    private static class StringAlphabeticalComparator implements Comparator<String> {
        @Override
        public int compare(final String str1, final String str2) {
            // Ties are broken by natural order, so "Apple" sorts before "apple" ('A' is 65, 'a' is
            // 97) rather than comparing equal.
            return ComparisonChain.start()
                    .compare(str1, str2, String.CASE_INSENSITIVE_ORDER)
                    .compare(str1, str2) // in case two strings are only different by case
                    .result();
        }
    }
}
