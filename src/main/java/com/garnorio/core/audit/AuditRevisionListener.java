/*
 * Hibernate Envers listener that stamps each revision with the current user's name and collects
 * the keys of entities related to each changed entity. Spring injects the application context, and
 * afterPropertiesSet then copies the user context and entity-type registry beans into static
 * fields that every listener instance reads. Both must be set before any revision is written, or
 * setUserName and entityChanged fail on null.
 */
package com.garnorio.core.audit;

import com.garnorio.core.auth.IUserContext;
import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.entitykey.api.IEntityTypeRegistry;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

import org.hibernate.envers.EntityTrackingRevisionListener;
import org.hibernate.envers.RevisionType;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AuditRevisionListener implements EntityTrackingRevisionListener,
		ApplicationContextAware, InitializingBean {

	/**
	 * Static so that every instance of the listener, including one created outside Spring, reads
	 * the beans stored by the Spring-managed instance.
	 */
	private static IUserContext userContext;
	private static IEntityTypeRegistry registry = null;

	private ApplicationContext applicationContext = null;

	private static void setRegistry(final IEntityTypeRegistry typeRegistry) {
		registry = typeRegistry;
	}

	private static void setUserContext(final IUserContext context) {
		userContext = context;
	}

	@Override
	public void afterPropertiesSet() {
		// Relies on Spring calling setApplicationContext first; getBean throws if there is no
		// single matching bean.
		setUserContext(this.applicationContext.getBean(IUserContext.class));
		setRegistry(this.applicationContext.getBean(IEntityTypeRegistry.class));

	}

	@Override
	public void entityChanged(final Class entityClass, final String entityName,
			final Serializable entityId, final RevisionType revisionType,
			final Object revisionEntity) {

		// Entities whose id is not a UUID, and revision objects of any other type, are ignored
		// here.
		if (entityId instanceof UUID) {
			if (revisionEntity instanceof AuditRevisionEntity) {
				final AuditRevisionEntity auditRevisionEntity = (AuditRevisionEntity) revisionEntity;
				final UUID entityUuid = (UUID) entityId;
				setUserName(auditRevisionEntity);

				// Each call adds to the collection, so when several entities change in one revision
				// the related keys of all of them are kept.
				final Collection<EntityKey> entityKeyList = registry
						.getRelatedAuditEntities(entityName, entityUuid);
				auditRevisionEntity.getRelatedEntities().addAll(entityKeyList);
			}
		}
	}

	@Override
	public void newRevision(final Object revisionEntity) {
		if (revisionEntity instanceof AuditRevisionEntity) {
			final AuditRevisionEntity auditRevisionEntity = (AuditRevisionEntity) revisionEntity;
			// The name is set again in entityChanged, so it reflects whoever is the current user
			// at the last call.
			setUserName(auditRevisionEntity);
		}
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	private void setUserName(final AuditRevisionEntity revisionEntity) {
		final String username = userContext.getCurrentUserName();
		revisionEntity.setUsername(username);
	}

}
