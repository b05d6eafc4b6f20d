/*
 * Uploads a batch of source views for one scan, returning an int.
 */
package com.garnorio.scan.api.client;

import com.garnorio.scan.api.UploadSourceScanContainerView;

import java.util.UUID;

public interface IUploadApi {

    int uploadMultipleFiles(UUID scanId, UploadSourceScanContainerView sourceScanContainerView);

}
