package com.garnorio.core.entitykey.api;

import java.util.List;
import java.util.Map;

/**
 * Methods that apply to all entities to be used during filtering
 */
public interface IFilterableEntity extends IEntity {

    /**
     * Given a list of (filter to apply, the entity fields to be used), match all the rules
     *
     * @return true if all attributes match, else return false
     */
    boolean matches(Map<String, List<String>> filters);
}
