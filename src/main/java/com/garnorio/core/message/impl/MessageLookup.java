/*
 * Turns message definitions into MessageValues by reusing a Bean Validation message interpolator.
 * The definition's code serves as the template, and the named arguments are exposed as constraint
 * attributes so the interpolator can fill each {name} placeholder. The deprecated string-id lookup
 * bypasses the interpolator and asks the Spring MessageSource directly, in the current thread's
 * locale.
 */
package com.garnorio.core.message.impl;

import com.garnorio.core.message.IMessageLookup;
import com.garnorio.core.message.MessageDefinition;
import com.garnorio.core.message.MessageValue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.MessageInterpolator;
import javax.validation.ValidationException;
import javax.validation.metadata.ConstraintDescriptor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Resolves message definitions through the message interpolator: the code (a bundle key in braces)
 * is looked up in the bundles and each {argumentName} in the text is replaced by the argument
 * passed at that name's position.
 */
public class MessageLookup implements IMessageLookup {
    private final MessageInterpolator interpolator;

    private final MessageSource messageSource;

    public MessageLookup(final MessageInterpolator interpolator, final MessageSource messageSource) {
        this.interpolator = interpolator;
        this.messageSource = messageSource;
    }

    @Override
    @Deprecated
    public String lookup(final String messageId, final Object... arguments) {
        // The messageId doubles as the default message, so an unknown id comes back unchanged
        // instead of throwing.
        return messageSource.getMessage(messageId, arguments, messageId, LocaleContextHolder.getLocale());
    }

    @Override
    public MessageValue lookup(final MessageDefinition messageDefinition, final Object... arguments) {
        final List<String> names = messageDefinition.getArgumentNames();
        final Map<String, Object> namedArguments = new LinkedHashMap<>();
        // Names and arguments pair by position up to the shorter list; e.g. names [name, count]
        // with one argument map only name, and a null array adds nothing.
        for (int i = 0; i < names.size() && arguments != null && i < arguments.length; i++) {
            namedArguments.put(names.get(i), arguments[i]);
        }
        // The same read-only map feeds the interpolation and is kept in the returned value.
        final Map<String, Object> attributes = Collections.unmodifiableMap(namedArguments);
        final String message = interpolator.interpolate(messageDefinition.getCode(), new ArgumentContext(attributes));
        return new MessageValue(messageDefinition, message, attributes);
    }

    /**
     * Interpolation context whose constraint attributes are the named message arguments.
     */
    private static final class ArgumentContext implements MessageInterpolator.Context {
        private final ConstraintDescriptor<?> descriptor;

        ArgumentContext(final Map<String, Object> attributes) {
            // Dynamic proxy that answers getAttributes with the named arguments; every other
            // ConstraintDescriptor method returns null.
            descriptor = (ConstraintDescriptor<?>) Proxy.newProxyInstance(ConstraintDescriptor.class.getClassLoader(),
                    new Class<?>[] { ConstraintDescriptor.class },
                    (proxy, method, args) -> "getAttributes".equals(method.getName()) ? attributes : null);
        }

        @Override
        public ConstraintDescriptor<?> getConstraintDescriptor() {
            return descriptor;
        }

        @Override
        public Object getValidatedValue() {
            return null;
        }

        @Override
        public <T> T unwrap(final Class<T> type) {
            throw new ValidationException("Cannot unwrap to " + type);
        }
    }
}
