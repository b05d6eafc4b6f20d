package com.garnorio.core.entitykey.hateoas;

import com.garnorio.core.util.KeyValue;

import java.util.Set;

/**
 * One source of links for an entity; a registry asks every registered property and merges the
 * results.
 */
public interface IHateoasProperty {

    /**
     * Get a property key/value returning set.
     *
     * @return the name value representation of a field. the field name is used as the key and the url is the value. If it's not applicable return
     *         an empty set.
     */
    Set<KeyValue<String, String>> getHateoasFields(Object entity);
}
