/*
 * Stateless view whose only behaviour is reporting the shared "zip" view name.
 */
package com.garnorio.nio.zipfs;

public class ZipFileAttributeViewImpl implements ZipFileAttributeView {
    
    ZipFileAttributeViewImpl() {}
    
    @Override
    public final String name() {
	return ZipFileAttributeView.NAME;
    }
    
}
