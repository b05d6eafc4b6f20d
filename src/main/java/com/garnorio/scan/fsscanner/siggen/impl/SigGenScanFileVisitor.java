/*
 * Turns each visited path into scan data held by a SigGenScanContext. Directories that match the
 * filter are registered on the way down and have their signatures computed on the way up;
 * non-matching directories are skipped with everything below them. Each matching file is wrapped
 * as a releasable byte source and offered first to the archive reader, then, if it isn't an
 * archive, to the dex reader; otherwise it is added as a plain file node. Python-pattern files
 * must also pass the Python filter, and any IOException reported for a path is rethrown.
 */
package com.garnorio.scan.fsscanner.siggen.impl;

import com.garnorio.common.value.HID;
import org.apache.commons.compress.archivers.ArchiveException;
import com.garnorio.scan.fsscanner.siggen.util.PythonFilterConstants;
import com.garnorio.scan.fsscanner.siggen.util.ReleasableByteSource;
import com.garnorio.scan.fsscanner.siggen.util.ReleasableByteSourceFactory;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigGenScanFileVisitor implements FileVisitor<Path> {
    private final PathMatcher filter;
    private final ReleasableByteSourceFactory releasableByteSourceFactory;
    private final SigGenScanDexFileReader dexFileReader;
    private final SigGenScanArchiveReader archiveReader;
    private final SigGenScanContext context;
    private final PathMatcher pythonFilter;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public SigGenScanFileVisitor(final PathMatcher filter, final ReleasableByteSourceFactory releasableByteSourceFactory, final SigGenScanArchiveReader archiveReader, final SigGenScanDexFileReader dexFileReader, final SigGenScanContext context,
            final PathMatcher pythonFilter) {
        this.filter = Objects.requireNonNull(filter, "Path filter must be initialized");
        this.releasableByteSourceFactory = Objects.requireNonNull(releasableByteSourceFactory, "Releasable byte source factory must be initialized");
        this.archiveReader = Objects.requireNonNull(archiveReader, "Archive reader must be initialized");
        this.dexFileReader = Objects.requireNonNull(dexFileReader, "Dex file reader must be initialized");
        this.context = Objects.requireNonNull(context, "Context must be initialized");
        this.pythonFilter = Objects.requireNonNull(pythonFilter, "Python filter must be initialized");
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        if (!filter.matches(dir)) {
            return FileVisitResult.SKIP_SUBTREE;
        }

        this.context.addDirectoryNode(HID.from(dir));
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // Called only for directories whose pre-visit returned CONTINUE, and only after every
        // entry below them.
        this.context.calculateDirectorySignatures(HID.from(dir));
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (filter.matches(file)) {
            String fileName = file.getFileName().toString();
            // File.length returns 0 rather than throwing when the length can't be read.
            long fileSize = file.toFile().length();

            try {
                // Python files are only added as leaf nodes when permitted by the python filter;
                // RECORD files are added with size 0
                if (PythonFilterConstants.pythonPatternMatcher.matches(file))
                    if (pythonFilter.matches(file)) {
                        // String.matches needs the whole name to match, so only a file named
                        // exactly RECORD gets size 0.
                        if (fileName.matches("RECORD"))
                            fileSize = 0;
                    }
                    else
                        return FileVisitResult.CONTINUE;
            } catch (Exception e) {
                logger.warn("Exception when trying to set filesize to 0 for python RECORD/ to skip INSTALLER - {} ", e);
            }
            // Released in the finally block below whichever branch runs, including the early
            // return for a dex file.
            ReleasableByteSource bytes = this.releasableByteSourceFactory.createForFile(file, fileName, fileSize);
            /*
             * We try to process the archive irrespective of the extension as it might have been determined to be an archive despite having a different or no extension
             */
            try {
                // Only an ArchiveException sends the file on to the dex and plain-file steps, so
                // an archive that is read successfully adds no file node here.
                this.archiveReader.refresh();
                this.archiveReader.processArchive(file.toUri(), fileSize, bytes.delegate());
            } catch (ArchiveException ex) {
                if (this.dexFileReader.processDexFile(HID.from(file), fileSize, bytes.delegate())) {
                    return FileVisitResult.CONTINUE;
                }

                // The attributes were read without following links, so a symbolic link is recorded
                // with size 0 instead of its target's length.
                long size = attrs.isSymbolicLink() ? 0L : fileSize;
                this.context.addFileNode(HID.from(file), size, bytes.delegate());
            } finally {
                // Release file content
                bytes.release();
            }

        }
        return (FileVisitResult.CONTINUE);
    }

    @Override
    public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
        // Rethrowing ends walkFileTree with this exception, after its finally block closes open
        // directories.
        throw exc;
    }
}
