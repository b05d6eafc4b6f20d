/*
 * Collects the node and leaf records of a signature-generation scan, giving each a path relative
 * to the base directory and, for entries reached through archives, an escaped archive context.
 * After an add, when the buffered nodes and leaves together pass FLUSH_THRESHOLD, both lists go to
 * the chunking callback as a partial container view and fresh lists replace them. scanSuccess or
 * scanFailure then builds the final view from what is still buffered, so each chunk and the final
 * view hold separate slices of the scan.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.common.value.HID;
import com.garnorio.scan.fsscanner.api.SigGenScanContainerView;
import com.garnorio.scan.fsscanner.api.SigGenScanNode;
import com.garnorio.scan.fsscanner.util.ProblemUtil;
import com.garnorio.scan.tool.api.NodeType;
import com.garnorio.scan.tool.api.ScanProblem;
import com.garnorio.scan.tool.api.ScanView;
import com.garnorio.scan.tool.api.SigGenScanLeaf;
import com.garnorio.scan.tool.api.util.HidUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.net.UrlEscapers;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Builder for creating SigGenScanNode and SigGenScanLeaf DTOs
 */
public class SigGenScanResultBuilder {
	/**
	 * The check uses a strict greater-than and runs only at flushChunk calls, so 60,000 entries do
	 * not flush but 60,001 do, and a chunk can exceed this by everything added since the last
	 * check.
	 */
	private static final int FLUSH_THRESHOLD = 60_000;

	private final ScanView scanView;

	private List<SigGenScanNode> scanNodes;

	private List<SigGenScanLeaf> scanLeaves;

	private final Consumer<SigGenScanContainerView> chunkingCallback;

	private final HID base;

	private final SigGenScanErrorHandler errorHandler;

	public SigGenScanResultBuilder(final Path baseDir, final ScanView scanView, final Consumer<SigGenScanContainerView> chunkingCallback,
			final SigGenScanErrorHandler errorHandler) {
		this.scanView = Objects.requireNonNull(scanView, "Scan view must be not null");
		this.chunkingCallback = Objects.requireNonNull(chunkingCallback, "Signature generation chunking callback must be not null");

		base = HID.from(baseDir);

		this.errorHandler = Objects.requireNonNull(errorHandler, "Error handler must be not null");

		initializeNodesAndLeaves();
	}

	/**
	 * Adds one directory or archive node and its direct leaves, each leaf taking the node's id as
	 * parent; child nodes are not visited here, so callers add them in separate calls. A flush may
	 * follow once both are buffered.
	 */
	public void addScanNodeAndLeaves(final HID nodeHid, final SigGenScanNodeData node, final int parentId) {
		final boolean isArchive = node.isArchive();
		final NodeType nodeType = isArchive ? NodeType.ARCHIVE : NodeType.DIRECTORY;

		final boolean isRoot = nodeHid.equals(base);
		final String path = getPath(nodeHid, isRoot, nodeType, base);
		final String archiveContext = getArchiveContext(nodeHid, isRoot, nodeType, base);

		final SigGenScanNode scanNode = new SigGenScanNode(
				node.getId(),
				parentId,
				nodeHid.toUriString(),
				archiveContext,
				HidUtil.cleanString(path),
				node.getCleanedName(),
				node.getDeepSize(),
				node.getShallowSize(),
				nodeType,
				node.getDistanceFromRoot(),
				node.getDistanceFromInnerRoot(),
				node.getShallowDirectoryCount(),
				node.getDeepDirectoryCount(),
				node.getDeepFileCount(),
				node.getClientSignatures());
		scanNodes.add(scanNode);

		for (final SigGenScanLeafData child : node.getChildLeaves()) {
			// Inside an archive the leaf HID carries the entry's own scheme so it nests within the
			// archive; otherwise it is a plain child of the directory.
			final HID hid = isArchive
					? HidUtil.buildHID(child.getScheme(), nodeHid, child.getName())
					: HidUtil.buildHID(nodeHid, child.getName());
			final String childPath = getPath(hid, false, NodeType.FILE, base);
			final String childArchiveContext = getArchiveContext(hid, false, NodeType.FILE, base);

			final SigGenScanLeaf leaf = new SigGenScanLeaf(
					child.getId(),
					node.getId(),
					hid.toUriString(),
					childArchiveContext,
					HidUtil.cleanString(childPath),
					child.getCleanedName(),
					child.getSize(),
					child.getSha1(),
					child.getCleanSha1());
			scanLeaves.add(leaf);
		}

		flushChunk();
	}

