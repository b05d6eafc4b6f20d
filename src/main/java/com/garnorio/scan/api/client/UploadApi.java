/*
 * Uploads many source files in chunks bounded by total raw size, then tells the server which files
 * it accepted, again in bounded batches. uploadMultipleFiles builds one Base64 node and one
 * uri/SHA-1 entry per file. It sends each chunk through uploadMultipleSource and passes that
 * chunk's entries and the result to updateFileData. updateFileData keeps entries whose SHA-1 was
 * reported as uploaded and sends them through updateUploadedFileData. The returned count is the
 * number of entries passed to those update calls.
 */
package com.garnorio.scan.api.client;

import com.garnorio.scan.api.UploadResultContainerView;
import com.garnorio.scan.api.UploadSourceContainerView;
import com.garnorio.scan.api.UploadSourceNodeView;
import com.garnorio.scan.api.UploadSourceScanContainerView;
import com.garnorio.scan.api.UploadSourceView;
import com.garnorio.scan.api.UploadedFileDataContainerView;
import com.garnorio.scan.api.UploadedFileDataView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadApi implements IUploadApi {
    private static final Logger logger = LoggerFactory.getLogger(UploadApi.class);

    private final IScannerClient scannerApi;

    /**
     * Compared with the summed raw byte length of a chunk, not with its larger Base64-encoded
     * size.
     */
    private final int maxBodySize;

    /**
     * Compared with the number of entries in a batch, and a flush happens only once this count is
     * exceeded.
     */
    private final int maxUpdateSize;

    public UploadApi(IScannerClient scannerApi, int maxBodySize, int maxUpdateSize) {
        this.scannerApi = Objects.requireNonNull(scannerApi, "Scanner api must be initialized");
        this.maxBodySize = maxBodySize;
        this.maxUpdateSize = maxUpdateSize;
    }

    @Override
    public int uploadMultipleFiles(UUID scanId, UploadSourceScanContainerView uploadSourceScanContainer) {
        Objects.requireNonNull(scanId, "Scan id must not be null");
        Objects.requireNonNull(uploadSourceScanContainer, "Upload source scan container must not be null");
        int size = 0;
        List<UploadSourceView> uploadSourceViewList = uploadSourceScanContainer.getUploadSourceViewList();
        List<UploadSourceNodeView> uploadedSourceNodeList = new ArrayList<>();
        List<UploadedFileDataView> uploadedFileDataList = new ArrayList<>();
        int result = 0;
        // An empty list skips the loop, makes no calls and returns 0.
        for (int i = 0; i < uploadSourceViewList.size(); i++) {
            UploadSourceView uploadSourceView = uploadSourceViewList.get(i);
            uploadedSourceNodeList.add(new UploadSourceNodeView(uploadSourceView.getSha1(), Base64.encodeBase64String(uploadSourceView.getBytes())));
            uploadedFileDataList.add(new UploadedFileDataView(uploadSourceView.getUri(), uploadSourceView.getSha1()));
            // uploadSourceView.getBytes().length is not same as Base64.encodeBase64String(uploadSourceView.getBytes())).length()
            size += uploadSourceView.getBytes().length;
            // The check runs after a file is added, so a chunk can go past maxBodySize by one
            // file. Example with maxBodySize 100 and files of 60, 60 and 10 bytes: the sums are
            // 60, then 120 (the first two are sent), then 10 for the last file (sent alone).
            if (size > maxBodySize || i == uploadSourceViewList.size() - 1) {
                // upload if size greater than maxBodySize or it's the last item
                UploadSourceContainerView view = new UploadSourceContainerView(uploadedSourceNodeList);
                Optional<UploadResultContainerView> optionalUploadResult = scannerApi.uploadMultipleSource(view);
                if (optionalUploadResult.isPresent()) {
                    result += updateFileData(scanId, uploadedFileDataList, optionalUploadResult.get());
                } else {
                    // The files of a failed chunk are neither counted nor recorded, and the loop
                    // goes on with the next chunk.
                    logger.warn("Uploading source for a chunk failed. Enable debug to see details.");
                }
                // Both lists and the size counter are reset after each send, whether it succeeded
                // or not, so the next chunk starts empty.
                uploadedSourceNodeList.clear();
                uploadedFileDataList.clear();
                size = 0;
            }
        }
        return result;
    }

    private int updateFileData(UUID scanId, List<UploadedFileDataView> nodes, UploadResultContainerView uploadResult) {
        int result = 0;
        // Only SHA-1s whose result is marked uploaded are kept. Files the server rejected are left
        // out of the data update.
        Set<String> uploadedFilesSha1 = uploadResult.getUploadResults().stream().filter(x -> x.isUploaded()).map(x -> x.getSha1()).collect(Collectors.toSet());
        Set<UploadedFileDataView> uploadedFileDatas = new HashSet<>();
        for (int i = 0; i < nodes.size(); i++) {
            UploadedFileDataView node = nodes.get(i);
            if (uploadedFilesSha1.contains(node.getSha1())) {
                uploadedFileDatas.add(new UploadedFileDataView(node.getUri(), node.getSha1()));
            }
            // Batches hold up to maxUpdateSize+1 entries. Example with maxUpdateSize 2 and four
            // accepted files: the first three are sent together and the fourth is sent at the last
            // index. An empty set is never sent.
            if (uploadedFileDatas.size() > maxUpdateSize || (!uploadedFileDatas.isEmpty() && i == nodes.size() - 1)) {
                // update if size greater than maxUpdateSize or it's the last item
                result += uploadedFileDatas.size();
                scannerApi.updateUploadedFileData(scanId, new UploadedFileDataContainerView(uploadedFileDatas));
                uploadedFileDatas.clear();
            }
        }
        return result;
    }
}
