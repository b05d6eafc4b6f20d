/*
 * Read-only view of one node in a scan tree: its key, parent, type, path, name, archive context,
 * size, hashes and deep counts, plus the signature pair chosen for matching.
 */
package com.garnorio.scan.siggen.api;

import com.garnorio.kb.match.api.SignaturePair;
import com.garnorio.scan.scanner.api.NodeType;
import com.google.common.base.Optional;

public interface ICompositeNode {
	ICompositeNodePk getPk();

	int getDeepFileCount();

	int getDeepDirectoryCount();

	Long getId();

	NodeType getType();

	Long getParentId();

	String getPath();

	String getName();

	long getSize();

	String getMd5();

	String getSha1();

	String getCleanSha1();

	String getArchiveContext();

	Optional<SignaturePair> getPrioritySignaturePair();
}
