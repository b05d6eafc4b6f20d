/*
 * Lets Spring nested property paths step through Optional values: a present Optional is unwrapped
 * before the next path segment is resolved, and an empty one fails as a null in the path.
 */
package com.garnorio.core.page.support;

import java.util.Optional;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NullValueInNestedPathException;

/**
 * Adds support for Java 8 Optional type used in nested paths.
 *
 */
public class CustomBeanWrapperImpl extends BeanWrapperImpl {

    public CustomBeanWrapperImpl(final boolean registerDefaultEditors) {
        super(registerDefaultEditors);
    }

    @Override
    protected BeanWrapperImpl newNestedPropertyAccessor(final Object object, final String nestedPath) {
        if (object instanceof Optional<?>) {
            final Optional<?> obj = (Optional<?>) object;
            if (obj.isPresent()) {
                return super.newNestedPropertyAccessor(obj.get(), nestedPath);
            } else {
                // An empty Optional has no next object; getPropertyValue in the comparator catches
                // this and sorts the value as null.
                throw new NullValueInNestedPathException(getRootClass(), nestedPath);
            }
        } else {
            return super.newNestedPropertyAccessor(object, nestedPath);
        }
    }
}
