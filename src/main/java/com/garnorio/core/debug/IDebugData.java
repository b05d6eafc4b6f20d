/*
 * Contract for one debug page: the key that selects it, a description shown in page headers, and
 * its output lines.
 */
package com.garnorio.core.debug;

import java.util.List;

public interface IDebugData {
	String getKey();

	String getDescription();

	List<String> getDebugData();
}
