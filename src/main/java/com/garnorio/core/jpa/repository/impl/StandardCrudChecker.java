/*
 * Enforces create, read, update and delete permissions for entities of type ET. Each check builds
 * a permission name from a PermissionVerb and the configured stem, then asks the permission
 * checker. Read, update and delete scope the check to the entity's own key when it is an IEntity,
 * and otherwise to its owner key. Create uses only the owner key. A null key means the overall,
 * unscoped permission is checked.
 */
package com.garnorio.core.jpa.repository.impl;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntity;
import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.jpa.repository.ICrudChecker;
import com.garnorio.core.permissions.api.PermissionVerb;
import com.garnorio.core.security.IPermissionChecker;

public class StandardCrudChecker<ET> implements ICrudChecker<ET> {

	private final IPermissionChecker permissionChecker;

	private final String permissionStem;

	private final ExceptionHandler exceptionHandler;

	public StandardCrudChecker(ExceptionHandler exceptionHandler, IPermissionChecker permissionChecker, String permissionStem) {
		this.exceptionHandler = exceptionHandler;
		this.permissionChecker = permissionChecker;
		this.permissionStem = permissionStem;
	}

	/**
	 * On denial, a second lookup asks whether the caller holds READ in the same scope and passes
	 * that to createAuthorizationException, so the exception thrown can depend on it; for
	 * checkRead this repeats the failed lookup and yields false.
	 */
	private void check(String permission, EntityKey entityKey) {
		boolean canDo = entityKey == null ? permissionChecker.hasOverallPermission(permission) : permissionChecker.hasScopedPermission(permission, entityKey);
		if (!canDo) {
			String read = PermissionVerb.READ.getPermission(permissionStem);
			boolean canRead = entityKey == null ? permissionChecker.hasOverallPermission(read) : permissionChecker.hasScopedPermission(read, entityKey);
			throw exceptionHandler.createAuthorizationException(canRead);
		}
	}

	@Override
	public void checkRead(ET persistentEntity) {
		EntityKey entityKey = getEntityKey(persistentEntity);
		check(PermissionVerb.READ.getPermission(permissionStem), entityKey);
	}

	@Override
	public void checkCreate(ET argumentEntity) {
		EntityKey entityKey = getOwnerEntityKey(argumentEntity);
		check(PermissionVerb.CREATE.getPermission(permissionStem), entityKey);
	}

	@Override
	public void checkUpdate(ET persistentEntity, ET argumentEntity) {
		EntityKey entityKey = getEntityKey(persistentEntity);
		check(PermissionVerb.UPDATE.getPermission(permissionStem), entityKey);
	}

	@Override
	public void checkDelete(ET persistentEntity) {
		EntityKey entityKey = getEntityKey(persistentEntity);
		check(PermissionVerb.DELETE.getPermission(permissionStem), entityKey);
	}

	/**
	 * An IEntity is scoped by its own key; any other object falls back to the owner key, which is
	 * null here.
	 */
	private EntityKey getEntityKey(ET entity) {
		if (entity instanceof IEntity) {
			return EntityKey.entityKey((IEntity) entity);
		}
		return getOwnerEntityKey(entity);
	}

	/**
	 * Returning null makes every create check, and checks on entities that are not IEntity, use
	 * overall permission; subclasses override this to scope by an owning entity.
	 */
	protected EntityKey getOwnerEntityKey(ET entity) {
		return null;
	}
}
