/*
 * Embeddable composite key that pairs a node id with the UUID of the scan the node belongs to, so
 * node identity is unique per pair rather than per id alone. equals and hashCode both use the two
 * fields, so two keys are equal exactly when both id and scanId match.
 */
package com.garnorio.scan.siggen.entity;

import com.garnorio.core.annotation.DoNotUse;
import com.garnorio.scan.siggen.api.ICompositeNodePk;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

@Embeddable
public class ECompositeNodePk implements Serializable, ICompositeNodePk {
	private Long id;

	/**
	 * Stored through the custom Hibernate type registered as "uuid-custom".
	 */
	@Column(name = "scan_id")
	@Type(type = "uuid-custom")
	private UUID scanId;

	@DoNotUse("to support JPA")
	public ECompositeNodePk() {
	}

	public ECompositeNodePk(Long id, UUID scanId) {
		this.id = id;
		this.scanId = scanId;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public UUID getScanId() {
		return scanId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, scanId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses an exact class comparison rather than instanceof, so an instance of a subclass
		// never equals a plain key.
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		final ECompositeNodePk other = (ECompositeNodePk) obj;
		return Objects.equals(id, other.getId()) && Objects.equals(scanId, other.scanId);
	}

	@Override
	public String toString() {
		return com.google.common.base.Objects.toStringHelper(this).omitNullValues()
				.add("scanId", getScanId())
				.add("id", getId())
				.toString();
	}
}
