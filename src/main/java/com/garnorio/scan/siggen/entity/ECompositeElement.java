/*
 * Maps a directory-like node of a scanned file tree to the SCAN_COMPOSITE_ELEMENT table, holding
 * its child elements and file leaves plus per-node counts, signature strings and parsed component
 * data. Children are attached through addChild, which sends FILE nodes to the leaf list and every
 * other node to the element list, then points each child's parent back here. Both child lists
 * cascade all JPA operations. The recursive helpers walk only element children: calcDeepFileCount
 * totals a subtree, toStringStructure renders nested directory names, and isAncestorOf searches
 * descendants. getPrioritySignaturePair returns the strongest signature present, trying hashes
 * first and shallow signatures last.
 */
package com.garnorio.scan.siggen.entity;

import com.garnorio.core.jpa.impl.PersistenceUnitManagedClass;
import com.garnorio.kb.match.api.SignaturePair;
import com.telnovia.blackduck.common.api.SignatureType;
import com.garnorio.scan.scanner.api.NodeType;
import com.garnorio.scan.siggen.api.ComponentVersion;
import com.garnorio.scan.siggen.api.IComponentVersionParser;
import com.garnorio.scan.siggen.api.ICompositeElement;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;
import org.springframework.util.Assert;

/**
 * Entity subclass for composite elements in the graph. Parent relationships are
 * defined in the base ECompositeNode class.
 *
 */
@PersistenceUnitManagedClass(persistenceUnitName = "BDSHub")
@Entity
@Table(name = "SCAN_COMPOSITE_ELEMENT")
public class ECompositeElement extends ECompositeNode implements ICompositeElement {

	@Column(name = "distance_from_root")
	private int distanceFromRoot;

	@Column(name = "distance_from_inner_root")
	private int distanceFromInnerRoot;

	@Column(name = "deep_file_count")
	private int deepFileCount;

	@Column(name = "shallow_file_count")
	private int shallowFileCount;

