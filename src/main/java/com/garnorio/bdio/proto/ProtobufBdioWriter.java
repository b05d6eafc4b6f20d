package com.garnorio.bdio.proto;

import com.garnorio.bdio.proto.api.BdioFileNode;
import com.garnorio.bdio.proto.api.BdioHeader;
import com.google.common.base.Preconditions;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

/**
 * Writes a BDIO document in protocol buffers: a zip archive of entries "bdio-entry-00.pb", "bdio-entry-01.pb"...
 * holding length-delimited file node messages, and an entry "bdio-header.pb" holding the header message.
 * <p>
 * File node fields: 1 id, 2 parent id, 3 name, 4 file system type, 5 shallow directory count, 6 deep directory
 * count, 7 deep file count, 8 distance from root, 9 distance from inner root, 10 path, 11 archive context, 12 uri,
 * 13 size, 14 signatures (map of string to string). Header fields: 1 id, 2 scan type, 3 code location name, 4
 * project, 5 version, 6 publisher name, 7 publisher version, 8 signature version, 9 host name, 10 creation time
 * (google.protobuf.Timestamp), 11 source repository, 12 source branch, 13 project group, 14 correlation id, 15 match
 * confidence threshold, 16 base directory, 17 with string search, 18 with snippet matching, 19 retain unmatched
 * files, 20 file system size in bytes. Absent values are left out.
 */
public class ProtobufBdioWriter implements Closeable {
    /** The largest size of one entry. */
    private static final int MAX_ENTRY_SIZE = 16 * 1024 * 1024;

    private final ZipOutputStream zip;
    private final ByteArrayOutputStream entry = new ByteArrayOutputStream();
    private int entries;

    public ProtobufBdioWriter(OutputStream out) {
        this.zip = new ZipOutputStream(Preconditions.checkNotNull(out));
    }

    public void writeBdioNode(BdioFileNode node) throws IOException {
        byte[] message = encode(node);
        if (entry.size() > 0 && entry.size() + message.length + 5 > MAX_ENTRY_SIZE) {
            flushEntry();
        }
        CodedOutputStream out = CodedOutputStream.newInstance(entry);
        out.writeUInt32NoTag(message.length);
        out.writeRawBytes(message);
        out.flush();
    }

    public void writeHeader(BdioHeader header) throws IOException {
        flushEntry();
        zip.putNextEntry(new ZipEntry("bdio-header.pb"));
        zip.write(encode(header));
        zip.closeEntry();
    }

    @Override
    public void close() throws IOException {
        try {
            flushEntry();
        } finally {
            zip.close();
        }
    }

    private void flushEntry() throws IOException {
        if (entry.size() > 0) {
            zip.putNextEntry(new ZipEntry(String.format("bdio-entry-%02d.pb", entries++)));
            entry.writeTo(zip);
            zip.closeEntry();
            entry.reset();
        }
    }

    private static byte[] encode(BdioFileNode node) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt64(1, node.getId());
        out.writeInt64(2, node.getParentId());
        writeString(out, 3, node.getName());
        writeString(out, 4, node.getFileSystemType());
        writeLong(out, 5, node.getShallowDirectoryCount());
        writeLong(out, 6, node.getDeepDirectoryCount());
        writeLong(out, 7, node.getDeepFileCount());
        writeLong(out, 8, node.getDistanceFromRoot());
        writeLong(out, 9, node.getDistanceFromInnerRoot());
        writeString(out, 10, node.getPath());
        writeString(out, 11, node.getArchiveContext());
        writeString(out, 12, node.getUri());
        out.writeInt64(13, node.getSize());
        for (Map.Entry<String, String> signature : node.getSignatures().entrySet()) {
            ByteArrayOutputStream pair = new ByteArrayOutputStream();
            CodedOutputStream pairOut = CodedOutputStream.newInstance(pair);
            writeString(pairOut, 1, signature.getKey());
            writeString(pairOut, 2, signature.getValue());
            pairOut.flush();
            out.writeByteArray(14, pair.toByteArray());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] encode(BdioHeader header) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        writeString(out, 1, header.getId());
        writeString(out, 2, header.getScanType());
        writeString(out, 3, header.getCodeLocationName());
        writeString(out, 4, header.getProjectName());
        writeString(out, 5, header.getVersionName());
        writeString(out, 6, header.getPublisherName());
        writeString(out, 7, header.getPublisherVersion());
        writeString(out, 8, header.getSignatureVersion());
        writeString(out, 9, header.getHostName());
        if (header.getCreationTime() != null) {
            ByteArrayOutputStream time = new ByteArrayOutputStream();
            CodedOutputStream timeOut = CodedOutputStream.newInstance(time);
            timeOut.writeInt64(1, header.getCreationTime().getEpochSecond());
            timeOut.writeInt32(2, header.getCreationTime().getNano());
            timeOut.flush();
            out.writeByteArray(10, time.toByteArray());
        }
        writeString(out, 11, header.getSourceRepository());
        writeString(out, 12, header.getSourceBranch());
        writeString(out, 13, header.getProjectGroupName());
        writeString(out, 14, header.getCorrelationId() != null ? header.getCorrelationId().toString() : null);
        writeLong(out, 15, header.getMatchConfidenceThreshold());
        writeString(out, 16, header.getBaseDir());
        out.writeBool(17, header.isWithStringSearch());
        out.writeBool(18, header.isWithSnippetMatching());
        if (header.getRetainUnmatchedFiles() != null) {
            out.writeBool(19, header.getRetainUnmatchedFiles());
        }
        out.writeInt64(20, header.getFileSystemSizeInBytes());
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeString(CodedOutputStream out, int field, @Nullable String value) throws IOException {
        if (value != null) {
            out.writeString(field, value);
        }
    }

    private static void writeLong(CodedOutputStream out, int field, @Nullable Long value) throws IOException {
        if (value != null) {
            out.writeInt64(field, value);
        }
    }
}
