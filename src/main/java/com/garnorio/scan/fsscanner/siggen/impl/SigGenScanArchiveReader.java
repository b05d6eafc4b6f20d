/*
 * Walks an archive's entries recursively and feeds a tree of archive, directory and file nodes
 * into the shared SigGenScanContext. processArchive opens a reader and registers the archive node.
 * inspect then passes each entry to inspectEntry, which recurses into processArchive for nested
 * content, falls back to the dex reader, or records the entry as a plain file leaf. seenHashCodes
 * holds the SHA-1 of every archive open on the recursion path, so content that contains itself is
 * not entered again. Each successful addArchiveNode is paired with calculateArchiveSignatures
 * after the reader closes, which keeps the context's stacks balanced.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.common.value.HID;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.compressors.CompressorException;
import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
import com.garnorio.rxfiles.archive.reader.ArchiveReader;
import com.garnorio.rxfiles.archive.reader.ArchiveReaderFactory;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.scan.fsscanner.siggen.util.ArchiveEntryFilter;
import com.garnorio.scan.fsscanner.siggen.util.PythonFilterConstants;
import com.garnorio.scan.fsscanner.siggen.util.ReleasableByteSource;
import com.garnorio.scan.fsscanner.siggen.util.ReleasableByteSourceFactory;
import com.garnorio.scan.tool.api.util.HidUtil;
import com.google.common.base.Throwables;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.bval.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigGenScanArchiveReader {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final SigGenScanDexFileReader dexFileReader;

    private final SigGenScanContext context;
    private final ArchiveEntryFilter filter;
    private final ArchiveEntryFilter pythonFilter;
    private final ReleasableByteSourceFactory releasableByteSourceFactory;
    /**
     * SHA-1 hashes of the archives open on the current recursion path. A hash is removed when its
     * archive finishes, so identical sibling archives are still processed. The field is not final
     * because refresh replaces it.
     */
    private Set<HashCode> seenHashCodes;

    public static final int BLOCK_SIZE = 0x2000;

    public SigGenScanArchiveReader(Set<String> excludePatterns, ReleasableByteSourceFactory releasableByteSourceFactory,
            SigGenScanDexFileReader dexFileReader, SigGenScanContext context, Set<String> nonDefaultPythonexcludePatterns) {
        this.releasableByteSourceFactory = Objects.requireNonNull(releasableByteSourceFactory);
        this.dexFileReader = Objects.requireNonNull(dexFileReader, "Dex file reader must be initialized");
        this.context = Objects.requireNonNull(context, "Deep signature scan context must be not null");
        // The general filter is checked for every entry; the python filter is checked only for
        // paths that the python pattern matcher accepts in inspectEntry.
        this.filter = ArchiveEntryFilter.ignoring(excludePatterns);
        this.pythonFilter = ArchiveEntryFilter.ignoring(nonDefaultPythonexcludePatterns);
        this.seenHashCodes = new HashSet<>();
    }

    /**
     * ArchiveException escapes only from createArchiveReader, before any context state is touched,
     * and inspectEntry relies on that to treat the entry as a non-archive. Later failures are
     * recorded, unless isAddedToScanProblemList rejects them, and then swallowed.
     */
    public void processArchive(URI archiveUri, long archiveSize, ResourceByteSource bytes) throws IOException, ArchiveException {
        ArchiveReader<?> archiveReader = createArchiveReader(archiveUri, bytes);
        HID archiveHid = HID.from(archiveUri);

        boolean isAdded = false;
        HashCode hash = null;

        try {
            hash = bytes.hash(Hashing.sha1());

            // Skip archives whose content is already being processed further up the nesting chain
            if (seenHashCodes.add(hash)) {
                try {
                    // addArchiveNode returns false when the parent already holds a node with the
                    // same cleaned name; then nothing is pushed and the entries are not inspected.
                    isAdded = context.addArchiveNode(archiveHid, archiveSize);

                    if (isAdded) {
                        inspect(archiveUri, archiveReader);
                    }
                } finally {
                    // Removed even when inspection fails, so only ancestors block re-entry.
                    // Content identical to an ancestor's gets no node at all.
                    seenHashCodes.remove(hash);
                }
            }

        } catch (IOException ex) {
            if (isAddedToScanProblemList(ex)) {
                context.addScanProblem(ex);
            }
            return;

        } catch (Exception ex) {
            context.addScanProblem(ex);
            return;

        } finally {
            // This finally runs after the catches, so an IOException during inspect still closes
            // the reader and still pops the archive's stacks through calculateArchiveSignatures,
            // leaving the context consistent for the next sibling.
            archiveReader.close();
            if (isAdded) {
                // Signatures are calculated after all nested content of the archive has been added into context
                context.calculateArchiveSignatures(archiveHid);
            }
        }
    }

    /**
     * Replaces the set of open-archive hashes with an empty one.
     */
    public void refresh() {
        seenHashCodes = new HashSet<>();
    }

    /**
     * A factory failure goes through the same problem filter as processArchive and is then
     * rethrown as ArchiveException with only its message kept, which callers read as "these bytes
     * are not a readable archive".
     */
    private ArchiveReader<?> createArchiveReader(URI archiveUri, ResourceByteSource bytes) throws ArchiveException {
        ArchiveReaderFactory archiveReaderFactory = new ArchiveReaderFactory(StandardCharsets.UTF_8);

        ArchiveReader<?> archiveReader = null;
        try {
            archiveReader = archiveReaderFactory.createReader(archiveUri, bytes);

        } catch (Exception ex) {
            if (isAddedToScanProblemList(ex)) {
                context.addScanProblem(ex);
            }
            throw new ArchiveException(ex.getMessage());
        }

        return archiveReader;
    }

    // Using generics instead of '?' to avoid "incompatible types: no instance(s) of type variable(s) exist so that
    // capture of ? satisfies extends bound" error
    private <E extends ArchiveEntry> void inspect(URI archiveUri, ArchiveReader<E> reader) throws IOException {
        E entry = reader.getNextEntry();
        while (entry != null) {
            // Blank names and the bare roots "./" and "/" are skipped before any attributes are
            // read.
            if (!isArchiveEntryIgnored(entry.getName())) {
                ArchiveEntryFileAttributes attrs = reader.getEntryFileAttributes(entry);
                long size = getEntrySize(entry, attrs);

                // Each entry's stream is closed before getNextEntry advances the reader.
                try (InputStream inputStream = reader.getInputStream(entry)) {
                    inspectEntry(attrs.archiverName(), archiveUri, entry.getName(), size, entry.isDirectory(), inputStream);
                }
            }

            entry = reader.getNextEntry();
        }
    }

    /**
     * Symlink entries report size 0. For zip entries the symlink check applies only when
     * getUnixMode is not 65535; 7z entries return their stored size with no symlink check.
     */
    private <E extends ArchiveEntry> long getEntrySize(E entry, ArchiveEntryFileAttributes attrs) {
        if (entry instanceof ZipArchiveEntry) {
            ZipArchiveEntry zipArchiveEntry = (ZipArchiveEntry) entry;
            return ((zipArchiveEntry.getUnixMode() != 65535) && zipArchiveEntry.isUnixSymlink()) ? 0 : entry.getSize();
        } else if (entry instanceof SevenZArchiveEntry) {
            return entry.getSize();
        } else {
            // For all non-zip archives determine if the entry is a symlink and return 0 if it is to match what is
            // seen for extracted entries and zip archives
            return attrs.isSymbolicLink() ? 0 : entry.getSize();
        }
    }

    private void inspectEntry(String scheme, URI archiveUri, String entryPath, long entrySize, boolean isDirectory, InputStream inputStream) throws IOException {
        // The scheme is the archiver name from the entry attributes, so the entry's HID carries
        // the format that contained it.
        URI entryUri = HidUtil.buildIdentifier(scheme, archiveUri, entryPath);
        HID hid = HID.from(entryUri);

        // Ignored entries return before any ancestor directory node is created, so an ignored
        // entry adds no directories of its own.
        if (filter.ignore(hid, isDirectory)) {
            return;
        }

        try {
            Path filePath = Paths.get(entryPath);
            // Under python paths, a non-directory named exactly RECORD has its size forced to 0.
            // The context then skips its signatures, because only sizes above 1 are hashed.
            if (PythonFilterConstants.pythonPatternMatcher.matches(filePath)) {
                if (pythonFilter.ignore(hid, isDirectory)) {
                    return;
                }
                if (filePath.getFileName().toString().matches("RECORD") && !isDirectory) {
                    entrySize = 0l;
                }
            }
        } catch (Exception e) {
            // Failures here, such as a path that Paths.get rejects, are only traced, and the entry
            // goes on with its original size.
            logger.trace("Exception when trying to set filesize to 0 for python RECORD/ to skip INSTALLER - {} ", e);
        }

        // Ancestor directories must exist in the open archive's map before this entry is attached,
        // since the context finds parents by path.
        context.addAncestorDirectoriesNodes(scheme, hid);

        if (!isDirectory) {
            ReleasableByteSource bytes = releasableByteSourceFactory.createForArchiveEntry(hid, inputStream, hid.getName(), entrySize);
            try {
                // Every file is first tried as an archive; an ArchiveException here means no
                // reader could be created for it.
                processArchive(entryUri, entrySize, bytes.delegate());
            } catch (ArchiveException ex) {
                // Dex content becomes its own archive node. The call also returns true when that
                // node was skipped as a duplicate name, so no file leaf is added.
                if (dexFileReader.processDexFile(hid, entrySize, bytes.delegate())) {
                    return;
                }
                // This is not an archive
                context.addArchiveFileNode(scheme, hid, entrySize, bytes.delegate());
            } finally {
                // Released only after the dex and plain-file fallbacks, which read the same
                // source, have finished.
                bytes.release();
            }
        } else {
            // Add directory node
            context.addArchiveDirectoryNode(scheme, hid);
        }
    }

    /**
     * Archive and compressor failures, and an unsupported zip feature found as the root cause, are
     * expected for non-archives or unusual files and are not reported.
     */
    private boolean isAddedToScanProblemList(Throwable t) {
        if (t instanceof ArchiveException || t instanceof CompressorException) {
            return false;
        }
        return Throwables.getRootCause(t) instanceof UnsupportedZipFeatureException ? false : true;
    }

    private boolean isArchiveEntryIgnored(String entryName) {
        return StringUtils.isBlank(entryName) || entryName.equals("./") || entryName.equals("/");
    }
}
