/*
 * Hibernate Envers revision record stored in table REVINFO. It inherits the revision id and
 * millisecond timestamp and adds the acting user's name and the keys of entities tied to the
 * revision. AuditRevisionListener fills both fields while a revision is written.
 */
package com.garnorio.core.audit;

import com.garnorio.core.entitykey.api.EntityKey;
import com.garnorio.core.jpa.impl.PersistenceUnitManagedClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;
import org.hibernate.envers.DefaultRevisionEntity;
import org.hibernate.envers.RevisionEntity;

@PersistenceUnitManagedClass(persistenceUnitName = "BDSHub")
@Entity
@RevisionEntity(AuditRevisionListener.class)
@Table(name = "REVINFO")
public class AuditRevisionEntity extends DefaultRevisionEntity {

	/**
	 * FastDateFormat is thread-safe, so one shared UTC instance serves every entity.
	 */
	private static final FastDateFormat formatMs = FastDateFormat.getInstance(
			"yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));

	private String username;

	/**
	 * The custom user type splits each EntityKey into an entity_type column and an entity_id
	 * column in the element-collection table.
	 */
	@Type(type = "com.garnorio.core.jpa.customtype.EntityKeyUserType")
	@Columns(columns = { @Column(name = "entity_type"),
			@Column(name = "entity_id") })
	@ElementCollection
	private Collection<EntityKey> relatedEntities = new ArrayList<EntityKey>();

	public String getDateTime() {
		// Example: timestamp 1500 gives "1970-01-01T00:00:01.500", whatever the server's time
		// zone.
		return formatMs.format(new Date(getTimestamp()));
	}

	public Collection<EntityKey> getRelatedEntities() {
		return this.relatedEntities;
	}

	public String getUsername() {
		return this.username;
	}

	public void setRelatedEntities(final Collection<EntityKey> relatedEntities) {
		this.relatedEntities = relatedEntities;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

}
