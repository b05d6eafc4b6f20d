/*
 * Checks that SpringEnvironmentPropertyManager reads one required property from a Spring
 * environment and converts it to the requested type. It also checks that a missing or
 * unconvertible value raises PropertyException with the matching PropertyMessages code. Each test
 * builds a fresh manager over a one-entry property source through manager().
 */
package com.garnorio.core.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnorio.core.message.impl.MessageLookup;
import com.garnorio.core.properties.api.PropertyException;
import com.garnorio.core.validation.impl.LiteralMessageInterpolator;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.orm.jpa.vendor.Database;

/**
 * Typed required properties, as JpaConfigUtil and RestConfigUtil read them: a present value is
 * converted, a missing or unconvertible one fails with its property message.
 */
class SpringEnvironmentPropertyManagerTest {

    /**
     * Builds a standard environment with one extra entry. The manager is wired to an exception
     * handler whose message lookup starts from an empty StaticMessageSource, and the tests assert
     * codes and arguments rather than resolved text.
     */
    private SpringEnvironmentPropertyManager manager(String name, String value) {
        StandardEnvironment env = new StandardEnvironment();
        // addFirst gives the test entry precedence over the system properties and environment
        // variables that a StandardEnvironment already holds.
        env.getPropertySources().addFirst(new MapPropertySource("test", Collections.<String, Object> singletonMap(name, value)));
        return new SpringEnvironmentPropertyManager(env,
                new PropertyExceptionHandler(new MessageLookup(new LiteralMessageInterpolator(), new StaticMessageSource())));
    }

    @Test
    void convertsARequiredValueToTheAskedType() {
        assertEquals(Database.POSTGRESQL, manager("db", "POSTGRESQL").getRequiredPropertyValue("db", Database.class));
        // The value carries a leading space, so this passes only if conversion tolerates it; the
        // primitive int.class result comes back boxed and equals Integer 30.
        assertEquals(Integer.valueOf(30), manager("timeout", " 30").getRequiredPropertyValue("timeout", int.class));
    }

    @Test
    void missingRequiredValueFails() {
        // Only 'other' is defined, so looking up 'db' finds nothing, and the exception carries the
        // missing name as its 'propertyName' argument.
        PropertyException e = assertThrows(PropertyException.class,
                () -> manager("other", "1").getRequiredPropertyValue("db", Database.class));
        assertEquals(PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_EXIST.getCode(), e.getErrorCode());
        assertEquals("db", e.getMessageValue().getArgument("propertyName", String.class));
    }

    @Test
    void unconvertibleValueFails() {
        // ORACLE9 is not a Database enum constant, so the value exists but cannot convert, which
        // gives a different code from the missing case.
        PropertyException e = assertThrows(PropertyException.class,
                () -> manager("db", "ORACLE9").getRequiredPropertyValue("db", Database.class));
        assertEquals(PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT.getCode(), e.getErrorCode());
    }
}
