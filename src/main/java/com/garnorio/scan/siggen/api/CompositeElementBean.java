/*
 * Snapshot of a tree element that adds two mutable child lists, used to assemble a tree. The
 * constructor copies the element's own fingerprint strings, distance from root, component version
 * and counts. Children of the source element are not copied, so both lists start empty. addChild
 * and addLeafChild attach composite and leaf children, and the getters expose those lists as
 * read-only views.
 */
package com.garnorio.scan.siggen.api;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class CompositeElementBean extends AbstractCompositeNode implements ICompositeElement {
	private final int distanceFromRoot;

	/**
	 * Starts empty even when the source element has children, and is filled only through addChild.
	 */
	private final List<ICompositeElement> compositeChildren = Lists.newArrayList();

	private final List<ICompositeNode> leafChildren = Lists.newArrayList();

	private final String deepWithSize;

	private final String deepNoSize;

	private final String shallowWithSize;

	private final String shallowNoSize;

	private final String structureOnly;

	/**
	 * Shadows the superclass field of the same name. Both copies are read from the same element,
	 * and the overrides below return this one.
	 */
	private final int deepDirectoryCount;

	private final int deepFileCount;

	private final ComponentVersion componentVersion;

	public CompositeElementBean(ICompositeElement element) {
		super(element);

		deepWithSize = element.getDeepWithSize();
		deepNoSize = element.getDeepNoSize();
		shallowWithSize = element.getShallowWithSize();
		shallowNoSize = element.getShallowNoSize();
		structureOnly = element.getStructureOnly();
		distanceFromRoot = element.getDistanceFromRoot();
		componentVersion = element.getComponentVersion();
		deepDirectoryCount = element.getDeepDirectoryCount();
		deepFileCount = element.getDeepFileCount();
	}

	/**
	 * No null or duplicate check is made, so the same child can be added twice.
	 */
	public void addChild(ICompositeElement compositeElementChild) {
		compositeChildren.add(compositeElementChild);
	}

	public void addLeafChild(ICompositeNode compositeNodeChild) {
		leafChildren.add(compositeNodeChild);
	}

	@Override
	public List<? extends ICompositeElement> getCompositeChildren() {
		// The view is backed by the live list, so children added later appear in it, but callers
		// cannot add through it.
		return Collections.unmodifiableList(compositeChildren);
	}

	@Override
	public List<? extends ICompositeNode> getLeafChildren() {
		return Collections.unmodifiableList(leafChildren);
	}

	@Override
	public int getDistanceFromRoot() {
		return distanceFromRoot;
	}

	@Override
	public String getDeepNoSize() {
		return deepNoSize;
	}

	@Override
	public String getShallowWithSize() {
		return shallowWithSize;
	}

	@Override
	public String getShallowNoSize() {
		return shallowNoSize;
	}

	@Override
	public String getStructureOnly() {
		return structureOnly;
	}

	@Override
	public String getDeepWithSize() {
		return deepWithSize;
	}

	@Override
	public ComponentVersion getComponentVersion() {
		return componentVersion;
	}

	@Override
	public int getDeepDirectoryCount() {
		return deepDirectoryCount;
	}

	@Override
	public int getDeepFileCount() {
		return deepFileCount;
	}
}
