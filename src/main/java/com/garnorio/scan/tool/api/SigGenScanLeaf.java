/*
 * Holds one immutable entry of a scan tree, linked to another entry by parentId, with its URI,
 * archive context, path, name, size and up to two signature strings. getSignatures turns the two
 * signature strings into a map keyed by ClientSignatureType. equals and hashCode compare all nine
 * fields.
 */
package com.garnorio.scan.tool.api;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;

public class SigGenScanLeaf {
	private final int id;
	private final int parentId;
	private final String uri;
	private final String archiveContext;
	private final String path;
	private final String name;
	private final Long size;
	private final String sha1;
	private final String cleanSha1;

	public SigGenScanLeaf(int id, int parentId, String uri, String archiveContext, String path, String name, Long size, String sha1, String cleanSha1) {
		this.id = id;
		this.parentId = parentId;
		this.uri = uri;
		this.archiveContext = archiveContext;
		this.path = path;
		this.name = name;
		this.size = size;
		this.sha1 = sha1;
		this.cleanSha1 = cleanSha1;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getUri() {
		return uri;
	}

	public String getArchiveContext() {
		return archiveContext;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public Long getSize() {
		return size;
	}

	public String getSha1() {
		return sha1;
	}

	public String getCleanSha1() {
		return cleanSha1;
	}

	/**
	 * Only non-null values are added, because ImmutableMap rejects nulls. With sha1 "a1" and
	 * cleanSha1 null the result is {FILE_SHA1=a1}, and with both null it is an empty map. Entries
	 * keep insertion order, so FILE_SHA1 comes first.
	 */
	public Map<ClientSignatureType, String> getSignatures() {
		ImmutableMap.Builder<ClientSignatureType, String> builder = ImmutableMap.builder();
		if (sha1 != null) {
			builder.put(ClientSignatureType.FILE_SHA1, sha1);
		}
		if (cleanSha1 != null) {
			builder.put(ClientSignatureType.FILE_CLEAN_SHA1, cleanSha1);
		}
		return builder.build();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getId(), getParentId(), getUri(), getArchiveContext(), getPath(), getName(), getSize(), getSha1(), getCleanSha1());
	}

	@Override
	public boolean equals(Object obj) {
		// Identity shortcut; the instanceof test below also makes null and other types unequal.
		if (obj == this) {
			return true;
		}
		if (obj instanceof SigGenScanLeaf) {
			SigGenScanLeaf other = ((SigGenScanLeaf) obj);
			return Objects.equals(getId(), other.getId()) &&
					Objects.equals(getParentId(), other.getParentId()) &&
					Objects.equals(getUri(), other.getUri()) &&
					Objects.equals(getArchiveContext(), other.getArchiveContext()) &&
					Objects.equals(getPath(), other.getPath()) &&
					Objects.equals(getName(), other.getName()) &&
					Objects.equals(getSize(), other.getSize()) &&
					Objects.equals(getSha1(), other.getSha1()) &&
					Objects.equals(getCleanSha1(), other.getCleanSha1());

		}
		return false;

	}

}
