/*
 * Writes signature-generation scan results, which arrive as batches of nodes and leaves, either to
 * a BDIO file or, through processCustomOutput, to per-scan composite_element and composite_leaf
 * CSV files or standard output. The BDIO file is BDIO2 JSON-LD or protobuf. processOutput opens
 * the output on the first batch and appends each batch. It closes the file once a batch carries a
 * time-to-scan, so an instance serves one scan at a time, with the writer fields and the running
 * size total carrying that state between calls. Setter values feed the header, which is built at
 * the first batch for JSON-LD and at the final batch for protobuf, so they must be set before
 * then.
 */
package com.garnorio.scan.cli.impl.siggen;

import com.garnorio.bdio.proto.ProtobufBdioWriter;
import com.garnorio.bdio.proto.api.BdioFileNode;
import com.garnorio.bdio.proto.api.BdioHeader;
import com.garnorio.bdio2.Bdio;
import com.garnorio.bdio2.BdioContext;
import com.garnorio.bdio2.BdioDocument;
import com.garnorio.bdio2.BdioMetadata;
import com.garnorio.bdio2.BdioWriter;
import com.garnorio.bdio2.Emitter;
import com.garnorio.bdio2.LegacyUtilities;
import com.garnorio.bdio2.rxjava.RxJavaBdioDocument;
import com.garnorio.common.value.HID;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.garnorio.scan.cli.impl.ScanUtil;
import com.garnorio.scan.fsscanner.api.SigGenScanContainerView;
import com.garnorio.scan.fsscanner.api.SigGenScanNode;
import com.garnorio.scan.tool.api.ClientSignatureType;
import com.garnorio.scan.tool.api.NodeType;
import com.garnorio.scan.tool.api.ScanType;
import com.garnorio.scan.tool.api.ScanView;
import com.garnorio.scan.tool.api.SigGenScanLeaf;
import com.garnorio.scan.tool.api.util.TimeUtil;
import com.opencsv.CSVWriter;
import com.telnovia.blackduck.common.api.SignatureType;

