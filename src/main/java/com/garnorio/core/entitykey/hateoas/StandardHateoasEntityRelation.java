/*
 * Produces a relation link of the form v1/{source uri name}/{entity id}/{target uri name}, turning
 * each entity type into its URI name through the entity type registry.
 */
package com.garnorio.core.entitykey.hateoas;

import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;
import com.google.common.base.Optional;

import org.springframework.web.util.UriComponentsBuilder;

public class StandardHateoasEntityRelation extends HateoasEntityLink {
    private final IEntityTypeRegistry registry;

    private final String entityTypeTo;

    public StandardHateoasEntityRelation(IEntityTypeRegistry registry, String entityTypeFrom, String entityTypeTo,
            String linkName) {
        super(entityTypeFrom, linkName);
        this.registry = registry;
        this.entityTypeTo = entityTypeTo;
    }

    @Override
    public void constructUri(UriComponentsBuilder uriComponentsBuilder, IEntity entity) {
        // For example, with the source type registered under "projects", the target type under
        // "versions" and an id of 42, this appends v1/projects/42/versions.
        uriComponentsBuilder.pathSegment("v1", getUriName(getEntityTypeFrom()), String.valueOf(entity.getId()),
                getUriName(entityTypeTo));
    }

    private String getUriName(String entityType) {
        Optional<String> uriName = registry.getUriName(entityType);
        // Falls back to the raw type code when the registry has no URI name, so an unregistered
        // type still yields a link.
        return uriName.isPresent() ? uriName.get() : entityType;
    }

}
