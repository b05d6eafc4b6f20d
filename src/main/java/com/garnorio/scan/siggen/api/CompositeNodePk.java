/*
 * Key of a scan node, made of a node id and a scan UUID and serialised to JSON through Jackson as
 * nodeId and scanId. It is built either from JSON or by copying any ICompositeNodePk. equals and
 * hashCode use both fields, so two keys match only when the node id and the scan id both match.
 */
package com.garnorio.scan.siggen.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

import javax.validation.constraints.NotNull;

public class CompositeNodePk implements ICompositeNodePk {
	@NotNull
	@JsonProperty("nodeId")
	private final Long nodeId;

	@NotNull
	@JsonProperty("scanId")
	private final UUID scanId;

	@JsonCreator
	public CompositeNodePk(@JsonProperty("nodeId") Long nodeId, @JsonProperty("scanId") UUID scanId) {
		this.nodeId = nodeId;
		this.scanId = scanId;
	}

	public CompositeNodePk(ICompositeNodePk compositeNodePk) {
		// A null source fails with IllegalArgumentException before any field is read.
		Preconditions.checkArgument(compositeNodePk != null, "Composite node pk must be initialized.");
		this.nodeId = compositeNodePk.getId();
		this.scanId = compositeNodePk.getScanId();
	}

	/**
	 * Kept out of the JSON so the id appears only once, under nodeId.
	 */
	@JsonIgnore
	@Override
	public Long getId() {
		return getNodeId();
	}

	public Long getNodeId() {
		return nodeId;
	}

	@Override
	public UUID getScanId() {
		return scanId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(nodeId, scanId);
	}

	@Override
	public boolean equals(Object otherObject) {
		if (this == otherObject) {
			return true;
		}
		// Because classes are compared with getClass, an instance of a subclass never equals a
		// plain CompositeNodePk.
		if (null == otherObject || getClass() != otherObject.getClass()) {
			return false;
		}
		CompositeNodePk otherCompositeNodePk = (CompositeNodePk) otherObject;
		return Objects.equals(nodeId, otherCompositeNodePk.getNodeId()) &&
				Objects.equals(scanId, otherCompositeNodePk.getScanId());
	}

	@Override
	public String toString() {
		return com.google.common.base.Objects
				.toStringHelper(this)
				.omitNullValues()
				.add("nodeId", nodeId)
				.add("scanId", scanId)
				.toString();
	}
}
