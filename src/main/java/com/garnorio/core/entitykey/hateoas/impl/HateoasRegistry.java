/*
 * Holds an ordered list of link properties. For an entity, it asks each property in registration
 * order for its fields and joins the results into one list. Properties are added through register
 * and never removed. toString prints a count header followed by one property per line.
 */
package com.garnorio.core.entitykey.hateoas.impl;

import com.garnorio.core.entitykey.hateoas.IHateoasProperty;
import com.garnorio.core.entitykey.hateoas.IHateoasRegistry;
import com.garnorio.core.util.KeyValue;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.Assert;

/**
 * Register  some properties and return registered values for a given type of entity
 */
public class HateoasRegistry implements IHateoasRegistry {

    private final List<IHateoasProperty> properties;

    public HateoasRegistry() {
        properties = Lists.newArrayList();
    }

    public void register(IHateoasProperty property) {
        // Rejecting null here means the lookup loop never calls a method on a null property.
        Assert.notNull(property);
        properties.add(property);
    }

    @Override
    public List<KeyValue<String, String>> getHateoasFields(Object entity) {
        List<KeyValue<String, String>> propValues = Lists.newArrayList();
        for (IHateoasProperty hateoasProperty : properties) {
            final Set<KeyValue<String, String>> hateoasFieldSet = hateoasProperty.getHateoasFields(entity);
            // A null or empty set from a property is skipped. Duplicates across properties are
            // kept, because the result is a list rather than a set.
            if (CollectionUtils.isNotEmpty(hateoasFieldSet)) {
                propValues.addAll(hateoasFieldSet);
            }
        }
        // Each call returns a new mutable list, which is empty when nothing applies.
        return propValues;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(getClass().getSimpleName())
                .append(":")
                .append(System.lineSeparator());

        b.append("#")
                .append(properties.size())
                .append(" entries")
                .append(System.lineSeparator());

        for (IHateoasProperty item : properties) {
            b.append("  ")
                    .append(item)
                    .append(System.lineSeparator());
        }

        return b.toString();
    }
}
