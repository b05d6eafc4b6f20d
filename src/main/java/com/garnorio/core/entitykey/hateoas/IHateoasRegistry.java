/*
 * Contract for collecting every link name and URI pair that applies to an entity.
 */
package com.garnorio.core.entitykey.hateoas;

import com.garnorio.core.util.KeyValue;

import java.util.List;

public interface IHateoasRegistry {
    List<KeyValue<String, String>> getHateoasFields(Object entity);
}