	/**
	 * Read-only association: with insertable and updatable false, JPA never writes scan_id through
	 * this field, and the scan is fetched only when first accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "scan_id", insertable = false, updatable = false)
	private EScan scan;

	/**
	 * The archive parent is joined on both archive_parent_id and scan_id, so it resolves to an
	 * element of the same scan; both columns are read-only here, and archiveParentId below is the
	 * writable mapping.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "archive_parent_id", insertable = false, updatable = false),
			@JoinColumn(name = "scan_id", insertable = false, updatable = false) })
	private ECompositeElement archiveParent;

	/**
	 * Cascade ALL means persisting, merging or removing this element does the same to every
	 * element in this list; the list starts empty so the getters and hasChildren never see null.
	 */
	@OneToMany(mappedBy = "parent", targetEntity = ECompositeElement.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private List<ECompositeElement> compositeChildren = Lists.newArrayList();

	@OneToMany(mappedBy = "parent", targetEntity = ECompositeLeaf.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private List<ECompositeLeaf> leafChildren = Lists.newArrayList();

	/**
	 * Writable copy of the archive_parent_id column; setArchiveParent keeps it in step with
	 * archiveParent.
	 */
	@Column(name = "archive_parent_id")
	private Long archiveParentId;

	@IndexColumn(name = "deep_with_size")
	@Column(name = "deep_with_size")
	private String deepWithSize;

	@IndexColumn(name = "deep_no_size")
	@Column(name = "deep_no_size")
	private String deepNoSize;

	@Column(name = "deep_directory_count")
	private int deepDirectoryCount;

	@IndexColumn(name = "shallow_with_size")
	@Column(name = "shallow_with_size")
	private String shallowWithSize;

	@IndexColumn(name = "shallow_no_size")
	@Column(name = "shallow_no_size")
	private String shallowNoSize;

	@Column(name = "shallow_with_size_clear")
	private String shallowWithSizeClear;

	@Column(name = "shallow_no_size_clear")
	private String shallowNoSizeClear;

	/** Attributes related to component parsing and matching. */

	// virtual_root is one if this directory matches or contains a file that
	// matched.
	@Column(name = "virtual_root")
	private boolean virtualRoot;

	// File counts of the direct children
	@Column(name = "shallow_non_directory_file_count")
	private int shallowNonDirectoryFileCount;

	@Column(name = "shallow_directory_count")
	private int shallowDirectoryCount;

	@Column(name = "structure_only")
	private String structureOnly;

	@Column(name = "component")
	private String component;

	@Column(name = "module")
	private String module;

	@Column(name = "version")
	private String version;

	/**
	 * Constructs the ECompositeElement with no args. The empty constructor is
	 * required by Hibernate
	 */
	public ECompositeElement() {
		super();
	}

	/**
	 * Delegates path and name to ECompositeNode; all counts start at zero and all signatures at
	 * null.
	 */
	public ECompositeElement(final String pPath, final String pName) {
		super(pPath, pName);
	}

	@Override
	public List<ECompositeElement> getCompositeChildren() {
		return this.compositeChildren;
	}

	@Override
	public List<ECompositeLeaf> getLeafChildren() {
		return this.leafChildren;
	}

	/**
	 * Spring's Assert.notNull throws IllegalArgumentException on null, so the child lists stay
	 * non-null for hasChildren, toString and toString2.
	 */
	public void setCompositeChildren(final List<ECompositeElement> pCompositeChildren) {
		Assert.notNull(pCompositeChildren);
		if (pCompositeChildren != null) {
			this.compositeChildren = pCompositeChildren;
		}
	}

	public void setLeafChildren(final List<ECompositeLeaf> pLeafChildren) {
		Assert.notNull(pLeafChildren);
		if (pLeafChildren != null) {
			this.leafChildren = pLeafChildren;
		}
	}

	/* ------------------------ Logical ------------------------ */

	@Override
	public int getDistanceFromRoot() {
		return this.distanceFromRoot;
	}

	public void setDistanceFromRoot(final int pDistanceFromRoot) {
		this.distanceFromRoot = pDistanceFromRoot;
	}

	public int getDistanceFromInnerRoot() {
		return this.distanceFromInnerRoot;
	}

	public void setDistanceFromInnerRoot(final int pDistanceFromInnerRoot) {
		this.distanceFromInnerRoot = pDistanceFromInnerRoot;
	}

	public int getShallowFileCount() {
		return this.shallowFileCount;
	}

	/**
	 * Set the number of files which are direct children of this composite
	 * element.
	 *
	 * @param pChildFileCount
	 */
	public void setShallowFileCount(final int pChildFileCount) {
		this.shallowFileCount = pChildFileCount;
	}

	/**
	 * @return the scan
	 */
	public EScan getScan() {
		return this.scan;
	}

	/**
	 * @param pScan
	 *            the scan to set
	 */
	public void setScan(final EScan pScan) {
		this.scan = pScan;
	}

	public ECompositeElement getArchiveParent() {
		return this.archiveParent;
	}

	/**
	 * pArchiveParent must be non-null, because its id is read straight away to fill the insertable
	 * archiveParentId column.
	 */
	public void setArchiveParent(final ECompositeElement pArchiveParent) {
		this.archiveParent = pArchiveParent;

		// Set the archive ID field so that JPA can persist it.
		this.archiveParentId = this.archiveParent.getId();

	}

	/**
	 * The casts make Java pick the private typed overloads below instead of calling this method
	 * again; a non-FILE node that is not an ECompositeElement fails with ClassCastException.
	 */
	public void addChild(final ECompositeNode child) {
		if (NodeType.FILE.equals(child.getType())) {
			addChild((ECompositeLeaf) child);
		} else {
			addChild((ECompositeElement) child);
		}
		child.setParent(this);
	}

	/**
	 * contains uses equals, so adding an equal leaf twice keeps a single entry but still re-points
	 * its parent.
	 */
	private void addChild(final ECompositeLeaf child) {
		if (!this.leafChildren.contains(child)) {
			this.leafChildren.add(child);
		}
		child.setParent(this);
	}

	private void addChild(final ECompositeElement child) {
		if (!this.compositeChildren.contains(child)) {
			this.compositeChildren.add(child);
		}
		child.setParent(this);
	}

	/* -------------------------- MD5 ------------------------ */

	/**
	 * Return the sorted MD5 checksum of all contents
	 */
	@Override
	public String getDeepWithSize() {
		return this.deepWithSize;
	}

	/**
	 * Set the sorted MD5 checksum of all contents
	 *
	 * @param sortedMD5DeepStr
	 */
	public void setDeepWithSize(final String sortedMD5DeepStr) {
		this.deepWithSize = sortedMD5DeepStr;
	}

	/**
	 * Return the sorted MD5 checksum of the direct contents
	 */
	@Override
	public String getShallowWithSize() {
		return this.shallowWithSize;
	}

	/**
	 * Set the sorted MD5 checksum of the direct contents
	 *
	 * @param sortedMD5ShallowStr
	 */
	public void setShallowWithSize(final String sortedMD5ShallowStr) {
		this.shallowWithSize = sortedMD5ShallowStr;
	}

	public String getShallowWithSizeClear() {
		return this.shallowWithSizeClear;
	}

	public void setShallowWithSizeClear(final String shallowWithSizeClear) {
		this.shallowWithSizeClear = shallowWithSizeClear;
	}

	public String getShallowNoSizeClear() {
		return this.shallowNoSizeClear;
	}

	public void setShallowNoSizeClear(final String shallowNoSizeClear) {
		this.shallowNoSizeClear = shallowNoSizeClear;
	}

	/**
	 * Return the MD5 checksum of just file and directory names
	 */
	@Override
	public String getDeepNoSize() {
		return this.deepNoSize;
	}

	/**
	 * Set the MD5 checksum of just file and directory names
	 *
	 * @param sortedMD5DeepNoSizeStr
	 */
	public void setDeepNoSize(final String sortedMD5DeepNoSizeStr) {
		this.deepNoSize = sortedMD5DeepNoSizeStr;
	}

	@Override
	public String getShallowNoSize() {
		return this.shallowNoSize;
	}

	public void setShallowNoSize(final String sortedMD5ShallowNoSizeStr) {
		this.shallowNoSize = sortedMD5ShallowNoSizeStr;
	}

	@Override
	public int getDeepDirectoryCount() {
		return this.deepDirectoryCount;
	}

	public void setDeepDirectoryCount(final int deepDirectoryCount) {
		this.deepDirectoryCount = deepDirectoryCount;
	}

	@Override
	public int getDeepFileCount() {
		return this.deepFileCount;
	}

	public void setDeepFileCount(final int fileCount) {
		this.deepFileCount = fileCount;
	}

	/**
	 * Sorts both child lists in place; leaves and elements are ordered separately and never mixed.
	 */
	public void sort(final Comparator<ECompositeNode> nodeSorter) {
		if (this.leafChildren != null) {
			Collections.sort(this.leafChildren, nodeSorter);
		}
		if (this.compositeChildren != null) {
			Collections.sort(this.compositeChildren, nodeSorter);
		}
	}

	/**
	 * Count this element, its leaf children and, recursively, its composite
	 * children.
	 *
	 * If the 'setValue' Boolean is false: this function will NOT set the value
	 * and will just return the count.
	 *
	 *
	 * If the 'setValue' Boolean is true: this function will set the value and
	 * return the count.
	 *
	 * In other words, passing 'false' will not alter the deepFileCount
	 * value.
	 *
	 * @param setValue
	 * @return the deep count
	 */
	public int calcDeepFileCount(final boolean setValue) {
		// Start with 1 to count this element itself
		int retVal = 1;

		if (this.leafChildren != null) {
			retVal += this.leafChildren.size();
		}
		if (this.compositeChildren != null) {
			for (final ECompositeElement child : this.compositeChildren) {
				retVal += child.calcDeepFileCount(setValue);
			}
		}
		if (setValue) {
			setDeepFileCount(retVal);
		}
		return retVal;
	}

	/* -------------------------- toString ------------------------ */

	public String toStringStructure(final boolean isRoot) {
		final StringBuilder retVal = new StringBuilder();
		if (!isRoot) {
			if (NodeType.DIRECTORY.equals(getType())) {
				retVal.append('@');
				retVal.append(getName().toLowerCase());
				retVal.append('@');
			}
		}
		if (this.compositeChildren != null) {
			for (final ECompositeElement child : this.compositeChildren) {
				if (NodeType.DIRECTORY.equals(child.getType())) {
					retVal.append('@');
					retVal.append(child.toStringStructure(false));
					retVal.append('@');
				}
			}
		}

		return retVal.toString();
	}

	@Override
	public String toString() {
		// omitNullValues drops null signatures from the output; the helper is finished by the
		// inherited toString(ToStringHelper).
		final Objects.ToStringHelper tsh = Objects.toStringHelper(this).omitNullValues()
				.add("pk", getPk())
				.add("compositeChildren", this.compositeChildren.size())
				.add("leafChildren", this.leafChildren.size())
				.add("parent", getParent() == null ? "null" : getParent().getPk())
				.add("path", getPath())
				.add("distanceFromRoot", this.distanceFromRoot)
				.add("deepWithSize", this.deepWithSize)
				.add("deepNoSize", this.deepNoSize)
				.add("structureOnly", this.structureOnly)
				.add("shallowWithSize", this.shallowWithSize)
				.add("shallowWithSizeClear", this.shallowWithSizeClear)
				.add("shallowNoSize", this.shallowNoSize)
		;
		return toString(tsh);
	}

	/**
	 * Return a readable description, indented by the given depth when there
	 * are composite children
	 * 
	 * @param depth
	 * @return the description
	 */
	public String toString2(final int depth) {
		// depth only sets the indent of this element's line, and only when it has element
		// children; those children are rendered with toString(), so nested levels get no further
		// indent.
		final StringBuilder retVal = new StringBuilder();
		retVal.append(" Pk: ").append(getPk());
		if ((this.compositeChildren != null) && !this.compositeChildren.isEmpty()) {
			retVal.append('\n');
			for (int i = 0; i < depth; i++) {
				retVal.append(' ');
			}
		}
		retVal.append("[ Name: ").append(getName());
		retVal.append(" parent: ").append(getParent() == null ? "null" : getParent().getPk());
		retVal.append(", path: ").append(getPath());
		retVal.append(", distanceFromRoot: ").append(this.distanceFromRoot);
		retVal.append(", size: ").append(getSize());
		if ((this.compositeChildren != null) && !this.compositeChildren.isEmpty()) {
			retVal.append(", MD5DeepWithSize: ").append(this.deepWithSize);
			retVal.append(", MD5ShallowWithSize: ").append(this.shallowWithSize);
			retVal.append(", MD5DeepNoSize: ").append(this.deepNoSize);
			retVal.append(", MD5ShallowNoSize: ").append(this.shallowNoSize);
			retVal.append(", leafChildren: ").append(this.leafChildren.size());
			retVal.append(", children: {");
			for (final ECompositeElement child : this.compositeChildren) {
				retVal.append(child.toString());
				retVal.append(", ");
			}
			retVal.append('}');
		}

		retVal.append(']');
		return retVal.toString();
	}

	/**
	 * @param pDirectory
	 * @return true if the given directory is a descendant of this element
	 */
	public boolean isAncestorOf(final ECompositeElement pDirectory) {
		// Depth-first search over element children only, matched with equals; leaves are never
		// found, and the element itself matches only if it also appears among its own descendants.
		if (this.compositeChildren == null) {
			return false;
		}
		for (final ECompositeElement childDirectory : this.compositeChildren) {
			if (childDirectory.equals(pDirectory)) {
				return true;
			}
			if (childDirectory.isAncestorOf(pDirectory)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Overwrites component, module and version with whatever the parser returns for this element's
	 * path, including nulls.
	 */
	public final void setupComponent(final IComponentVersionParser componentVersionParser) {
		final ComponentVersion compVersion = componentVersionParser.parse(this.getPath());
		this.component = compVersion.getComponent();
		this.module = compVersion.getModule();
		this.version = compVersion.getVersion();
	}

	public boolean isVirtualRoot() {
		return this.virtualRoot;
	}

	public String getModule() {
		return this.module;
	}

	public void setModule(final String module) {
		this.module = module;
	}

	public void setVirtualRoot(final boolean componentMatch) {
		this.virtualRoot = componentMatch;
	}

	public void setShallowNonDirectoryFileCount(final int pNonDirectoryFileCount) {
		this.shallowNonDirectoryFileCount = pNonDirectoryFileCount;
	}

	public int getShallowNonDirectoryFileCount() {
		return this.shallowNonDirectoryFileCount;
	}

	public void setShallowDirectoryCount(final int shallowDirectoryCount) {
		this.shallowDirectoryCount = shallowDirectoryCount;
	}

	public int getShallowDirectoryCount() {
		return this.shallowDirectoryCount;
	}

	public void setStructureOnly(final String sortedMD5String) {
		this.structureOnly = sortedMD5String;
	}

	@Override
	public String getStructureOnly() {
		return this.structureOnly;
	}

	public String getComponent() {
		return this.component;
	}

	public void setComponent(final String component) {
		this.component = component;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	/**
	 * Relies on both child lists being non-null, which the field initialisers and the asserting
	 * setters keep true.
	 */
	public boolean hasChildren() {
		return !this.leafChildren.isEmpty() || !this.compositeChildren.isEmpty();
	}

	/**
	 * @return the archiveParentId
	 */
	public Long getArchiveParentId() {
		return this.archiveParentId;
	}

	/**
	 * @param archiveParentId
	 *            the archiveParentId to set
	 */
	public void setArchiveParentId(final Long archiveParentId) {
		this.archiveParentId = archiveParentId;
	}

	@Override
	public ComponentVersion getComponentVersion() {
		// Builds a new ComponentVersion on each call from the current fields and path; changing it
		// does not change this entity.
		return new ComponentVersion(this.component, this.module, this.version, this.getPath());
	}

	@Override
	public Optional<SignaturePair> getPrioritySignaturePair() {
		// Uses the imported SignatureType, not the three-value enum in this package. The checks
		// run in priority order: SHA1, clean SHA1, deep with size, deep no size, structure only,
		// shallow with size, shallow no size. A null from valueOf is treated as no signature of
		// that kind, and the first non-null pair is returned.
		SignaturePair prioritySignaturePair = SignaturePair.valueOf(SignatureType.MATCH_SHA1, getSha1());
		if(prioritySignaturePair != null){
			return Optional.of(prioritySignaturePair);
		}
		prioritySignaturePair = SignaturePair.valueOf(SignatureType.MATCH_CLEAN_SHA1, getCleanSha1());
		if(prioritySignaturePair != null){
			return Optional.of(prioritySignaturePair);
		}
		prioritySignaturePair = SignaturePair.valueOf(SignatureType.DEEP_WITH_SIZE, this.deepWithSize);
		if(prioritySignaturePair != null){
			return Optional.of(prioritySignaturePair);
		}
		prioritySignaturePair = SignaturePair.valueOf(SignatureType.DEEP_NO_SIZE, this.deepNoSize);
		if(prioritySignaturePair != null){
			return Optional.of(prioritySignaturePair);
		}
		prioritySignaturePair = SignaturePair.valueOf(SignatureType.STRUCTURE_ONLY, this.structureOnly);
		if(prioritySignaturePair != null){
			return Optional.of(prioritySignaturePair);
		}
		prioritySignaturePair = SignaturePair.valueOf(SignatureType.SHALLOW_WITH_SIZE, this.shallowWithSize);
		if(prioritySignaturePair != null){
			return Optional.of(prioritySignaturePair);
		}
		// The last candidate needs no check; fromNullable turns a null into an absent Optional
		// when no signature is present.
		prioritySignaturePair = SignaturePair.valueOf(SignatureType.SHALLOW_NO_SIZE, this.shallowNoSize);

		return Optional.fromNullable(prioritySignaturePair);
	}

}
