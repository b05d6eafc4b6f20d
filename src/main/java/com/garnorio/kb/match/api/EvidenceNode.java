package com.garnorio.kb.match.api;

import com.telnovia.blackduck.common.api.SignatureType;

/**
 * An abstraction of a Node that matched evidence to the scanned project
 *
 */
public interface EvidenceNode {
	/**
	 * Each accessor may return null, except where an implementation guarantees otherwise.
	 */
	SignatureType getSignatureType();
	
	Long getSize();

	Integer getFileCount();

	Integer getDirectoryCount();
	
	Integer getComponentCount();

	String getSignatureValue();

	String[] getPathScraps();
	
}
