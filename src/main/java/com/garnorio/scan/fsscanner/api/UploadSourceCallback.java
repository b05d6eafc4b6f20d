/*
 * Called with a scan id and the source upload view to run.
 */
package com.garnorio.scan.fsscanner.api;

import com.garnorio.scan.api.UploadSourceView;

import java.util.UUID;

public interface UploadSourceCallback {
    void onExecute(UUID scanId, UploadSourceView uploadSourceView);
}
