/*
 * Kinds of string-search match carried by StringSearchMatchView's matchType field.
 */
package com.garnorio.scan.tool.api;

public enum StringSearchMatchType {
	LICENSE_VSL,
	LICENSE_VSL_FAMILY,
	COPYRIGHT
}
