/*
 * Contract for turning a file name into a ComponentVersion and for testing whether that version
 * matches an artifact string.
 */
package com.garnorio.scan.siggen.api;

public interface IComponentVersionParser {

	ComponentVersion parse(String fileName);

	boolean componentMatch(ComponentVersion componentVersion, String artifact);

}