	/**
	 * Walks the subtree depth-first: first the node, then each child subtree through recursion,
	 * then this node's leaves. Each level may flush twice, so a parent record can land in an
	 * earlier chunk than its descendants, which refer to it only by id.
	 */
	public void addScanNodeTree(final HID rootHid, final SigGenScanNodeData rootNode, final int parentId) {
		final boolean isRootNodeArchive = rootNode.isArchive();
		final NodeType rootNodeType = isRootNodeArchive ? NodeType.ARCHIVE : NodeType.DIRECTORY;

		final boolean isRoot = rootHid.equals(base);
		final String rootPath = getPath(rootHid, isRoot, rootNodeType, base);
		final String rootArchiveContext = getArchiveContext(rootHid, isRoot, rootNodeType, base);

		final SigGenScanNode scanNode = new SigGenScanNode(
				rootNode.getId(),
				parentId,
				rootHid.toUriString(),
				rootArchiveContext,
				HidUtil.cleanString(rootPath),
				rootNode.getCleanedName(),
				rootNode.getDeepSize(),
				rootNode.getShallowSize(),
				rootNodeType,
				rootNode.getDistanceFromRoot(),
				rootNode.getDistanceFromInnerRoot(),
				rootNode.getShallowDirectoryCount(),
				rootNode.getDeepDirectoryCount(),
				rootNode.getDeepFileCount(),
				rootNode.getClientSignatures());
		scanNodes.add(scanNode);

		for (final SigGenScanNodeData childNode : rootNode.getChildNodes()) {
			final HID childNodeHid = isRootNodeArchive
					? HidUtil.buildHID(childNode.getScheme(), rootHid, childNode.getCleanedName())
					: HidUtil.buildHID(rootHid, childNode.getCleanedName());
			addScanNodeTree(childNodeHid, childNode, rootNode.getId());
		}

		// This check lets the buffers be emptied after the whole subtree is added and before this
		// level's leaves are appended.
		flushChunk();

		for (final SigGenScanLeafData childLeaf : rootNode.getChildLeaves()) {
			final HID childLeafHid = isRootNodeArchive
					? HidUtil.buildHID(childLeaf.getScheme(), rootHid, childLeaf.getName())
					: HidUtil.buildHID(rootHid, childLeaf.getName());
			final String childLeafPath = getPath(childLeafHid, false, NodeType.FILE, base);
			final String childLeafArchiveContext = getArchiveContext(childLeafHid, false, NodeType.FILE, base);

			final SigGenScanLeaf leaf = new SigGenScanLeaf(
					childLeaf.getId(),
					rootNode.getId(),
					childLeafHid.toUriString(),
					childLeafArchiveContext,
					HidUtil.cleanString(childLeafPath),
					childLeaf.getCleanedName(),
					childLeaf.getSize(),
					childLeaf.getSha1(),
					childLeaf.getCleanSha1());
			scanLeaves.add(leaf);
		}

		flushChunk();
	}

	/**
	 * Adds a file directly under the base with parent id -1 and path "/", because isRoot is true;
	 * the container walk is skipped, so its archive context is empty. No flush check runs here, so
	 * these leaves stay buffered until a later flush or the final view.
	 */
	public void addRootScanLeaf(final HID leafHid, final SigGenScanLeafData leaf) {
		final String childPath = getPath(leafHid, true, NodeType.FILE, base);
		final String childArchiveContext = getArchiveContext(leafHid, true, NodeType.FILE, base);

		final SigGenScanLeaf scanLeaf = new SigGenScanLeaf(
				leaf.getId(),
				-1,
				leafHid.toUriString(),
				childArchiveContext,
				HidUtil.cleanString(childPath),
				leaf.getCleanedName(),
				leaf.getSize(),
				leaf.getSha1(),
				leaf.getCleanSha1());
		scanLeaves.add(scanLeaf);
	}

	public void addScanProblem(final Throwable failure) {
		errorHandler.addScanProblem(failure);
	}

	/**
	 * Holds only the entries buffered since the last flush, plus the elapsed time and the error
	 * handler's problems; the tool-problem slot is null.
	 */
	public SigGenScanContainerView scanSuccess(final Long timeToScan) {
		return new SigGenScanContainerView(scanView.getBaseDir(), scanView.getHostName(), scanView.getName(), scanView.getScannerVersion(),
				scanView.getSignatureVersion(), scanView.getOwnerEntityKeyToken(), scanView.getCreatedOn(), timeToScan, scanNodes, scanLeaves, null,
				errorHandler.getScanProblemList());
	}

