/*
 * Reads the entries of a zip archive held in a ResourceByteSource, one at a time, through the
 * ArchiveReader interface. The create factory opens a seekable channel with ZipDetector, builds a
 * ZipFile3 over it and turns zip format errors into ArchiveException. The reader then walks the
 * entry enumeration taken at construction and serves each entry's attributes and content stream
 * from that same ZipFile3, which close releases.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import com.garnorio.commoncomp.scanframework.org.apache.commons.compress.archivers.zip.ZipFile3;
import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.util.Enumeration;
import java.util.zip.ZipException;

import javax.annotation.Nullable;

public class ZipArchiveReader implements ArchiveReader<ZipArchiveEntry> {

    private final URI archiveIdentifier;
    private final ZipFile3 zipFile;
    private final Enumeration<ZipArchiveEntry> entries;

    private ZipArchiveReader(URI archiveIdentifier, ZipFile3 zipFile) {
        this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
        this.zipFile = Preconditions.checkNotNull(zipFile);
        // The enumeration is taken once here and getNextEntry advances it, so a reader visits each
        // entry only once.
        this.entries = zipFile.getEntries();
    }

    public static ZipArchiveReader create(URI identifier, ResourceByteSource bytes, @Nullable String encoding)
            throws IOException, ArchiveException {
        try {
            SeekableByteChannel archiveChannel = ZipDetector.openOffsetChannel(bytes);
            boolean useUnicodeExtraFields = true;
            ZipFile3 zipFile;
            try {
                zipFile = new ZipFile3(identifier.toString(), archiveChannel, encoding, useUnicodeExtraFields);
            } catch (IOException e) {
                // If the ZipFile3 cannot be built, the channel is closed here. A failure while
                // closing is attached as suppressed, so the original error is still the one
                // thrown.
                try {
                    archiveChannel.close();
                } catch (IOException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
                throw e;
            }
            return new ZipArchiveReader(identifier, zipFile);
        } catch (ZipException e) {
            // Any ZipException thrown above lands here, including one rethrown after the channel
            // was closed. ZipException is a subclass of IOException, so other IOExceptions pass
            // through unchanged while zip format errors become ArchiveException.
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    @Override
    public ZipArchiveEntry getNextEntry() throws IOException {
        // Returns null once the enumeration is used up, which ends the caller's iteration.
        return (entries.hasMoreElements() ? entries.nextElement() : null);
    }

    @Override
    public ArchiveEntryFileAttributes getEntryFileAttributes(ZipArchiveEntry entry) {
        return new ZipArchiveFileAttributes(archiveIdentifier, entry, null);
    }

    /**
     * Returns an {@link InputStream} for reading the contents of the given entry.
     */
    @Override
    public InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
        try {
            return zipFile.getInputStream(entry);
        } catch (UnsupportedZipFeatureException e) {
            // An entry using a zip feature the library cannot read does not throw here. The
            // exception is wrapped with the archive identifier and the entry name, and the result
            // of failStream is returned in place of the entry's stream.
            return new EntryFailureException(archiveIdentifier, entry.getName(), e).<InputStream> failStream();
        }
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }

}
