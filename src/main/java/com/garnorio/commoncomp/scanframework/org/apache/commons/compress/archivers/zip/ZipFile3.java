package com.garnorio.commoncomp.scanframework.org.apache.commons.compress.archivers.zip;

import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

/**
 * A {@link ZipFile} opened from a channel, with the archive name given first.
 */
public class ZipFile3 extends ZipFile {

    @SuppressWarnings("deprecation")
    public ZipFile3(String archiveName, SeekableByteChannel channel, String encoding, boolean useUnicodeExtraFields)
            throws IOException {
        super(channel, archiveName, encoding, useUnicodeExtraFields);
    }
}
