/*
 * Adds fingerprint strings, the distance from the root and a ComponentVersion to the base node
 * view.
 */
package com.garnorio.scan.siggen.api;

public interface ISimpleElement extends ICompositeNode {

	int getDistanceFromRoot();

	String getDeepWithSize();

	String getDeepNoSize();

	String getShallowWithSize();

	String getShallowNoSize();

	String getStructureOnly();

	long getSize();

	ComponentVersion getComponentVersion();
}
