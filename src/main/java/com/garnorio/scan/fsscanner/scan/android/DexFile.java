/*
 * Extracts type descriptor strings from a DEX byte source. parse reads the header, checks that the
 * string-id and type-id tables fit inside the file, then reads both tables. It resolves each type
 * id through its string id to the string data, yielding descriptors in type-id order. Small
 * DexItem subclasses each read one structure from a shared DexReader, and the header read sets
 * that reader's byte order for all later reads. Failed bound checks make parse return null instead
 * of throwing.
 */
package com.garnorio.scan.fsscanner.scan.android;

import com.google.common.io.ByteSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Parses a DEX file into a collection of expanded types.
 */
public final class DexFile {
    /**
     * The reader is opened once and repositioned for each table and string, so the type-id list is
     * fully read before any string data is read.
     */
    @Nullable
    public static DexFile parse(ByteSource bytes) throws IOException {
        try (final DexReader data = new DexReader(bytes.openBufferedStream())) {
            final HeaderItem headerItem = new HeaderItem();

            headerItem.read(data);

            // A header whose magic does not match, or that hits end of file, leaves every field at
            // zero, so it is rejected here.
            if (headerItem.stringIdsOff <= 0 || headerItem.stringIdsSize <= 0
                    || headerItem.typeIdsOff <= 0
                    || headerItem.typeIdsSize <= 0) {
                return null;
            }

            final long length = bytes.size();
            // Each table entry is four bytes; a count or offset that runs past the file size
            // rejects the whole file.
            if (!fitsWithin(headerItem.stringIdsOff, headerItem.stringIdsSize, length)
                    || !fitsWithin(headerItem.typeIdsOff, headerItem.typeIdsSize, length)) {
                return null;
            }

            data.position(headerItem.stringIdsOff);
            List<StringIdItem> stringIds = new ArrayList<>(headerItem.stringIdsSize);
            for (int i = 0; i < headerItem.stringIdsSize; i++) {
                StringIdItem stringIdItem = new StringIdItem();
                stringIdItem.read(data);
                stringIds.add(stringIdItem);
            }

            data.position(headerItem.typeIdsOff);
            List<TypeIdItem> typeIds = new ArrayList<>(headerItem.typeIdsSize);
            for (int i = 0; i < headerItem.typeIdsSize; i++) {
                TypeIdItem typeIdItem = new TypeIdItem();
                typeIdItem.read(data);
                typeIds.add(typeIdItem);
            }

            List<String> types = new ArrayList<>(typeIds.size());
            for (TypeIdItem typeIdItem : typeIds) {
                // An out-of-range descriptor index rejects the file rather than skipping that one
                // type.
                if (typeIdItem.descriptorIdx < 0 || typeIdItem.descriptorIdx >= stringIds.size()) {
                    return null;
                }
                final StringIdItem systemId = stringIds.get(typeIdItem.descriptorIdx);

                // Only the start offset is bounded; the string's own length is governed by the
                // reader.
                if (systemId.stringDataOff < 0 || systemId.stringDataOff >= length) {
                    return null;
                }
                data.position(systemId.stringDataOff);

                final StringDataItem stringDataItem = new StringDataItem();
                stringDataItem.read(data);
                types.add(stringDataItem.data);
            }

            return new DexFile(types);
        }
    }

    /**
     * Checks that a table of {@code count} four byte entries starting at
     * {@code offset} lies within a file of {@code length} bytes.
     */
    private static boolean fitsWithin(int offset, int count, long length) {
        // The long multiply keeps large counts from overflowing: offset 112, count 10, length 200
        // gives 40 <= 88, true.
        return offset < length && (long) count * 4L <= length - offset;
    }

    public List<String> getTypes() {
        return types;
    }

    private List<String> types;

    private DexFile(List<String> types) {
        this.types = Collections.unmodifiableList(types);
    }

    /**
     * The reads total 112 bytes: 8 magic, 32 skipped, 4 endian tag, 12 skipped, 16 of table
     * fields, 40 skipped.
     */
    private static class HeaderItem extends DexItem {
        @Override
        public void read(DexReader data) throws IOException {
            try {
                byte[] magic = data.ubyte(8);

                // Only bytes 0–3 and byte 7 are compared; bytes 4–6 of the magic may differ and
                // still pass.
                if (!Arrays.equals(Arrays.copyOf(magic, 4), Arrays.copyOf(DEX_FILE_MAGIC, 4))
                        || magic[7] != DEX_FILE_MAGIC[7]) {
                    return;
                }
            } catch (EOFException e) {
                // A file shorter than eight bytes is treated like a bad magic, with all fields
                // left at zero.
                return;
            }

            data.skip(32);
            int endianTag = data.uint();

            // Only this exact tag value switches the reader to big-endian, and the switch applies
            // to the four table fields and every later read.
            if (endianTag == 0x78563412) {
                data.bigEndian();
            }

            data.skip(12);
            stringIdsSize = data.uint();
            stringIdsOff = data.uint();
            typeIdsSize = data.uint();
            typeIdsOff = data.uint();
            data.skip(40);
        }

        private int stringIdsOff;
        private int stringIdsSize;
        private int typeIdsOff;
        private int typeIdsSize;
    }

    private static class StringIdItem extends DexItem {
        @Override
        public void read(DexReader data) throws IOException {
            stringDataOff = data.uint();
        }

        private int stringDataOff;
    }

    private static class StringDataItem extends DexItem {
        @Override
        public void read(DexReader data) throws IOException {
            // The leading uleb128 length is read only to advance past it; the string itself comes
            // from mutf8.
            data.uleb128();
            this.data = data.mutf8();
        }

        private String data;
    }

    private static class TypeIdItem extends DexItem {
        @Override
        public void read(DexReader data) throws IOException {
            descriptorIdx = data.uint();
        }

        private int descriptorIdx;
    }

    private static abstract class DexItem {
        public abstract void read(DexReader data) throws IOException;
    }

    private static final byte[] DEX_FILE_MAGIC = new byte[] { 0x64, 0x65, 0x78,
            0x0a, 0x30, 0x33, 0x35, 0x00 };
}
