package com.garnorio.core.page.support;

import com.telnovia.blackduck.common.api.NaturalOrderComparator;

import java.util.Comparator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.NullValueInNestedPathException;

/**
 * An abstract class that can be used to build a comparator that leverages Spring's PropertyAccessor framework.
 * Natural sort ordering can be specified for String objects within the subclasses.
 *
 * @see com.garnorio.core.page.support.SpringMultiplePropertiesComparator
 */
public abstract class AbstractSpringPropertyComparator {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * One wrapper serves every lookup and is re-pointed at each object before reading, so one
     * instance must not compare on more than one thread at a time.
     */
    private final CustomBeanWrapperImpl beanWrapper = new CustomBeanWrapperImpl(false);

    /**
     * Obtains the property of the object at the specified path. The path can be a nested path using Spring's property
     * expression syntax.
     *
     * @return null if the value could not be determined or was null
     */
    protected Object getPropertyValue(final Object obj, final String path) {
        // A null bean yields a null property, which compareObjectProperty sorts to the end.
        if (obj == null) {
            return null;
        } else {
            try {
                beanWrapper.setWrappedInstance(obj);
                Object propValue = beanWrapper.getPropertyValue(path);
                // An Optional as the final value is unwrapped so that an empty Optional sorts like
                // null.
                if (propValue instanceof Optional) {
                    propValue = ((Optional<?>) propValue).orElse(null);
                }
                return propValue;
            } catch (final NullValueInNestedPathException e) {
                logger.info("PropertyComparator could not access property - treating as null for sorting", e);
                return null;
            }
        }
    }

    /**
     * Compare objects o1 and o2 by examining the properties specified by sortProperty. Allows nested path.
     *
     * @return a negative number, zero, or a positive number
     */
    protected <T extends Comparable<T>> int compareObjectProperty(final Object o1, final Object o2, final String sortProperty,
            final boolean ascendingOrder, final boolean ignoreCase) {
        final T leftProperty = (T) getPropertyValue(o1, sortProperty);
        final T rightProperty = (T) getPropertyValue(o2, sortProperty);
        // Sort objects that have a null in the property to the end of the list
        if (leftProperty == null) {
            // Nulls go last whatever the direction, because these returns come before the sign
            // flip at the end.
            return rightProperty == null ? 0 : 1;
        } else if (rightProperty == null) {
            return -1;
        }
        int result;
        try {
            // Only two Strings use natural ordering. Mixed types fall through to compareTo and may
            // throw.
            if ((leftProperty instanceof String) && (rightProperty instanceof String)) {
                final Comparator<String> comp = ignoreCase ? NaturalOrderComparator.CASE_INSENSITIVE_ORDER
                        : NaturalOrderComparator.CASE_SENSITIVE_ORDER;
                result = comp.compare((String) leftProperty, (String) rightProperty);
            } else {
                result = leftProperty.compareTo(rightProperty);
            }
        } catch (final RuntimeException e) {
            logger.warn("Failed to sort objects [" + o1 + "] and [" + o2 + "] on property " + sortProperty, e);
            // treat as equal in order to maintain the original ordering
            return 0;
        }
        return ascendingOrder ? result : -result;
    }
}
