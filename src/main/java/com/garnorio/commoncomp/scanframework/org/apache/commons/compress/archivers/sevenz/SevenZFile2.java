package com.garnorio.commoncomp.scanframework.org.apache.commons.compress.archivers.sevenz;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

/**
 * A {@link SevenZFile} opened from a channel, with the archive name given first.
 */
public class SevenZFile2 extends SevenZFile {

    @SuppressWarnings("deprecation")
    public SevenZFile2(String archiveName, SeekableByteChannel channel, byte[] password) throws IOException {
        super(channel, archiveName, password);
    }
}
