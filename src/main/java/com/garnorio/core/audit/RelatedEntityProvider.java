/*
 * Contract for objects that report the entity keys related to them.
 */
package com.garnorio.core.audit;

import com.garnorio.core.entitykey.api.EntityKey;

import java.util.Collection;

public interface RelatedEntityProvider {

	Collection<EntityKey> getRelatedEntities();

}
