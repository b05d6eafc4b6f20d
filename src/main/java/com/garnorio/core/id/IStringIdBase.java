package com.garnorio.core.id;

/**
 * Deprecated. Implementers expose the id only in its string form.
 */
@Deprecated
public interface IStringIdBase {
	/**
	 * Returns the string base form of the id
	 *
	 */
	String getId();
}
