/*
 * Starts a Spring context from CoreMessagesConfig alone and takes its IMessageLookup bean. The
 * lookup and its bundles must therefore be reachable from that configuration. Each test closes its
 * context through try-with-resources.
 */
package com.garnorio.core.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnorio.core.config.CoreMessagesConfig;
import com.garnorio.core.page.PageMessages;
import com.garnorio.core.properties.PropertyMessages;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The message lookup of the core configuration resolves a code from the core bundles and fills in
 * the arguments by the names the definition gives them.
 */
class CoreMessagesConfigTest {

    @Test
    void looksUpBundleTextWithNamedArguments() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CoreMessagesConfig.class)) {
            IMessageLookup lookup = context.getBean(IMessageLookup.class);

            // The arguments are passed by position but read back by name: the first becomes
            // propertyName, and the class renders as "class java.lang.Integer".
            MessageValue value = lookup.lookup(PropertyMessages.REQUIRED_PROPERTY_DOES_NOT_CONVERT, "hub.db.pool.size", Integer.class);
            assertEquals("Property hub.db.pool.size cannot be converted to class java.lang.Integer", value.getMessage());
            assertEquals("hub.db.pool.size", value.getArgument("propertyName", String.class));

            // A definition from a second bundle resolves through the same lookup, with three
            // arguments filled into its text in order.
            assertEquals("PageRequest.sortField: cannot sort by nosuchfield",
                    lookup.lookup(PageMessages.PAGEREQUEST_ORDERFIELD_INVALID, "PageRequest", "sortField", "nosuchfield").getMessage());
        }
    }

    @Test
    void unknownCodeStaysAsItIs() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CoreMessagesConfig.class)) {
            // A code missing from every bundle yields the braced code itself as the message, not
            // an exception.
            MessageValue value = context.getBean(IMessageLookup.class).lookup(new MessageDefinition("{no.such.code}"));
            assertEquals("{no.such.code}", value.getMessage());
        }
    }
}
