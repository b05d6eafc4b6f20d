/*
 * Declares the "tar" file attribute view type for tar archive entries.
 */
package com.garnorio.nio.tarfs;

import java.nio.file.attribute.FileAttributeView;

public interface TarFileAttributeView extends FileAttributeView {
	public static final String NAME = "tar";

	@Override
	String name();
}
