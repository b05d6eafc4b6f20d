package com.garnorio.scanframework.io;

import com.garnorio.rxfiles.io.HeapOutputStream;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * An {@link OutputStream} that starts buffering to a byte array, but switches to file buffering
 * once the data reaches a configurable size.
 * <p>
 * Temporary files created by this stream live in the local filesystem until {@link #reset()} is called or the JVM
 * exits. This class is thread-safe.
 *
 */
public class FileBackedOutputStream extends OutputStream {

    /**
     * ByteSource which reads the data written so far, either from the temporary file or from memory.
     */
    private class FileBackedByteSource extends ByteSource {

        @Override
        public InputStream openStream() throws IOException {
            // Synchronized on the outer stream so the reader sees either memory mode or file mode,
            // never the switch halfway done.
            synchronized (FileBackedOutputStream.this) {
                if (FileBackedOutputStream.this.file != null) {
                    return new FileInputStream(FileBackedOutputStream.this.file);
                } else {
                    return FileBackedOutputStream.this.memory.getInputStream();
                }
            }
        }
    }

    /**
     * Supplies temporary files that {@link FileBackedOutputStream} can back to.
     */
    public static abstract class TemporaryFileFactory {

        /**
         * Supplies file name's prefix for generated temporary file.
         *
         * @return file name's prefix for generated temporary file
         */
        protected abstract String prefix();

        /**
         * Supplies file name's suffix for generated temporary file.
         *
         * @return file name's suffix for generated temporary file
         */
        protected String suffix() {
            return null;
        }

        /**
         * Supplies directory to new temporary file or {@code null} for the default temporary-file directory.
         *
         * @return directory for new temporary file or {@code null} for the default temporary-file directory
         */
        protected File directory() {
            return null;
        }

        /**
         * Generates temporary file.
         *
         * @return file
         * @throws IOException if I/O error occurred
         */
        public File get() throws IOException {
            // createTempFile needs a prefix of at least three characters. A null suffix gives
            // ".tmp" and a null directory means the default temporary directory.
            return File.createTempFile(prefix(), suffix(), directory());
        }
    }

    private static final TemporaryFileFactory DEFAULT_TEMP_FILE_FACTORY = new TemporaryFileFactory() {

        @Override
        protected String prefix() {
            // The class's simple name is long enough for the three-character prefix minimum.
            return FileBackedOutputStream.class.getSimpleName();
        }
    };

    private final TemporaryFileFactory tempFileFactory;
    /**
     * byteSource for input data
     */
    private final ByteSource byteSource;

    /** Number defining max size of buffer for storing data while it is still in memory. */
    private final int threshold;

    /** Stream currently written to, either memory or the temporary file. */
    @GuardedBy("this")
    private OutputStream out;

    /** Stream for storing data in memory. */
    @Nullable
    private HeapOutputStream memory = new HeapOutputStream(8192);

    /** Temporary file to write data to. */
    @Nullable
    private File file;

    /**
     * Creates FileBackedOutputStream with the default temporary file factory.
     *
     * @param fileThreshold max memory which buffer can consume until content is stored to the file.
     * @param resetOnFinalize must be {@code false}
     */
    public FileBackedOutputStream(final int fileThreshold, final boolean resetOnFinalize) {
        this(fileThreshold, resetOnFinalize, DEFAULT_TEMP_FILE_FACTORY);
    }

    /**
     * @param fileThreshold max memory which buffer can consume until content is stored to the file.
     * @param resetOnFinalize must be {@code false}
     * @param tempFileFactory factory for generator temp files
     */
    public FileBackedOutputStream(final int fileThreshold, final boolean resetOnFinalize,
            final TemporaryFileFactory tempFileFactory) {
        // Only false is accepted; true throws IllegalArgumentException.
        Preconditions.checkArgument(!resetOnFinalize, "must not reset on finalize");
        this.byteSource = new FileBackedByteSource();
        this.threshold = fileThreshold;
        this.tempFileFactory = Preconditions.checkNotNull(tempFileFactory);
        // Every stream starts in memory mode.
        this.out = this.memory;
    }

    /**
     * Checks if writing {@code len} bytes would go over threshold, and switches to file buffering if so.
     */
    @GuardedBy("this")
    private void ensureCapacity(final int len) throws IOException {
        // Switches once the buffered bytes plus this write would exceed the threshold. With
        // threshold 10, 8 bytes buffered and a 3-byte write, 11 > 10 moves the data to a file.
        // After that, no check runs until reset.
        if (this.file == null && (this.memory.size() + len > this.threshold)) {
            final File temp = this.tempFileFactory.get();
            // Removes the file at JVM exit if reset is never called.
            temp.deleteOnExit();
            final FileOutputStream transfer = new FileOutputStream(temp);
            // Buffered bytes are copied before out is swapped, so nothing is lost. If anything
            // here throws, out, file and memory stay as they were.
            try {
                this.memory.writeTo(transfer);
                transfer.flush();
            } catch (final IOException e) {
                try {
                    transfer.close();
                } catch (final IOException ignored) {
                    // the original failure is reported below
                }
                temp.delete();
                throw e;
            }

            // We've successfully transferred the data; switch to writing to file
            this.out = transfer;
            this.file = temp;
            // A null memory now marks file mode; reset relies on this.
            this.memory = null;
        }
    }

    /**
     * Returns a readable {@link ByteSource} view of the data that has been written to this stream.
     *
     * @return a source view
     */
    public ByteSource asByteSource() {
        return this.byteSource;
    }

    /**
     * Closes this stream, discards the buffered data and deletes the temporary file, if one was created. The stream
     * then buffers to memory again.
     */
    public synchronized void reset() throws IOException {
        // The finally block resets the state even if closing the current stream throws.
        try {
            close();
        } finally {
            if (this.memory != null) {
                this.memory.reset();
            } else {
                // After a switch to file mode the memory buffer was dropped, so a new one is made
                // with default capacity.
                this.memory = new HeapOutputStream();
            }
            this.out = this.memory;
            if (this.file != null) {
                try {
                    // The delete result is ignored; file is cleared in any case, putting the
                    // stream back into memory mode.
                    this.file.delete();
                } finally {
                    this.file = null;
                }
            }
        }
    }

    /**
     * Writes {@code b} to stream.
     *
     * @param b int to writes
     */
    @Override
    public synchronized void write(final int b) throws IOException {
        // The capacity check runs before every write so the threshold test includes the bytes
        // about to be written.
        ensureCapacity(1);
        this.out.write(b);
    }

    /**
     * Writes {@code bytes} to stream.
     *
     * @param bytes bytes to write
     */
    @Override
    public synchronized void write(final byte[] bytes) throws IOException {
        // Delegates so that all array writes share one capacity check.
        write(bytes, 0, bytes.length);
    }

    /**
     * Writes {@code len} bytes from {@code bytes} to stream at offset {@code off}.
     *
     * @param bytes array contained source data
     * @param off offset
     * @param len length
     */
    @Override
    public synchronized void write(final byte[] bytes, final int off, final int len) throws IOException {
        ensureCapacity(len);
        this.out.write(bytes, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        this.out.flush();
    }

    /**
     * Closes {@code this} stream and releases resources. File resource is not deleted immediately, it is necessary to call {@link #reset()}
     * instead of explicit deletion.
     */
    @Override
    public synchronized void close() throws IOException {
        this.out.close();
    }
}
