/*
 * Answers permission questions for the user in the current user context, combining overall
 * permissions already held in that context with lookups through the authorization provider. The
 * has methods return booleans and yield false when there is no current user, while the check
 * methods throw the handler's authorization exception. In every check the context permission is
 * consulted first and, when present, makes the provider lookup unnecessary, including for scoped
 * checks whatever the entity key.
 */
package com.garnorio.core.security.impl;

import com.garnorio.core.auth.IUser;
import com.garnorio.core.auth.IUserContext;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.exception.ExceptionHandler;
import com.garnorio.core.security.IAuthorizationProvider;
import com.garnorio.core.security.IPermissionChecker;

import java.util.Set;
import java.util.UUID;

import org.springframework.util.Assert;

/**
 * See {@link IPermissionChecker} for information.
 */
public class PermissionChecker implements IPermissionChecker {

	private final IUserContext userContext;
	private final IAuthorizationProvider authorizationProvider;
	private final ExceptionHandler exceptionHandler;

	/**
	 * Constructor. All arguments are required.
	 */
	public PermissionChecker(IUserContext userContext,
			IAuthorizationProvider authorizationProvider,
			ExceptionHandler exceptionHandler) {
		this.userContext = userContext;
		this.authorizationProvider = authorizationProvider;
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * Returns null both when no user is in context and when the user has no id; callers treat
	 * either case as having no user.
	 */
	private UUID getCurrentUserId() {
		final IUser currentUser = this.userContext.getCurrentUser();
		if (currentUser == null) {
			return null;
		}
		return currentUser.getId();
	}

	/**
	 * Turns a missing user into the authorization exception for methods that cannot proceed
	 * without an id.
	 */
	private UUID assertCurrentUserId() {
		final UUID id = getCurrentUserId();
		if (id == null) {
			throw this.exceptionHandler.createAuthorizationException(true);
		}
		return id;
	}

	private boolean hasInContext(final String requiredPermission) {
		return this.userContext.currentUserHasOverallPermission(requiredPermission);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.IPermissionChecker#hasOverallPermission(java.lang.String)
	 */
	@Override
	public boolean hasOverallPermission(String requiredPermission) {
		final UUID userId = getCurrentUserId();
		// Short-circuit order: no user gives false without touching the context or provider; a
		// context-held overall permission gives true without a provider call.
		return userId != null
				&& (hasInContext(requiredPermission) || this.authorizationProvider
						.hasOverallPermission(userId, requiredPermission));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.IPermissionChecker#hasScopedPermission(java.lang.String,
	 *      com.garnorio.core.entitykey.api.EntityKey)
	 */
	@Override
	public boolean hasScopedPermission(String requiredPermission,
			EntityKey entityKey) {
		final UUID userId = getCurrentUserId();
		return userId != null
				&& (hasInContext(requiredPermission) || this.authorizationProvider
						.hasScopedPermission(userId, requiredPermission,
								entityKey));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.IPermissionChecker#checkOverallPermission(java.lang.String)
	 */
	@Override
	public void checkOverallPermission(String requiredPermission) {
		// Because hasInContext runs first, a permission held in the context passes before any user
		// id is required; only when it is absent does assertCurrentUserId run, throwing if there
		// is no user, before the provider is asked.
		if (!hasInContext(requiredPermission)
				&& !this.authorizationProvider.hasOverallPermission(
						assertCurrentUserId(), requiredPermission)) {
			throw this.exceptionHandler.createAuthorizationException(true);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.IPermissionChecker#checkScopedPermission(java.lang.String,
	 *      com.garnorio.core.entitykey.api.EntityKey)
	 */
	@Override
	public void checkScopedPermission(String requiredPermission,
			EntityKey entityKey) {
		// Same order as the overall check; the context permission is overall, so it satisfies any
		// entity key.
		if (!hasInContext(requiredPermission)
				&& !this.authorizationProvider.hasScopedPermission(
						assertCurrentUserId(), requiredPermission, entityKey)) {
			throw this.exceptionHandler.createAuthorizationException(true);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.IPermissionChecker#getPermittedEntityInfo(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public IPermissionChecker.PermittedEntityInfo getPermittedEntityInfo(
			String requiredPermission, String entityType) {
		final UUID userId = getCurrentUserId();
		if (userId == null) {
			// With no current user the result reports false, false and no scope keys instead of
			// throwing.
			return new IPermissionChecker.PermittedEntityInfo(false, false, null);
		}

		final boolean isPermitted = hasInContext(requiredPermission)
				|| this.authorizationProvider.hasOverallPermission(userId,
						requiredPermission);
		if (isPermitted) {
			// An overall permission covers every entity, so no key set is fetched.
			return new IPermissionChecker.PermittedEntityInfo(true, true, null);
		}

		// Only users without an overall permission get the set of entity keys of the given type
		// they are permitted on.
		final Set<EntityKey> scopeKeys = this.authorizationProvider
				.getScopedKeysUserPermitted(userId, requiredPermission,
						entityType);
		return new IPermissionChecker.PermittedEntityInfo(true, false, scopeKeys);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.IPermissionChecker#getOverallCurrentUserPermissions()
	 */
	@Override
	public Set<String> getOverallCurrentUserPermissions() {
		// Unlike the has methods, this listing throws when no user is in context.
		final UUID userId = assertCurrentUserId();
		return this.authorizationProvider.getOverallUserPermissions(userId);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.garnorio.core.security.IPermissionChecker#getScopedCurrentUserPermissions(com.garnorio.core.entitykey.api.EntityKey)
	 */
	@Override
	public Set<String> getScopedCurrentUserPermissions(EntityKey scopeEntityKey) {
		// Spring's Assert.notNull throws IllegalArgumentException for a null key before any user
		// lookup.
		Assert.notNull(scopeEntityKey);
		final UUID userId = assertCurrentUserId();
		return this.authorizationProvider.getScopedUserPermissions(userId,
				scopeEntityKey);
	}

}
