/*
 * Adds a "permissions" field listing the verbs the current user holds for the serialized value.
 * The stem and scope come from the permissions collector first. Otherwise, for an IEntity, they
 * come from the entity's type via the registry, with the entity's key as scope. If neither source
 * applies, nothing is written.
 */
package com.garnorio.core.json.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;
import com.garnorio.core.json.IHateoasBeanSerializerAddition;
import com.garnorio.core.permissions.api.IPermissionsCollector;
import com.garnorio.core.permissions.api.PermissionStemAndScope;
import com.garnorio.core.permissions.api.PermissionVerb;
import com.garnorio.core.security.IPermissionChecker;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class PermissionsSerializerAddition implements IHateoasBeanSerializerAddition {

	private final IPermissionsCollector permissionsCollector;

	private final IPermissionChecker checker;

	private final IEntityTypeRegistry registry;

	public PermissionsSerializerAddition(IPermissionsCollector permissionsCollector, IPermissionChecker checker, IEntityTypeRegistry registry) {
		this.permissionsCollector = permissionsCollector;
		this.checker = checker;
		this.registry = registry;
	}

	@Override
	public void doAddition(Object value, JsonGenerator jgen) throws IOException {
		PermissionStemAndScope stemAndScope = null;

		// The collector is queried twice, once to test presence and once to fetch the value.
		if (permissionsCollector.retrieve(value).isPresent()) {
			stemAndScope = permissionsCollector.retrieve(value).get();
		} else if (value instanceof IEntity) {
			IEntity entity = (IEntity) value;
			String entityType = entity.getEntityType();
			EntityKey entityKey = EntityKey.entityKey(entity);
			Optional<String> permissionStem = registry.getPermissionStem(entityType);
			// An entity whose type has no registered stem gets no permissions field.
			if (permissionStem.isPresent()) {
				stemAndScope = new PermissionStemAndScope(permissionStem.get(), entityKey);
			}
		}

		if (stemAndScope != null) {

			jgen.writeObjectField("permissions", getValidPermissions(stemAndScope));
		}
	}

	private List<PermissionVerb> getValidPermissions(PermissionStemAndScope stemAndScope) {
		Set<String> permissions;

		// With a scope key, the user's permissions within that entity are used; without one, only
		// the overall permissions.
		Optional<EntityKey> entityKey = stemAndScope.getScopeEntityKey();
		if (entityKey.isPresent()) {
			permissions = this.checker.getScopedCurrentUserPermissions(entityKey.get());
		} else {
			permissions = this.checker.getOverallCurrentUserPermissions();
		}
		String stem = stemAndScope.getStem();
		// Filters the user's permission strings down to the verbs formed with this stem.
		return PermissionVerb.getPermissionStemVerbs(permissions, stem);
	}

}
