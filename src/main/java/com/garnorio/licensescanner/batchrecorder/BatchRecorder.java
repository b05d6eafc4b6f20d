/*
 * Defines how a scan batch's results are persisted, and how a recorder is bound to a job's
 * partition, which yields a starting md5sum ID.
 */
package com.garnorio.licensescanner.batchrecorder;

import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.beans.pojo.BatchSettings;
import com.garnorio.licensescanner.beans.pojo.Job;

public interface BatchRecorder {

  public void record(BatchSettings batchSettings, BatchResults batchResults);

  public long setPartition(Job job);

}