	/**
	 * Reports the failure as a tool problem; nodes, leaves and time are null, so entries buffered
	 * since the last flush are left out.
	 */
	public SigGenScanContainerView scanFailure(final Throwable failure) {
		final ScanProblem scanProblem = new ScanProblem(ProblemUtil.createToolProblem(failure));
		return new SigGenScanContainerView(scanView.getBaseDir(), scanView.getHostName(), scanView.getName(), scanView.getScannerVersion(),
				scanView.getSignatureVersion(), scanView.getOwnerEntityKeyToken(), scanView.getCreatedOn(), null, null, null, scanProblem, errorHandler.getScanProblemList());
	}

	private void flushChunk() {
		if (scanNodes.size() + scanLeaves.size() > FLUSH_THRESHOLD) {
			// Chunk views carry no elapsed time and no problems; these appear only in the final
			// view.
			final SigGenScanContainerView sigGenScanContainer = new SigGenScanContainerView(scanView.getBaseDir(), scanView.getHostName(), scanView.getName(),
					scanView.getScannerVersion(), scanView.getSignatureVersion(), scanView.getOwnerEntityKeyToken(), scanView.getCreatedOn(), null, scanNodes,
					scanLeaves, null, null);
			chunkingCallback.accept(sigGenScanContainer);

			// New lists are assigned rather than the old ones cleared, so the container just
			// handed to the callback keeps its entries.
			initializeNodesAndLeaves();
		}
	}

	private void initializeNodesAndLeaves() {
		scanNodes = new ArrayList<>();
		scanLeaves = new ArrayList<>(FLUSH_THRESHOLD);
	}

	/**
	 * Root maps to "/"; otherwise the relative path is used, with a trailing slash added only for
	 * DIRECTORY nodes, so "lib" becomes "lib/" while archive and file paths stay as they are.
	 */
	private String getPath(final HID hid, final boolean isRoot, final NodeType nodeType, final HID base) {
		if (isRoot) {
			return "/";
		} else {
			String path = getRelativePath(hid, base);
			if (nodeType == NodeType.DIRECTORY && !path.endsWith("/")) {
				path = path + "/";
			}
			return path;
		}
	}

	/**
	 * file: URIs get an empty context. Otherwise each enclosing container up to the base is
	 * prepended as its relative path followed by "!/" (just "!" if the text so far starts with
	 * '/'), so relative paths R1 for the outer and R2 for the inner container yield "R1!/R2!/".
	 * Each segment is then URL-path escaped, so a space becomes %20.
	 */
	private String getArchiveContext(final HID hid, final boolean isRoot, final NodeType nodeType, final HID base) {
		StringBuilder archiveUri = new StringBuilder();

		if (hid.toUriString().startsWith("file:")) {
			return "";
		}

		if (!isRoot) {
			HID archiveHid = hid.getContainer();
			while (archiveHid != null && !base.equals(archiveHid)) {
				final String archiveRelativePath = getRelativePath(archiveHid, base);
				archiveUri.insert(0, archiveUri.length() > 0 && archiveUri.charAt(0) == '/' ? "!" : "!/");
				archiveUri.insert(0, archiveRelativePath);

				archiveHid = archiveHid.getContainer();
			}
		}

		return Joiner.on('/').join(Iterables.transform(Splitter.on('/').split(archiveUri), UrlEscapers.urlPathSegmentEscaper().asFunction()));
	}

	/**
	 * Falls back to the HID's own path when getRelativizedPath returns null, meaning base cannot
	 * relativize it.
	 */
	private String getRelativePath(final HID hid, final HID base) {
		final String relativePath = base.getRelativizedPath(hid);
		if (relativePath == null) {
			return hid.getPath();
		}
		return relativePath;
	}

	/**
	 * Returns the live buffer, which a later flush replaces, so a reference held past a flush no
	 * longer sees new entries.
	 */
	@VisibleForTesting
	public List<SigGenScanNode> getScanNodes() {
		return scanNodes;
	}

	@VisibleForTesting
	public List<SigGenScanLeaf> getScanLeaves() {
		return scanLeaves;
	}

}
