/*
 * Declares a feeder that loads a file list per pass and batch size, then yields files through
 * next.
 */
package com.garnorio.licensescanner.filefeeder;

public interface LimitlessFileFeeder {

    FileHelper next();

    void loadFileList(int pass, int batchSize);

}