import io.reactivex.Flowable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigGenScanOutputHandler {
    private final static Logger logger = LoggerFactory.getLogger(SigGenScanOutputHandler.class);

    /**
     * Thread-safe formatter giving a year-to-seconds, underscore-separated prefix for the
     * temporary output file used when no output path is given.
     */
    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm_ss");
    /**
     * Non-null only while a JSON-LD scan is in progress: created on the first batch and cleared
     * after the final one, so the next call starts a new file.
     */
    private BdioWriter bdioWriter;
    /**
     * Non-null only while a protobuf scan is in progress; cleared after the final batch and also
     * after any failure, so a later call reopens a fresh file.
     */
    private ProtobufBdioWriter protoWriter;
    /**
     * Set by createFileOutputStream when a writer opens and returned by every processOutput call;
     * after the writer closes it still names the last file written.
     */
    private File outputFile;
    @Nullable
    private String project;
    @Nullable
    private String release;
    /**
     * Sent in the protobuf header only when zero or positive; a negative value is sent as absent.
     */
    @Nullable
    private Long matchConfidenceThreshold;
    private String correlationId;
    private boolean useBdio2JsonLd;
    private boolean withStringSearch;
    private boolean withSnippetMatching;
    private Boolean retainUnmatchedFiles;
    private String projectGroupName;
    /**
     * Running total of the apparent sizes of protobuf entries written so far for the current scan;
     * it goes into the header on the final batch and is then reset to zero.
     */
    private long totalFileSystemSizeInBytes = 0;

    /**
     * Handles one batch of a scan, and a non-null time-to-scan marks the final batch. For JSON-LD
     * the header is written when the file opens, and the final batch only closes the writer. For
     * protobuf every entry is streamed first, and the header with the summed size is written last,
     * just before closing. Any failure closes the protobuf writer and rethrows, with an
     * IOException wrapped as unchecked.
     */
    public File processOutput(SigGenScanContainerView containerView, Optional<String> outputPath) {
        try {
            if (useBdio2JsonLd) {
                // Only the first batch of a scan finds no writer, so metadata and the output file
                // are created once per scan.
                if (bdioWriter == null) {
                    createHeaderFile(containerView, outputPath);
                }

                createDataFile(containerView);

                // Clearing the field after closing lets the next call on this instance begin a new
                // scan in a new file.
                if (containerView.getTimeToScan() != null) {
                    bdioWriter.close();
                    bdioWriter = null;
                }
            } else {
                if (protoWriter == null) {
                    // Opening the stream also chooses and records outputFile.
                    protoWriter = new ProtobufBdioWriter(createFileOutputStream(containerView, outputPath));
                }

                // Convert the scan nodes to BdioFileNodes and write them out
                containerView.getScanNodeList().forEach(node -> {
                    try {
                        // The size is summed across every batch until the header is written. It is
                        // reset when the writer closes, so each scan on the same instance starts
                        // from zero.
                        totalFileSystemSizeInBytes += getApparentFileNodeSize(node);
                        protoWriter.writeBdioNode(convert(node));
                    } catch (IOException e) {
                        // The lambda cannot throw a checked IOException, so it is wrapped. The
                        // wrapper is caught by the outer RuntimeException handler.
                        throw new RuntimeException(e);
                    }
                });

                // Do it all again for the leaf nodes
                containerView.getScanLeafList().forEach(leaf -> {
                    try {
                        totalFileSystemSizeInBytes += getApparentFileNodeSize(leaf);
                        protoWriter.writeBdioNode(convert(leaf));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });

                // The header carries the size total, so it can only be written after every batch
                // has been counted; for example, batches adding 100 and 250 bytes give a header
                // size of 350.
                if (containerView.getTimeToScan() != null) {
                    writeHeaderEntry(containerView, totalFileSystemSizeInBytes);
                    protoWriter.close();
                    protoWriter = null;
                    totalFileSystemSizeInBytes = 0;
                }
            }
        } catch (IOException e) {
            logger.error("Problem while writing signature generation data", e);
            // Leaves no half-open protobuf writer behind before the wrapped error is rethrown.
            closeProtoWriterQuietly();

            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            closeProtoWriterQuietly();
            throw e;
        }

        return outputFile;
    }

    /**
     * A close failure is only logged so the original error still propagates; the writer and size
     * total are reset whether or not close succeeds.
     */
    private void closeProtoWriterQuietly() {
        if (protoWriter != null) {
            try {
                protoWriter.close();
            } catch (Exception e) {
                logger.warn("Problem while closing signature generation output", e);
            }
            protoWriter = null;
            totalFileSystemSizeInBytes = 0;
        }
    }

    /**
     * Only entries whose URI's HID has no container add their size; an entry with a container
     * counts 0, so a 500-byte entry of that kind adds nothing to the total.
     */
    private static long getApparentFileNodeSize(SigGenScanNode node) {
        if (!HID.from(node.getUri()).hasContainer()) {
            return node.getSize();
        }
        return 0L;
    }

    /**
     * Same rule for leaves, kept as a separate overload because SigGenScanLeaf and SigGenScanNode
     * are distinct types.
     */
    private static long getApparentFileNodeSize(SigGenScanLeaf node) {
        if (!HID.from(node.getUri()).hasContainer()) {
            return node.getSize();
        }
        return 0L;
    }

    /**
     * Returned as the header when appending, so formatRows emits no header row.
     */
    private static final String[] EMPTY_HEADER = new String [] {};
    /**
     * Column order for composite_element rows; getCompositeElementList adds exactly one value per
     * name, in this order, so changing a column needs both edits.
     */
    private final String[] headersCompositeElement = {"id", "name", "path", "size", "type", "archive_context", "component", "deep_no_size", "deep_with_size", "distance_from_inner_root", "distance_from_root", "deep_file_count", "module", "shallow_file_count", "shallow_no_size", "shallow_no_size_clear", "shallow_non_directory_file_count", "shallow_with_size", "shallow_with_size_clear", "structure_only", "version", "virtual_root", "parent_id", "archive_parent_id", "scan_id", "md5", "sha1", "shallow_directory_count", "deep_directory_count", "clean_sha1", "deep_size", "root_bom_consumer_node_id", "uri", "is_matchable"};
    /**
     * Builds composite_element CSV lines, one per node, preceded by the header line unless
     * appendMode is set. Commas in free-text values get a backslash before formatting. Signature
     * columns read straight from the map, so a missing signature becomes the text null through
     * asStrings, while the clear and clean-sha1 columns check the key first and write an empty
     * string instead.
     */
    private List<String> getCompositeElementList(String scanIdString, List<SigGenScanNode> sigGenScanNodeList, boolean appendMode) {
        // Do conversion for composite_element.csv
        List<Object[]> compositeElementList = new ArrayList<>(sigGenScanNodeList.size());
        for (SigGenScanNode sigGenScanNode : sigGenScanNodeList) {
            List<String> nodeData = new ArrayList<>(headersCompositeElement.length);

            // id,name,path,size,type,archive_context,component,deep_no_size,deep_with_size,distance_from_inner_root,distance_from_root,deep_file_count,module,shallow_file_count,shallow_no_size,shallow_no_size_clear,shallow_non_directory_file_count,shallow_with_size,shallow_with_size_clear,structure_only,version,virtual_root,parent_id,archive_parent_id,scan_id,md5,sha1,shallow_directory_count,deep_directory_count,clean_sha1,deep_size,root_bom_consumer_node_id,uri,is_matchable
            nodeData.add(String.valueOf(sigGenScanNode.getId())); // id,
            nodeData.add(sigGenScanNode.getName().replace(",","\\,")); // name,
            // String.valueOf turns a null path into the text null rather than failing on replace.
            nodeData.add(String.valueOf(sigGenScanNode.getPath()).replace(",","\\,")); // path,
            nodeData.add(String.valueOf(sigGenScanNode.getSize())); // size,
            nodeData.add(String.valueOf(sigGenScanNode.getType())); // type,
            nodeData.add(String.valueOf(sigGenScanNode.getArchiveContext()).replace(",","\\,")); // archive_context,
            // Columns this code has no value for are left empty so every row keeps 34 fields.
            nodeData.add(""); // component,
            nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.DEEP_NO_SIZE)); // deep_no_size,
            nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.DEEP_WITH_SIZE)); // deep_with_size,
            nodeData.add(String.valueOf(sigGenScanNode.getDistanceFromInnerRoot())); // distance_from_inner_root,
            nodeData.add(String.valueOf(sigGenScanNode.getDistanceFromRoot())); // distance_from_root,
            nodeData.add(String.valueOf(sigGenScanNode.getDeepFileCount())); // deep_file_count,
            nodeData.add(""); // module,
            nodeData.add(""); // shallow_file_count,
            nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.SHALLOW_NO_SIZE)); // shallow_no_size,
            if (sigGenScanNode.getSignatures().containsKey(ClientSignatureType.SHALLOW_NO_SIZE_CLEAR)) {
                nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.SHALLOW_NO_SIZE_CLEAR)); // shallow_no_size_clear,
            } else {
                nodeData.add(""); // shallow_no_size_clear,
            }
            nodeData.add(""); // shallow_non_directory_file_count,
            nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.SHALLOW_WITH_SIZE)); // shallow_with_size,
            if (sigGenScanNode.getSignatures().containsKey(ClientSignatureType.SHALLOW_WITH_SIZE_CLEAR)) {
                // Unlike shallow_no_size_clear, this clear value has its commas escaped.
                nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.SHALLOW_WITH_SIZE_CLEAR).replace(",","\\,")); // shallow_with_size_clear,
            } else {
                nodeData.add(""); // shallow_with_size_clear,
            }
            nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.STRUCTURE_ONLY)); // structure_only,
            nodeData.add(""); // version,
            nodeData.add(""); // virtual_root,

            // Archive nodes put their parent in archive_parent_id and leave parent_id empty; every
            // other node type does the reverse.
            if (sigGenScanNode.getType().equals(NodeType.ARCHIVE)) {
                nodeData.add(""); // parent_id,
                nodeData.add(String.valueOf(sigGenScanNode.getParentId())); // archive_parent_id,
            } else {
                nodeData.add(String.valueOf(sigGenScanNode.getParentId())); // parent_id,
                nodeData.add(""); // archive_parent_id,
            }
            nodeData.add(scanIdString.replace(",","\\,")); // scan_id,
            nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.FILE_MD5)); // md5,
            nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.FILE_SHA1)); // sha1,
            nodeData.add(String.valueOf(sigGenScanNode.getShallowDirectoryCount())); // shallow_directory_count,
            nodeData.add(String.valueOf(sigGenScanNode.getDeepDirectoryCount())); // deep_directory_count,
            if (sigGenScanNode.getSignatures().containsKey(ClientSignatureType.FILE_CLEAN_SHA1)) {
                nodeData.add(sigGenScanNode.getSignatures().get(ClientSignatureType.FILE_CLEAN_SHA1)); // clean_sha1,
            } else {
                nodeData.add(""); // clean_sha1,
            }
            nodeData.add(String.valueOf(sigGenScanNode.getDeepSize())); // deep_size,
            nodeData.add(""); // root_bom_consumer_node_id,
            nodeData.add(sigGenScanNode.getUri().replace(",","\\,")); // uri,
            nodeData.add(""); // is_matchable

            compositeElementList.add(nodeData.toArray());
        } // for (SigGenScanNode sigGenScanNode : sigGenScanNodeList)

        String[] csvHeader = getCsvHeader(appendMode, headersCompositeElement);
        return formatRows(csvHeader, compositeElementList);
    }

    /**
     * Column order for composite_leaf rows, 15 names matched one-to-one by the values added in
     * getCompositeLeafList.
     */
    private final String[] headersCompositeLeaf = {"id","name","path","size","type","parent_id","scan_id","md5","sha1","archive_context","clean_sha1","root_bom_consumer_node_id","uri","is_matchable","is_uploaded"};
    /**
     * Builds composite_leaf CSV lines the same way. Leaves take sha1 and clean-sha1 from dedicated
     * getters and md5 from the signature map, and their type column is always empty.
     */
    private List<String> getCompositeLeafList(String scanIdString, List<SigGenScanLeaf> sigGenScanLeafList, boolean appendMode) {
        List<Object[]> compositeLeafList = new ArrayList<>(sigGenScanLeafList.size());
        for (SigGenScanLeaf sigGenScanLeaf : sigGenScanLeafList) {
            List<String> leafData = new ArrayList<>(headersCompositeLeaf.length);

            // "id","name","path","size","type","parent_id","scan_id","md5","sha1","archive_context","clean_sha1","root_bom_consumer_node_id","uri","is_matchable","is_uploaded"
            leafData.add(String.valueOf(sigGenScanLeaf.getId())); // id,
            leafData.add(sigGenScanLeaf.getName().replace(",","\\,")); // name,
            leafData.add(String.valueOf(sigGenScanLeaf.getPath()).replace(",","\\,")); // path,
            leafData.add(String.valueOf(sigGenScanLeaf.getSize())); // size,
            leafData.add(""); // type,
            leafData.add(String.valueOf(sigGenScanLeaf.getParentId())); // parent_id,
            leafData.add(scanIdString.replace(",","\\,")); // scan_id,
            leafData.add(sigGenScanLeaf.getSignatures().get(ClientSignatureType.FILE_MD5)); // md5,
            leafData.add(sigGenScanLeaf.getSha1()); // sha1,
            leafData.add(String.valueOf(sigGenScanLeaf.getArchiveContext()).replace(",","\\,")); // archive_context,
            leafData.add(sigGenScanLeaf.getCleanSha1()); // clean_sha1,
            leafData.add(""); // root_bom_consumer_node_id,
            leafData.add(sigGenScanLeaf.getUri().replace(",","\\,")); // uri,
            leafData.add(""); // is_matchable,
            leafData.add(""); // is_uploaded,
            compositeLeafList.add(leafData.toArray());
        } // for (SigGenScanLeaf sigGenScanLeaf : sigGenScanLeafList)

        String[] csvHeader = getCsvHeader(appendMode, headersCompositeLeaf);
        return formatRows(csvHeader, compositeLeafList);
    }

    /**
     * Dispatches on outputFormat, ignoring case. root prints the root node's composite_element row
     * to standard output, and dws0 stores the root's deep-with-size signature on scanView.
     * Anything else, null included, appends to both CSV files and returns their names joined by a
     * comma. The other branches return an empty string. An IOException is logged, and the names
     * appended so far are returned, for example only the element file name and the comma if the
     * leaf file failed.
     */
    public String processCustomOutput(UUID scanId, ScanView scanView, SigGenScanContainerView containerView,
            Optional<String> outputPathString, String outputFormat) {
        StringBuilder returnStringBuilder = new StringBuilder();

        try {
            String scanIdString = scanId.toString();
            if ((outputFormat != null) && (outputFormat.equalsIgnoreCase("root"))) {
                // Only process root
                boolean rootFound = false;
                for (SigGenScanNode sigGenScanNode : containerView.getScanNodeList()) {
                    // The root is recognised by id 0; a batch without it only logs a warning and
                    // produces no output.
                    if (sigGenScanNode.getId() == 0) {
                        rootFound = true;
                        processCustomOutputForRoot(new ArrayList<SigGenScanNode>(List.of(sigGenScanNode)), scanIdString);
                        break;
                    }
                }
                if (!rootFound) {
                    logger.warn("Root node not yet found among scanned list.");
                }
            } else if ((outputFormat != null) && (outputFormat.equalsIgnoreCase("dws0"))) {
                boolean rootFound = false;
                for (SigGenScanNode sigGenScanNode : containerView.getScanNodeList()) {
                    if (sigGenScanNode.getId() == 0) {
                        rootFound = true;
                        scanView.setDeepWithSizeAtRoot(sigGenScanNode.getSignatures().get(ClientSignatureType.DEEP_WITH_SIZE));
                        break;
                    }
                }
                if (!rootFound) {
                    logger.warn("Root node not yet found among scanned list.");
                }
            } else {
                // This branch needs outputPathString to be present; Optional.get throws
                // NoSuchElementException otherwise, and the IOException handler does not catch it.
                Path outputPath = Paths.get(outputPathString.get());

                processCustomOutputForNodes(returnStringBuilder, containerView.getScanNodeList(), outputPath, scanIdString);

                // Separator between the two names, so scan id abc gives
                // abc_composite_element.csv,abc_composite_leaf.csv.
                returnStringBuilder.append(",");

                processCustomOutputForLeaves(returnStringBuilder, containerView.getScanLeafList(), outputPath, scanIdString);
            }
        } catch (IOException ex) {
            logger.error("Problem while writing signature generation data in custom output format", ex);
        }

        return returnStringBuilder.toString();
    }

    /**
     * The file name is the scan id plus a fixed suffix, so every batch of a scan lands in the same
     * file. The header row is written only when that file does not exist yet, and rows are always
     * appended.
     */
    private void processCustomOutputForNodes(StringBuilder returnStringBuilder, List<SigGenScanNode> contentList,
            Path outputPath, String scanIdString) throws IOException {
        // Process composite_element file
        String compositeElementCsvName = scanIdString.concat("_composite_element.csv");
        Path compositeElementPath = outputPath.resolve(compositeElementCsvName);
        boolean appendMode = compositeElementPath.toFile().exists();
        List<String> compositeList = getCompositeElementList(scanIdString, contentList, appendMode);
        // writeLines adds a line separator after each entry, which is needed because formatRows
        // produces lines without one.
        FileUtils.writeLines(compositeElementPath.toFile(), compositeList, true);
        // Next string
        returnStringBuilder.append(compositeElementCsvName);
    }

    /**
     * Mirrors processCustomOutputForNodes for the composite_leaf file, with the same header-once,
     * append-always rule.
     */
    private void processCustomOutputForLeaves(StringBuilder returnStringBuilder, List<SigGenScanLeaf> contentList,
            Path outputPath, String scanIdString) throws IOException {
        // Process composite_leaf file
        String compositeLeafCsvName = scanIdString.concat("_composite_leaf.csv");
        Path compositeLeafPath = outputPath.resolve(compositeLeafCsvName);
        boolean appendMode = compositeLeafPath.toFile().exists();
        List<String> compositeList = getCompositeLeafList(scanIdString, contentList, appendMode);
        FileUtils.writeLines(compositeLeafPath.toFile(), compositeList, true);
        // Next string
        returnStringBuilder.append(compositeLeafCsvName);
    }

    private void processCustomOutputForRoot(List<SigGenScanNode> contentList,
            String scanIdString) {
        // appendMode is false here, so the header line is printed before the root row.
        getCompositeElementList(scanIdString, contentList, false).forEach(line -> System.out.println(line));
    }

    /**
     * Leaves become FILE nodes with the directory counts and distances passed as null.
     */
    private BdioFileNode convert(SigGenScanLeaf leaf) {
        // Keys are the enum names of the mapped SignatureType, so FILE_SHA1 is stored under
        // MATCH_SHA1.
        Map<String, String> signatures = convert(leaf.getSignatures()).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().name(), e -> e.getValue()));

        return new BdioFileNode(leaf.getId(), leaf.getParentId(), leaf.getName(), NodeType.FILE.toString(), null, null,
                null, null, null, leaf.getPath(), leaf.getArchiveContext(), leaf.getUri(), leaf.getSize(), signatures);
    }

    /**
     * The boxed counts and distances are unboxed with longValue, so each must be non-null here.
     */
    private BdioFileNode convert(SigGenScanNode node) {
        Map<String, String> signatures = convert(node.getSignatures()).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().name(), e -> e.getValue()));

        return new BdioFileNode(node.getId(), node.getParentId(), node.getName(), node.getType().toString(),
                node.getShallowDirectoryCount().longValue(), node.getDeepDirectoryCount().longValue(),
                        node.getDeepFileCount().longValue(), node.getDistanceFromRoot().longValue(),
                node.getDistanceFromInnerRoot().longValue(), node.getPath(), node.getArchiveContext(), node.getUri(),
                node.getSize(), signatures);
    }

    /**
     * Maps seven client signature types to SignatureType counterparts, FILE_SHA1 and
     * FILE_CLEAN_SHA1 becoming MATCH_SHA1 and MATCH_CLEAN_SHA1. FILE_MD5, the two clear variants
     * and any other type fall to default and are dropped with a debug log. Each kept case has a
     * distinct target, so the callers' toMap never sees duplicate keys.
     */
    private Map<SignatureType, String> convert(Map<ClientSignatureType, String> signatures) {
        Map<SignatureType, String> result = new HashMap<>();
        signatures.forEach((key, value) -> {
            switch (key) {
                case SHALLOW_NO_SIZE:
                    result.put(SignatureType.SHALLOW_NO_SIZE, value);
                    break;
                case SHALLOW_WITH_SIZE:
                    result.put(SignatureType.SHALLOW_WITH_SIZE, value);
                    break;
                case DEEP_NO_SIZE:
                    result.put(SignatureType.DEEP_NO_SIZE, value);
                    break;
                case DEEP_WITH_SIZE:
                    result.put(SignatureType.DEEP_WITH_SIZE, value);
                    break;
                case STRUCTURE_ONLY:
                    result.put(SignatureType.STRUCTURE_ONLY, value);
                    break;
                case FILE_SHA1:
                    result.put(SignatureType.MATCH_SHA1, value);
                    break;
                case FILE_CLEAN_SHA1:
                    result.put(SignatureType.MATCH_CLEAN_SHA1, value);
                    break;
                default:
                    logger.debug("Unknown signature type: {}", key);
            }
        });

        return result;
    }

    /**
     * Builds the protobuf header from the container view and the handler's settings. A non-empty
     * container name becomes a name URI for the id and is also the code location name. Otherwise
     * host and base dir give a file URI id and a host#baseDir name, e.g. build01#/src. A non-null
     * correlation id must parse as a UUID, or UUID.fromString throws and processOutput closes the
     * writer.
     */
    private void writeHeaderEntry(SigGenScanContainerView containerView, long totalFileSystemSizeInBytes) throws IOException {
        String id = StringUtils.isNotEmpty(containerView.getName())
                ? LegacyUtilities.toNameUri(containerView.getName())
                : LegacyUtilities.toFileUri(containerView.getHostName(), containerView.getBaseDir(), null);
        // Like the id above, this falls back to host and base dir when the name is empty.
        String codeLocationName = StringUtils.isNotEmpty(containerView.getName())
                ? containerView.getName()
                : containerView.getHostName() + "#" + containerView.getBaseDir();
        BdioHeader bdioHeader = new BdioHeader(
                id, ScanType.SIGNATURE.name(), codeLocationName,
                project, release, "ScanClient", containerView.getSignatureVersion().getVersionString(), containerView.getSignatureVersion().getVersionString(),
                containerView.getHostName(), Instant.now(),
                null, null, projectGroupName, Optional.ofNullable(correlationId).map(UUID::fromString).orElse(null),
                matchConfidenceThreshold == null || matchConfidenceThreshold < 0 ? null : matchConfidenceThreshold, containerView.getBaseDir(), withStringSearch, withSnippetMatching, retainUnmatchedFiles, totalFileSystemSizeInBytes);

        // Must run while protoWriter is open; processOutput calls it just before close.
        protoWriter.writeHeader(bdioHeader);
    }

    /**
     * Chooses the output file in three cases. With no path, a temp file named from the current
     * time is created and deleted when the JVM exits. A path to an existing regular file is
     * overwritten. Any other path is treated as a directory, and a data subdirectory under it gets
     * a generated .bdio name.
     */
    private FileOutputStream createFileOutputStream(SigGenScanContainerView containerView, Optional<String> outputPath) throws IOException {
        logger.info("Dry Run path: {}", outputPath);
        File out = outputPath.map(path -> new File(path)).orElse(null);
        if (out == null) {
            String prefix = DATE_FORMATTER.format(new Date());
            // A null suffix makes createTempFile use .tmp, and the formatted prefix meets its
            // three-character minimum.
            outputFile = File.createTempFile(prefix, null);
            outputFile.deleteOnExit();
        } else if (out.exists() && !out.isDirectory()) {
            outputFile = new File(outputPath.get());
        } else {
            // A path that does not exist yet is also treated as a directory, not as a file name.
            out = new File(out.getAbsolutePath() + File.separator + "data");
            if (!out.exists()) {
                // A false return stops the scan with a ScanCliException before any file is opened.
                boolean created = out.mkdirs();
                if (!created) {
                    logger.error("Check permissions. Unable to create data output directory: {}", out);
                    throw ScanCliException.cannotCreateOutputDirectory(out);
                }
            }

            // Falls back to the current time when the view has no creation time, so the name still
            // carries a timestamp.
            Instant instant = containerView.getCreatedOn() == null ? TimeUtil.instant() : containerView.getCreatedOn();

            String fileName = ScanUtil.generatedScanName(containerView.getBaseDir()) + "-" + TimeUtil.format(instant) + ".bdio";
            // Colons are stripped from the whole generated name, base-name part included, since
            // some file systems reject them in file names.
            String dataFileName = fileName.replaceAll(":", "");
            outputFile = new File(out, dataFileName);
        }
        return new FileOutputStream(outputFile);
    }

    // Open the file and write the header section
    private void createHeaderFile(SigGenScanContainerView scanContainerView, Optional<String> outputPath) throws IOException {
        // Metadata comes from a full pass of a fresh emitter over the first batch, awaited by
        // blocking; singleOrError fails unless exactly one metadata value results. The stream is
        // opened only after that, so a metadata failure creates no file.
        BdioContext context = new BdioContext.Builder().expandContext(Bdio.Context.DEFAULT).build();

        // get the metadata node to use in the BdioWriter
        RxJavaBdioDocument doc = new RxJavaBdioDocument(context.newBuilder().build());
        BdioMetadata metadata = doc.metadata(newEmitter(scanContainerView)).singleOrError().blockingGet();

        FileOutputStream fileOutputStream = createFileOutputStream(scanContainerView, outputPath);

        bdioWriter = new BdioWriter(metadata, new BdioWriter.BdioFile(fileOutputStream));
        // start must precede the first next call that createDataFile makes on this writer.
        bdioWriter.start();
    }

    // Process the scan container view and write data section
    // Header section should have already been written before calling this
    private void createDataFile(SigGenScanContainerView scanContainerView) {
        // Each batch is reread through a fresh emitter, expanded as JSON-LD, split into graph
        // nodes and handed to the open writer in order, blocking until the whole batch is written.
        BdioContext context = new BdioContext.Builder().expandContext(Bdio.Context.DEFAULT).build();

        // Load the expanded BDIO objects from the scan container view and write them to the bdio writer
        RxJavaBdioDocument doc = new RxJavaBdioDocument(context.newBuilder().build());
        // Errors in the stream are rethrown, so a failed batch stops processOutput.
        doc.jsonLd(newEmitter(scanContainerView))
                .expand()
                .flatMapIterable(BdioDocument::toGraphNodes)
                .filter(Objects::nonNull)
                .blockingForEach(bdioWriter::next);
    }

    /**
     * Flowable.generate creates a new SigGenScanContainerViewEmitter per subscription, so the
     * metadata and data passes each read the view from the start with the current project,
     * release, correlation id and threshold. Each downstream request calls emit once, and the
     * emitter is disposed when the stream ends or is cancelled.
     */
    private Flowable<Object> newEmitter(SigGenScanContainerView scanContainerView) {
        return Flowable.generate(
                () -> new SigGenScanContainerViewEmitter(scanContainerView, project, release, correlationId, matchConfidenceThreshold),
                (parser, emitter) -> { parser.emit(emitter::onNext, emitter::onError, emitter::onComplete); },
                Emitter::dispose);
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    private String[] getCsvHeader(boolean appendMode, String[] actualHeader) {
        // If in append mode do not write header rows
        return appendMode ? EMPTY_HEADER : actualHeader;
    }

    public void setMatchConfidenceThreshold(Long matchConfidenceThreshold) {
        this.matchConfidenceThreshold = matchConfidenceThreshold;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setUseBdio2JsonLd(boolean useBdio2JsonLd) {
        this.useBdio2JsonLd = useBdio2JsonLd;
    }

    public void setWithStringSearch(boolean withStringSearch) {
        this.withStringSearch = withStringSearch;
    }

    public void setWithSnippetMatching(boolean withSnippetMatching) {
        this.withSnippetMatching = withSnippetMatching;
    }

    public void setRetainUnmatchedFiles(Boolean retainUnmatchedFiles) {
        this.retainUnmatchedFiles = retainUnmatchedFiles;
    }

    public void setProjectGroupName(String projectGroupName) {
        this.projectGroupName = projectGroupName;
    }

    /**
     * Formats each array as one CSV line without a terminator, header first when it is non-empty;
     * a null rows list yields only the header. An IOException, which here can only come from
     * closing the writers, adds an error text line to the result instead of failing.
     */
    private List<String> formatRows(String[] headers, List<Object[]> rows) {
        List <String> result = new ArrayList<>();

        try (StringWriter sink = new StringWriter();
             CSVWriter csvWriter = new CSVWriter(sink, ',', '"', "")) {
            if (headers != null && headers.length > 0) {
                result.add(format(sink, csvWriter, headers));
            }
            if (rows != null) {
                for (Object[] row : rows) {
                    result.add(format(sink, csvWriter, row));
                }
            }
        } catch (IOException e) {
            logger.warn("Unexpected error formatting data as CSV", e);
            result.add("Unexpected error formatting data: " + e.getMessage());
        }

        return result;
    }

    private String format(StringWriter sink, CSVWriter csvWriter, Object[] row) {
        // One sink serves every row, so it is cleared first; without this each string would also
        // hold all earlier rows.
        sink.getBuffer().setLength(0);
        // false means fields are quoted only where opencsv finds it needed, not every field.
        csvWriter.writeNext(asStrings(row), false);
        // Pushes the buffered row into the StringWriter before it is read; flushQuietly swallows
        // any flush error.
        csvWriter.flushQuietly();
        return sink.toString();
    }

    /**
     * Return a String[] holding the string form of each element of the data.
     */
    private String[] asStrings(Object[] data) {
        // Objects.toString turns null elements into the text null, which is how missing signatures
        // appear in the CSV.
        if (data == null) {
            return null;
        }
        return Arrays.stream(data).map(Objects::toString).toArray(String[]::new);
    }
}
