/*
 * Writes a batch's scan results as three tab-separated UTF-8 text files: one for fingerprint
 * matches, one for VSL matches and one for VSL-family matches, all under the configured copy-file
 * directory. record splits the BatchResults into its three lists and passes each to its
 * recordXxxResults method. That method builds the path from the batch's table name and md5sum ID
 * range, replaces any existing file, fills a StringBuilder by calling the matching appendXxx
 * method for each item, and writes the buffer in one step. Every row written by one instance
 * carries the timestamp fixed when the instance was constructed. The partition is stored and
 * logged but plays no part in building paths.
 */
package com.garnorio.licensescanner.batchrecorder;

import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.beans.pojo.BatchSettings;
import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.Job;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyFileBatchRecorder implements BatchRecorder {

  private Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Timestamp pattern with milliseconds and a numeric time-zone offset; the formatter is used only
   * once, in the constructor.
   */
  private Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
  private Date date = new Date();
  /**
   * Formatted once in the constructor and written as the match or detection time of every row, so
   * all rows from this instance carry its creation time.
   */
  private String now = null;
  
  private Settings settings;
  private String partition;

  /**
   * Fixes now at creation time; partition is only stored here and logged.
   */
  public CopyFileBatchRecorder(Settings settings, String partition) {
    this.settings = settings;
    this.partition = partition;
    now = formatter.format(date);
    log.info("Created {} instance to work on partition {}", this.getClass().getSimpleName(), this.partition);
  }

  /**
   * Writes the fingerprint, VSL and VSL-family files in that order; an IOException in any step
   * becomes a RuntimeException, and the files after it are not written.
   */
  @Override
  public void record(BatchSettings gcqp, BatchResults results) {
    List<BucketMatch> allFinalFingerprintRegions = results.getAllFinalFingerprintRegions();
    List<VSLBean> allFoundVSLBeans = results.getAllFoundVSLBeans();
    List<VSLFamilyBean> allFoundVSLFamilyBeans = results.getAllFoundVSLFamilyBeans();
    this.recordFPResults(gcqp, allFinalFingerprintRegions);
    this.recordVSLResults(gcqp, allFoundVSLBeans);
    this.recordVSLFamResults(gcqp, allFoundVSLFamilyBeans);
  }

  /**
   * Example path: copy dir /data, table t1 and IDs 1 to 1000 give
   * /data/t1/scanned_licenses_per_md5sum_1_thru_1000; an empty list still leaves an empty file
   * behind.
   */
  public void recordFPResults(BatchSettings gcqp, List<BucketMatch> allFinalFingerprintRegions) {
    // filename format: <copyfiledir>/<tablename>/scanned_licenses_per_md5sum_<startmd5sumid>_thru_<endmd5sumid>
    String copyFileName = settings.getCopyFileDir() + "/" + gcqp.getTableName() + "/scanned_licenses_per_md5sum_"
                          + gcqp.getStartMd5sumID() + "_thru_" + gcqp.getEndMd5sumID();
      
    log.info("creating file {}", copyFileName);    
    File copyFile = new File(copyFileName);
    try {
      // Deleting first and then calling createNewFile leaves a fresh, empty file, and mkdirs
      // creates the table-named subdirectory on first use.
      if(copyFile.exists())
        copyFile.delete();
      
      copyFile.getParentFile().mkdirs();
      copyFile.createNewFile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // All rows are built in memory before the file is opened, so a whole batch must fit in memory;
    // 10000 is only the initial capacity.
    StringBuilder sb = new StringBuilder(10000);
    for (BucketMatch region : allFinalFingerprintRegions) {      
      this.appendBucketMatch(sb, region);      
    }
    FileOutputStream copyFileOutputStream = null;
    OutputStreamWriter osw = null;
    try {
      // Opening the stream truncates the file, and the writer encodes explicitly as UTF-8 instead
      // of the platform default.
      copyFileOutputStream = new FileOutputStream(copyFile);
      osw = new OutputStreamWriter(copyFileOutputStream,"UTF-8");
      osw.append(sb);
      osw.flush();
      osw.close();
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
    log.info("DONE creating file {}", copyFileName);
  }
  
  /**
   * Same steps as recordFPResults, but with the scanned_vsls prefix and one appendVSLBean call per
   * row.
   */
  public void recordVSLResults(BatchSettings gcqp, List<VSLBean> allFoundVSLBeans) {
    // filename format: <copyfiledir>/<tablename>/scanned_vsls_per_md5sum_<startmd5sumid>_thru_<endmd5sumid>
    String copyFileName = settings.getCopyFileDir() + "/" + gcqp.getTableName() + "/scanned_vsls_per_md5sum_"
                          + gcqp.getStartMd5sumID() + "_thru_" + gcqp.getEndMd5sumID();
      
    log.info("creating file {}", copyFileName);    
    File copyFile = new File(copyFileName);
    try {
      if(copyFile.exists())
        copyFile.delete();
      
      copyFile.getParentFile().mkdirs();
      copyFile.createNewFile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    StringBuilder sb = new StringBuilder(10000);
    for (VSLBean vsl : allFoundVSLBeans) {      
      this.appendVSLBean(sb, vsl);      
    }
    FileOutputStream copyFileOutputStream = null;
    OutputStreamWriter osw = null;
    try {
      copyFileOutputStream = new FileOutputStream(copyFile);
      osw = new OutputStreamWriter(copyFileOutputStream,"UTF-8");
      osw.append(sb);
      osw.flush();
      osw.close();
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
    log.info("DONE creating file {}", copyFileName);
  }
  
  /**
   * Same steps as recordFPResults, but with the scanned_vsl_fams prefix and one appendVSLFamBean
   * call per row.
   */
  public void recordVSLFamResults(BatchSettings gcqp, List<VSLFamilyBean> allFoundVSLFamilyBeans) {
    // filename format: <copyfiledir>/<tablename>/scanned_vsl_fams_per_md5sum_<startmd5sumid>_thru_<endmd5sumid>
    String copyFileName = settings.getCopyFileDir() + "/" + gcqp.getTableName() + "/scanned_vsl_fams_per_md5sum_"
                          + gcqp.getStartMd5sumID() + "_thru_" + gcqp.getEndMd5sumID();
      
    log.info("creating file {}", copyFileName);    
    File copyFile = new File(copyFileName);
    try {
      if(copyFile.exists())
        copyFile.delete();
      
      copyFile.getParentFile().mkdirs();
      copyFile.createNewFile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    StringBuilder sb = new StringBuilder(10000);
    for (VSLFamilyBean vslFam : allFoundVSLFamilyBeans) {      
      this.appendVSLFamBean(sb, vslFam);      
    }
    FileOutputStream copyFileOutputStream = null;
    OutputStreamWriter osw = null;
    try {
      copyFileOutputStream = new FileOutputStream(copyFile);
      osw = new OutputStreamWriter(copyFileOutputStream,"UTF-8");
      osw.append(sb);
      osw.flush();
      osw.close();
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
    log.info("DONE creating file {}", copyFileName);
  }

  // order of columns: md5sum, license_id, license_variant_id, match_strength, version_run_id, match_time, stripped_start_byte, stripped_end_byte, explanation, match_type, md5sum_id
  public void appendBucketMatch(StringBuilder sb, BucketMatch region) {
    // Each row is eleven tab-separated fields ending in a newline; nothing here escapes values, so
    // text fields must not contain tabs or newlines, and a null object value appears as the text
    // null.
    sb.append(region.getMd5sum());
    sb.append('\t');
    sb.append(region.getLicenseID());
    sb.append('\t');
    sb.append(region.getLicenseVariantID());
    sb.append('\t');
    sb.append(region.getMatchStrength());
    sb.append('\t');
    sb.append(region.getVersionRunID());    
    sb.append('\t');
    // The instance-wide construction timestamp, not the time of this particular match.
    sb.append(now);
    sb.append('\t');
    sb.append(region.getStartByte());
    sb.append('\t');
    sb.append(region.getEndByte());
    sb.append('\t');
    sb.append(region.getRegion());
    sb.append('\t');
    // The match_type column is always the single character 0.
    sb.append('0');
    sb.append('\t');
    sb.append(region.getMd5sumID());
    sb.append('\n');
  }
  
  // order of columns: md5sum, license_id, version_run_id, license_vsl_id, vsl_detection_time, stripped_end_byte, stripped_start_byte, explanation, match_type, md5sum_id
  public void appendVSLBean(StringBuilder sb, VSLBean vsl) {
    // Ten fields with no variant column; the end byte is written before the start byte, matching
    // the column order listed above.
    sb.append(vsl.getMd5sum());
    sb.append('\t');
    sb.append(vsl.getLicenseID());
    sb.append('\t');
    sb.append(vsl.getVersionRunID());
    sb.append('\t');
    sb.append(vsl.getLicenseVSLsID());
    sb.append('\t');
    sb.append(now);
    sb.append('\t');
    sb.append(vsl.getEndByte());
    sb.append('\t');
    sb.append(vsl.getStartByte());
    sb.append('\t');
    sb.append(vsl.getRegion());
    sb.append('\t');
    sb.append('0');
    sb.append('\t');
    sb.append(vsl.getMd5sumID());
    sb.append('\n');
  }
  
  // order of columns: md5sum, license_family_id, version_run_id, license_family_vsl_id, vsl_detection_time, stripped_end_byte, stripped_start_byte, explanation, match_type, md5sum_id
  public void appendVSLFamBean(StringBuilder sb, VSLFamilyBean vslFam) {
    // Same layout as appendVSLBean, with the family ID in the second column and the family VSL ID
    // in the fourth.
    sb.append(vslFam.getMd5sum());
    sb.append('\t');
    sb.append(vslFam.getLicenseFamilyID());
    sb.append('\t');
    sb.append(vslFam.getVersionRunID());
    sb.append('\t');
    sb.append(vslFam.getLicenseFamilyVSLsID());
    sb.append('\t');
    sb.append(now);
    sb.append('\t');
    sb.append(vslFam.getEndByte());
    sb.append('\t');
    sb.append(vslFam.getStartByte());
    sb.append('\t');
    sb.append(vslFam.getRegion());
    sb.append('\t');
    sb.append('0');
    sb.append('\t');
    sb.append(vslFam.getMd5sumID());
    sb.append('\n');
  }

  public String getPartition() {
    return partition;
  }
  
  /**
   * Takes the job's table name as the partition and always returns 0 as the starting md5sum ID,
   * without looking at any existing files.
   */
  @Override
  public long setPartition(Job job) {
    this.partition = job.getTableName();
    return 0L;
  }
}
