/*
 * A base handler for one entity type that stores the type code, URI name, optional permission stem
 * and entity bean class, and builds its existence check and summary lookups on the single-id
 * retrieve, which comes through the interface and is not defined here. The bulk retrieve and
 * retrieveSummaries loop over that single-id call. Subclasses can override convertToSummary to
 * reduce each loaded entity to a lighter summary form. Related entities and entity descriptions
 * are empty by default.
 */
package com.garnorio.core.entitykey.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.spi.IEntityTypeHandler;
import com.garnorio.core.util.ConvertibleBean;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractEntityTypeHandler<T extends IEntity> implements IEntityTypeHandler<T> {

	private final String entityType;

	private final String entityTypeUriName;

	private final Class<? extends ConvertibleBean<T>> entityClass;

	private final String permissionStem;

	public AbstractEntityTypeHandler(final String entityType, final String entityTypeUriName,
			final Class<? extends ConvertibleBean<T>> entityClass) {
		// With this constructor the permission stem stays null, so getPermissionStem returns an
		// empty Optional.
		this(entityType, entityTypeUriName, null, entityClass);
	}

	public AbstractEntityTypeHandler(final String entityType, final String entityTypeUriName,
			final String permissionStem, final Class<? extends ConvertibleBean<T>> entityClass) {
		this.entityType = entityType;
		this.entityTypeUriName = entityTypeUriName;
		this.permissionStem = permissionStem;
		this.entityClass = entityClass;
	}

	@Override
	public boolean exists(final UUID entityId) {
		// Loads the whole entity just to test presence, so a subclass with a cheaper existence
		// check can override this.
		return retrieve(entityId).isPresent();
	}

	@Override
	public String getEntityClassName() {
		// A handler built without a bean class reports a null name, so the registry stores no
		// class-to-type mapping for it and leaves its type out of getEntityTypes.
		return entityClass == null ? null : entityClass.getName();
	}

	@Override
	public String getEntityType() {
		return entityType;
	}

	@Override
	public String getEntityTypeUriName() {
		return entityTypeUriName;
	}

	@Override
	public Set<EntityKey> getRelatedAuthorizationEntities(final UUID entityId) {
		// Default implementation does not have any related entities
		return Collections.emptySet();
	}

	@Override
	public Optional<String> getPermissionStem() {
		return Optional.ofNullable(permissionStem);
	}

	@Override
	public Optional<? extends IEntity> retrieveSummary(final UUID entityId) {
		final Optional<T> entity = retrieve(entityId);
		// A found entity is passed through convertToSummary; an absent one stays empty.
		return entity.isPresent() ? Optional.of(convertToSummary(entity.get())) : Optional.empty();
	}

	@Override
	public Map<UUID, ? extends IEntity> retrieveSummaries(final Collection<UUID> ids) {
		// Ids that are not found have no entry in the result map; they are not mapped to null.
		final Map<UUID, T> entityMap = retrieve(ids);
		final Map<UUID, IEntity> summaryMap = Maps.newHashMap();
		for (final Map.Entry<UUID, T> entry : entityMap.entrySet()) {
			summaryMap.put(entry.getKey(), convertToSummary(entry.getValue()));
		}
		return summaryMap;
	}

	/**
	 * Makes one single-id retrieve per id, so N ids cost N lookups. Repeated ids collapse into one
	 * map key, and an empty collection gives an empty map.
	 */
	protected Map<UUID, T> retrieve(final Collection<UUID> ids) {
		final Map<UUID, T> map = Maps.newHashMap();
		for (final UUID id : ids) {
			final Optional<T> entity = retrieve(id);
			if (entity.isPresent()) {
				map.put(id, entity.get());
			}
		}
		return map;
	}

	protected IEntity convertToSummary(final T entity) {
		// Identity by default, so a summary is the full entity unless a subclass overrides this.
		return entity;
	}

	@Override
	public Optional<EntityDescription> getEntityDescription(final UUID entityId) {
		return Optional.empty();
	}

}
