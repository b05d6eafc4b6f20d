/*
 * Builds one named link for an entity, as a HATEOAS field, when the entity's type matches the
 * configured source type. getHateoasFields checks that the value is an IEntity and passes
 * isApplicable. It then starts a URI from the current servlet mapping, lets the subclass append
 * path parts through constructUri, and returns the link name paired with the built URI string.
 */
package com.garnorio.core.entitykey.hateoas;

import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.util.KeyValue;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class HateoasEntityLink implements IHateoasProperty {
    private final String entityTypeFrom;

    private final String linkName;

    public HateoasEntityLink(String entityTypeFrom, String linkName) {
        super();
        this.entityTypeFrom = entityTypeFrom;
        this.linkName = linkName;
    }

    @Override
    public Set<KeyValue<String, String>> getHateoasFields(Object value) {
        ImmutableSet.Builder<KeyValue<String, String>> builder = ImmutableSet.builder();
        // Null and non-entity values both fail instanceof, so they give an empty set rather than
        // an error.
        if (value instanceof IEntity) {
            IEntity entity = (IEntity) value;
            if (isApplicable(entity)) {
                UriComponentsBuilder uriComponentsBuilder = null;
                // fromCurrentServletMapping needs a request bound to the thread and throws
                // IllegalStateException without one. The fallback is an empty builder, so outside
                // a request the link becomes a relative path instead of an absolute URL.
                try {
                    uriComponentsBuilder = ServletUriComponentsBuilder.fromCurrentServletMapping();
                } catch (IllegalStateException e) {
                    uriComponentsBuilder = UriComponentsBuilder.newInstance();
                }
                constructUri(uriComponentsBuilder, entity);
                UriComponents uri = uriComponentsBuilder.build();
                KeyValue<String, String> keyValue = new KeyValue<>(linkName, uri.toUriString());
                builder.add(keyValue);
            }
        }
        return builder.build();
    }

    public boolean isApplicable(IEntity entity) {
        // Objects.equal accepts nulls, so a null source type matches only entities whose type is
        // also null.
        return Objects.equal(entityTypeFrom, entity.getEntityType());
    }

    public String getEntityTypeFrom() {
        return entityTypeFrom;
    }

    public String getLinkName() {
        return linkName;
    }

    /**
     * Receives a builder that holds the servlet base, or nothing, and adds path parts to it in
     * place; the caller builds the URI afterwards.
     */
    public abstract void constructUri(UriComponentsBuilder uriComponentsBuilder, IEntity entity);

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("entityTypeFrom", entityTypeFrom)
                .add("linkName", linkName)
                .toString();
    }
}
