package com.garnorio.core.entitykey.entitytype;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Checks whether a particular EntityType is defined. This is done with reflection by getting the values of the String
 * fields of the {@code EntityTypes} class, and adding each of the fields values to the List entityTypeList.
 *
 */

public final class EntityTypeValidator {

    /**
     * Filled once when the class loads and only read afterwards; lookup is a linear scan over a
     * few dozen entries.
     */
    private static List<String> entityTypeList = Lists.newArrayList();

    static {
        Class<?> entityTypesClass = EntityTypes.class;
        Field[] fields = entityTypesClass.getFields();

        for (Field field : fields) {
            // Only String constants count, so any non-String field added to EntityTypes is
            // ignored.
            if (field.getType().equals(String.class)) {
                try {
                    // A null target is allowed because the fields are static; the swallowed
                    // exceptions cannot arise for public static fields.
                    entityTypeList.add((String) field.get(null));
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
        }
    }

    private EntityTypeValidator() {
        // Private to prevent utility class instantiation
    }

    /**
     * @param suspectedEntityType
     *                                value to look up in {@code EntityTypes}
     * @return true if entityType is a defined EntityType, false otherwise.
     */
    public static boolean isEntityType(final String suspectedEntityType) {
        // A null argument returns false, since no constant holds null.
        return entityTypeList.contains(suspectedEntityType);
    }

}
