/*
 * Presents an RPM package as an ArchiveInputStream. The first getNextEntry call parses the 96-byte
 * lead, the signature header and the main header in file order from one stream, then wraps the
 * remaining bytes in a decompressor and a cpio reader. All later entry and data calls go to that
 * payload reader. Each header is decoded into IndexEntry records, and their data is read from the
 * store in offset order. Only the payload format and payload compressor tags are used, and they
 * default to cpio and gz. Byte counts are passed to count() as sections are consumed.
 */
package com.garnorio.rxfiles.archivers.rpm;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class RpmArchiveInputStream extends ArchiveInputStream {

    /**
     * One header index record: the tag number, the type code, the offset into the data store, the
     * element count, and the bytes read from the store for it.
     */
    private static class IndexEntry implements Comparable<IndexEntry> {
        private int tag;
        private int type;
        private int offset;
        private int count;
        private byte[] data;

        @Override
        public int compareTo(IndexEntry entry) {
            // Sorting by store offset lets readIndexEntries read all record data in a single
            // forward pass.
            return offset - entry.offset;
        }

        private String getStringData() throws RpmException {
            checkType(RpmType.STRING);
            // Drops the final byte, which is the NUL terminator that readIndexEntryData keeps for
            // string types.
            return new String(data, 0, data.length - 1, StandardCharsets.UTF_8);
        }

        private void checkType(RpmType expected) throws RpmException {
            // valueOf yields null for codes outside the declared range, so an unknown type code
            // also fails this check.
            if (RpmType.valueOf(type) != expected) {
                // The expected ordinal is reported because it equals the type's on-disk code.
                throw new RpmException("expected type (%d), but got: %d", expected.ordinal(), type);
            }
        }
    }

    /**
     * The size is the fixed byte length of a section (-1 where it varies), and align is the
     * boundary a header is padded to.
     */
    private enum RpmSection {
        LEAD(96, 1), SIGNATURE_HEADER(-1, 8), HEADER(-1, 1), PAYLOAD(-1, 1);

        private final int size;
        private final int align;

        RpmSection(int size, int align) {
            this.size = size;
            this.align = align;
        }

        private int size() {
            return size;
        }

        private boolean isHeader() {
            return this == SIGNATURE_HEADER || this == HEADER;
        }

        private int realign(int offset, DataInputStream inputStream) throws IOException {
            // The current offset is rounded up to the next multiple of the alignment; with an
            // alignment of 1 this skips nothing.
            return inputStream.skipBytes((this.align - offset % this.align) % this.align);
        }
    }

    /**
     * Declaration order matters: each constant's ordinal is its on-disk type code, looked up
     * through values()[type]. The size is bytes per element, with -1 for NUL-terminated strings,
     * and align is the store alignment for the type's data.
     */
    private enum RpmType {
        NULL(0, 1),
        CHAR(1, 1),
        INT8(1, 1),
        INT16(2, 2),
        INT32(4, 4),
        INT64(8, 8),
        STRING(-1, 1),
        BIN(1, 1),
        STRING_ARRAY(-1, 1),
        I18NSTRING(-1, 1),
        ASN1(1, 1),
        OPENPGP(1, 1),;

        private final int size;
        private final int align;

        RpmType(int size, int align) {
            this.size = size;
            this.align = align;
        }

        @Nullable
        private static RpmType valueOf(int type) {
            try {
                // Codes outside 0..11, negative ones included, give null instead of throwing.
                return RpmType.values()[type];
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }

        private static int size(int type) {
            try {
                // Unknown type codes are treated as one byte per element.
                return RpmType.values()[type].size;
            } catch (ArrayIndexOutOfBoundsException e) {
                return 1;
            }
        }

        private static int realign(int type, int offset, DataInputStream inputStream) throws IOException {
            try {
                // Rounds up with a power-of-two mask. For INT32 at offset 5: mask 3, (5 + 3) & ~3
                // = 8, so 3 bytes are skipped. The return value is the count skipBytes actually
                // skipped, and unknown types skip nothing.
                int align = RpmType.values()[type].align - 1;
                int newOffset = (offset + align) & ~align;
                return inputStream.skipBytes(newOffset - offset);
            } catch (ArrayIndexOutOfBoundsException e) {
                return 0;
            }
        }
    }

    private enum RpmTag {
        PAYLOADFORMAT(1124, RpmType.STRING),
        PAYLOADCOMPRESSOR(1125, RpmType.STRING),;

        private final int value;

        RpmTag(int value, RpmType type) {
            this.value = value;
        }

        @Nullable
        public static RpmTag valueOf(int tag) {
            // Linear scan over the tag numbers this reader acts on; any other tag gives null.
            for (RpmTag rpmTag : RpmTag.values()) {
                if (rpmTag.value == tag) {
                    return rpmTag;
                }
            }
            return null;
        }
    }

    /**
     * Passed to CpioArchiveInputStream as its block size.
     */
    private static final int DEFAULT_BLOCKSIZE = 512;

    private static final int LEAD_MAGIC = 0xedabeedb;
    private static final int HEADER_MAGIC = 0x8eade801;

    public static boolean matches(byte[] signature, int length) {
        // Compares the first four bytes, read big-endian, with the lead magic. A signature shorter
        // than four bytes never matches.
        return length < 4 ? false : Ints.fromByteArray(signature) == LEAD_MAGIC;
    }

    private final InputStream inputStream;
    private final int blockSize;
    @Nullable
    private final String encoding;

    /**
     * These defaults apply when the main header has no payload format or payload compressor tag.
     * "gz" is the CompressorStreamFactory name for gzip.
     */
    private String payloadFormat = "cpio";
    @Nullable
    private String payloadCompressor = "gz";

    public RpmArchiveInputStream(InputStream inputStream) {
        this(inputStream, null);
    }

    public RpmArchiveInputStream(InputStream inputStream, @Nullable String encoding) {
        this(inputStream, DEFAULT_BLOCKSIZE, encoding);
    }

    public RpmArchiveInputStream(InputStream inputStream, int blockSize, @Nullable String encoding) {
        this.inputStream = Preconditions.checkNotNull(inputStream);
        this.blockSize = blockSize;
        this.encoding = encoding;
    }

    /**
     * Stays null until all headers have been parsed; from then on it wraps inputStream.
     */
    @Nullable
    private ArchiveInputStream payloadStream;

    @Override
    public ArchiveEntry getNextEntry() throws IOException {
        // The sections are parsed in file order because each parse consumes its bytes from the
        // same stream and leaves it at the next section.
        if (payloadStream == null) {
            parseLeadSection(inputStream);
            parseSignatureSection(inputStream);
            parseHeaderSection(inputStream);
            parsePayloadSection(inputStream);
        }

        // A null result from the payload reader marks the end of the package.
        return payloadStream.getNextEntry();
    }

    @Override
    public boolean canReadEntryData(ArchiveEntry archiveEntry) {
        if (payloadStream != null) {
            return payloadStream.canReadEntryData(archiveEntry);
        }
        return false;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Reading or skipping before the first getNextEntry call fails with IllegalStateException.
        Preconditions.checkState(payloadStream != null, "No current entry");
        return payloadStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        Preconditions.checkState(payloadStream != null, "No current entry");
        return payloadStream.skip((n));
    }

    @Override
    public int available() throws IOException {
        if (payloadStream != null) {
            return payloadStream.available();
        }
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        // Once the payload reader exists it wraps inputStream, so it is closed in place of
        // inputStream.
        if (payloadStream != null) {
            payloadStream.close();
        } else {
            inputStream.close();
        }
    }

    private void parseLeadSection(InputStream inputStream) throws IOException {
        byte[] lead = new byte[RpmSection.LEAD.size()];
        // readFully throws EOFException if fewer than 96 bytes remain. The fields are then parsed
        // from a copy, leaving the input positioned just after the lead.
        new DataInputStream(inputStream).readFully(lead);
        count(lead.length);
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(lead));
        int magic = dataInputStream.readInt();
        if (magic != LEAD_MAGIC) {
            throw new RpmException("not an RPM file? (%#010x)", magic);
        }
        // Major and minor version bytes; only 3.0, 3.1 and 4.0 are accepted, and the rest of the
        // lead is not examined.
        short majorMinor = dataInputStream.readShort();
        switch (majorMinor) {
            case 0x0300:
            case 0x0301:
            case 0x0400:
                break;
            default:
                throw new RpmException("unknown version %#06x", majorMinor);
        }
    }

    private List<IndexEntry> readHeader(InputStream inputStream, RpmSection section) throws IOException {
        Preconditions.checkArgument(section.isHeader(), "section must be a header: %s", section);

        DataInputStream dataInputStream = new DataInputStream(inputStream);

        int magic = dataInputStream.readInt();
        // count() follows each read so the inherited byte total tracks the stream position.
        count(4);
        if (magic != HEADER_MAGIC) {
            throw new RpmException("invalid header lead %#010x", magic);
        }

        dataInputStream.skipBytes(4);  // reserved
        count(4);

        int indexCount = dataInputStream.readInt();
        count(4);

        int storeSize = dataInputStream.readInt();
        count(4);

        // Negative sizes are rejected before they can drive the record loop or the bounds checks.
        if (indexCount < 0 || storeSize < 0) {
            throw new RpmException("invalid header size (index count %d, store size %d)", indexCount, storeSize);
        }

        List<IndexEntry> result = new ArrayList<>();

        for (int i = 0; i < indexCount; ++i) {
            IndexEntry entry = new IndexEntry();
            entry.tag = dataInputStream.readInt();
            entry.type = dataInputStream.readInt();
            entry.offset = dataInputStream.readInt();
            entry.count = dataInputStream.readInt();
            count(16);
            // Every record is bounds-checked against the store before any store data is read.
            checkIndexEntry(entry, storeSize);
            result.add(entry);
        }

        Collections.sort(result);
        count(readIndexEntries(dataInputStream, result));
        // Headers are padded to the section alignment: the signature header to 8 bytes, the main
        // header to 1. The size is the 16-byte preamble, 16 bytes per index record and the store.
        // Example: 3 records and a 37-byte store give 101 bytes, so 3 bytes are skipped to reach 104.
        count(section.realign(16 + indexCount * 16 + storeSize, dataInputStream));

        return result;
    }

    private static void checkIndexEntry(IndexEntry entry, int storeSize) throws RpmException {
        // Records with a negative offset get no bounds check, and readIndexEntries gives them no
        // data.
        if (entry.offset < 0) {
            return;
        }
        // Strings count as at least one byte per element, since their size of -1 is raised to 1.
        // The product is computed as a long to avoid overflow. Example: INT32 with count 3 at
        // offset 40 in a 48-byte store needs 12 bytes but only 8 remain, so the record is
        // rejected.
        long minSize = (long) Math.max(RpmType.size(entry.type), 1) * entry.count;
        if (entry.count < 0 || entry.offset > storeSize || minSize > (long) storeSize - entry.offset) {
            throw new RpmException("index entry out of data store bounds (offset %d, count %d, store size %d)",
                    entry.offset, entry.count, storeSize);
        }
    }

    private static int readIndexEntries(DataInputStream dataInputStream, List<IndexEntry> indexEntries)
            throws IOException {
        // The offset is measured from the start of the store. Before each record, padding for its
        // type's alignment is skipped, and the result must equal the recorded offset. The returned
        // total includes the padding and is used for count().
        int offset = 0;
        for (IndexEntry indexEntry : indexEntries) {
            if (indexEntry.offset < 0) {
                continue;
            }
            offset += RpmType.realign(indexEntry.type, offset, dataInputStream);
            if (indexEntry.offset != offset) {
                throw new RpmException("expected data store offset %d (was %d)", indexEntry.offset, offset);
            }
            offset += readIndexEntryData(dataInputStream, indexEntry);
        }
        return offset;
    }

    private static int readIndexEntryData(DataInputStream dataInputStream, IndexEntry indexEntry) throws IOException {
        // For string types, count NUL-terminated strings are read and each terminator is kept.
        // Example: a STRING_ARRAY with count 2 over "ab\0c\0" yields 5 bytes.
        int size = RpmType.size(indexEntry.type);
        if (size < 0) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < indexEntry.count; ++i) {
                byte b = dataInputStream.readByte();
                while (b != 0) {
                    buffer.write(b);
                    b = dataInputStream.readByte();
                }
                buffer.write(b);
            }
            indexEntry.data = buffer.toByteArray();
        } else {
            // Fixed-size types read exactly size × count bytes, a length checkIndexEntry has
            // already bounded by the store size.
            indexEntry.data = new byte[size * indexEntry.count];
            dataInputStream.readFully(indexEntry.data);
        }
        return indexEntry.data.length;
    }

    private void parseSignatureSection(InputStream inputStream) throws IOException {
        // signature entries are read past but not used
        readHeader(inputStream, RpmSection.SIGNATURE_HEADER);
    }

    private void parseHeaderSection(InputStream inputStream) throws IOException {
        List<IndexEntry> indexEntries = readHeader(inputStream, RpmSection.HEADER);
        for (IndexEntry indexEntry : indexEntries) {
            // Tags the reader does not act on are ignored. If a tag repeats, the later record
            // overrides the earlier one.
            RpmTag tag = RpmTag.valueOf(indexEntry.tag);
            if (tag == null) {
                continue;
            }
            switch (tag) {
                case PAYLOADFORMAT:
                    payloadFormat = readPayloadFormat(indexEntry);
                    break;
                case PAYLOADCOMPRESSOR:
                    payloadCompressor = readPayloadCompressor(indexEntry);
                    break;
            }
        }
    }

    private static String readPayloadFormat(IndexEntry indexEntry) throws RpmException {
        // Matching is case-insensitive; any format other than cpio fails.
        String data = indexEntry.getStringData().toLowerCase(Locale.ROOT);
        switch (data) {
            case "cpio":
                return "cpio";
            default:
                throw new RpmException("unknown payload format: %s", data);
        }
    }

    private static String readPayloadCompressor(IndexEntry indexEntry) throws RpmException {
        String data = indexEntry.getStringData().toLowerCase(Locale.ROOT);
        switch (data) {
            // A compressor named cpio means the payload is stored uncompressed, so null makes
            // parsePayloadSection skip decompression.
            case "cpio":
                return null;
            case "gzip":
                return CompressorStreamFactory.GZIP;
            case "bzip2":
                return CompressorStreamFactory.BZIP2;
            case "xz":
                return CompressorStreamFactory.XZ;
            case "lzma":
                return CompressorStreamFactory.LZMA;
            case "zstd":
                return CompressorStreamFactory.ZSTANDARD;
            default:
                throw new RpmException("unknown payload compressor: %s", data);
        }
    }

    private void parsePayloadSection(InputStream inputStream) throws IOException {
        InputStream payloadStream = new BufferedInputStream(inputStream);
        // A null compressor leaves the payload as the raw remaining bytes. Otherwise the named
        // decompressor is created over them, and an unknown name surfaces as IOException.
        if (payloadCompressor != null) {
            try {
                CompressorStreamFactory factory = new CompressorStreamFactory();
                payloadStream = factory.createCompressorInputStream(payloadCompressor, payloadStream);
                payloadStream = new BufferedInputStream(payloadStream);
            } catch (CompressorException e) {
                throw new IOException("invalid compressor: " + payloadCompressor, e);
            }
        }

        try {
            if (payloadFormat.equalsIgnoreCase(ArchiveStreamFactory.CPIO)) {
                // The cpio reader gets the configured block size and entry-name encoding.
                this.payloadStream = new CpioArchiveInputStream(payloadStream, blockSize, encoding);
            } else {
                ArchiveStreamFactory factory = new ArchiveStreamFactory(encoding);
                this.payloadStream = factory.createArchiveInputStream(payloadFormat, payloadStream);
            }
        } catch (ArchiveException e) {
            // Format creation errors are rethrown as IOException, so getNextEntry stays within its
            // declared exception type.
            throw new IOException("invalid format", e);
        }
    }
}
