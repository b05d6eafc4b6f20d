/*
 * Stores scan results through MyBatis mapped statements in a per-partition schema of a results
 * database. setPartition must run before record: it derives the schema name from the job's table
 * name, then either creates the schema and its three result tables or computes a batch-aligned
 * md5sum ID to resume from. record opens its own session, inserts fingerprint, VSL and VSL-family
 * rows stamped with that schema, and commits them together, passing any failure to
 * DBUtils.rollbackAndReThrow. recordLScanD2 instead works in a session owned by the caller,
 * additionally writes scanned-ID rows, archive rows and an iteration low-water-mark row, and skips
 * the commit in preview mode.
 */
package com.garnorio.licensescanner.batchrecorder;

import com.garnorio.licensescanner.beans.pojo.BatchResults;
import com.garnorio.licensescanner.beans.pojo.BatchSettings;
import com.garnorio.licensescanner.beans.pojo.BucketMatch;
import com.garnorio.licensescanner.beans.pojo.Job;
import com.garnorio.licensescanner.beans.pojo.Md5sumIdLowMarkBean;
import com.garnorio.licensescanner.beans.pojo.Md5sumIdScannedBean;
import com.garnorio.licensescanner.beans.pojo.StringBean;
import com.garnorio.licensescanner.beans.pojo.VSLBean;
import com.garnorio.licensescanner.beans.pojo.VSLFamilyBean;
import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.filefeeder.FileHelper;
import com.garnorio.licensescanner.util.DBUtils;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLBatchRecorder implements BatchRecorder {

  private Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * Built once in the constructor from the results-DB settings; each initSqlSession call opens a
   * new session from it.
   */
  private SqlSessionFactory sqlFactory;

  private String partition;
  /**
   * Copied onto each bean before insertion; set by setPartition or setResultSchema and null until
   * one of them runs.
   */
  private String resultSchema;
    
  private Settings settings;

  /**
   * Only the factory is created here; partition stays null until setPartition, so the logged
   * partition is null.
   */
  public SQLBatchRecorder(Settings settings) {
    this.settings = settings;
    this.sqlFactory = this.initSqlFactory();
    log.info("Created {} instance to work on partition {}", this.getClass().getSimpleName(), this.partition);
  }

  public String getResultSchema() {
    return resultSchema;
  }

  public void setResultSchema(String resultSchema) {
    this.resultSchema = resultSchema;
  }

  public SqlSessionFactory initSqlFactory() {
    return DBUtils.initSQLSessionFactory(settings.getResultsDBHost(), settings.getResultsDBPort(), settings.getResultsDBName(), settings.getResultsDBUsername(), settings.getResultsDBPassword(), settings.getDaemonSqlMapConfigFile());
  }

  /**
   * Tags the session's connection with an application name built from this class's simple name and
   * the current thread's name.
   */
  public SqlSession initSqlSession() {
    SqlSession sqlMapSession = DBUtils.initSQLMapSession(sqlFactory);
    DBUtils.setApplicationNameOnConnection(sqlMapSession, "lscand/"+this.getClass().getSimpleName()+"/"+Thread.currentThread().getName()); //do this once per session
    return sqlMapSession;
  }    
  
  /**
   * Same tagging as initSqlSession, but the session comes from DBUtils.initBatchSQLMapSession.
   */
  public SqlSession initBatchSqlSession() {
    SqlSession sqlMapSession = DBUtils.initBatchSQLMapSession(sqlFactory);
    DBUtils.setApplicationNameOnConnection(sqlMapSession, "lscand/"+this.getClass().getSimpleName()+"/"+Thread.currentThread().getName()); //do this once per session
    return sqlMapSession;
  }    

  @Override
  public void record(BatchSettings gcqp, BatchResults results) {
    // Enforces call order: setPartition must have run first so that this recorder is bound to a
    // table and its result schema.
    if(partition == null)
      throw new RuntimeException("partition was null, but is supposed to be set");
    
    List<BucketMatch> allFinalFingerprintRegions = results.getAllFinalFingerprintRegions();
    List<VSLBean> allFoundVSLBeans = results.getAllFoundVSLBeans();
    List<VSLFamilyBean> allFoundVSLFamilyBeans = results.getAllFoundVSLFamilyBeans();
    
    SqlSession sqlSession = this.initSqlSession();

    try {
      this.recordFPResults(sqlSession, allFinalFingerprintRegions);
      this.recordVSLResults(sqlSession, allFoundVSLBeans);
      this.recordVSLFamResults(sqlSession, allFoundVSLFamilyBeans);
      // A single forced commit covers all three lists; on failure the session goes to
      // rollbackAndReThrow, and it is closed in every case.
      sqlSession.commit(true);
    } catch (Exception e) {
      log.error("This is not good: ", e);        
      DBUtils.rollbackAndReThrow(e, sqlSession);
    } finally {
      if(sqlSession != null)
        sqlSession.close();
    }
  }
  
  /**
   * Stamps each bean with the current schema just before inserting it; an empty list inserts
   * nothing.
   */
  public void recordFPResults(SqlSession sqlSession, List<BucketMatch> allFinalFingerprintRegions) {    
    for (BucketMatch region : allFinalFingerprintRegions) {  
      region.setResultSchema(resultSchema);
      sqlSession.insert("ResultDB.insertFPResult", region);      
    }
  }
  
  public void recordVSLResults(SqlSession sqlSession, List<VSLBean> allFoundVSLBeans) {
    for (VSLBean vsl : allFoundVSLBeans) {
      vsl.setResultSchema(resultSchema);
      sqlSession.insert("ResultDB.insertVSLResult", vsl);  
    }
  }
  
  public void recordVSLFamResults(SqlSession sqlSession, List<VSLFamilyBean> allFoundVSLFamilyBeans) {
    for (VSLFamilyBean vsl : allFoundVSLFamilyBeans) {
      vsl.setResultSchema(resultSchema);
      sqlSession.insert("ResultDB.insertVSLFamilyResult", vsl);  
    }
  }
  
  // we use this method in LScanD2
  public void recordLScanD2(Settings settings, SqlSession sqlSession, BatchResults results, List<FileHelper> fileContents) {
    List<BucketMatch> allFinalFingerprintRegions = results.getAllFinalFingerprintRegions();
    List<VSLBean> allFoundVSLBeans = results.getAllFoundVSLBeans();
    List<VSLFamilyBean> allFoundVSLFamilyBeans = results.getAllFoundVSLFamilyBeans();

    // The caller owns sqlSession, which is neither opened nor closed here. Scanned-ID rows go in
    // first, one for each entry in fileContents, each tagged with the version run and the current
    // license-DB schema.
    try {
      for (FileHelper fh : fileContents) {
        log.debug("Adding md5sum_id {} to md5sum_ids_scanned table", fh.getMd5sumID());
        Md5sumIdScannedBean misb = new Md5sumIdScannedBean(fh.getMd5sumID(), settings.getVersionRunID(), settings.getLicenseDBSchemaCurrent());
        sqlSession.insert("ResultDB.insertMd5sumIdScanned", misb);
      }

      this.recordFPResultsLScanD2(sqlSession, allFinalFingerprintRegions);
      this.recordVSLResultsLScanD2(sqlSession, allFoundVSLBeans);
      this.recordVSLFamResultsLScanD2(sqlSession, allFoundVSLFamilyBeans);
      
      log.debug("Adding low-watermark md5sum_id {} to md5sum_id_lo_watermark_per_iteration table", settings.getMd5sumIDLowWaterMarkLastIteration());
      // Iteration time is the number of milliseconds since the settings' iteration start; for
      // example, a start of 10000 and an end of 13500 give 3500.
      long endTime = System.currentTimeMillis();
      long iterTime = endTime - settings.getIterStartTime();

      // Alongside the last iteration's low ID, this row records the run counters, the limit, the
      // license-DB schema and the host name.
      Md5sumIdLowMarkBean misb = new Md5sumIdLowMarkBean(settings.getMd5sumIDLowWaterMarkLastIteration(), settings.getVersionRunID(), iterTime, settings.getLimit(), settings.getNumMd5sumsProcessedInWholeRun(), settings.getNumMd5sumsProcessedSinceLastEmail(), settings.getLicenseDBSchema(), settings.getLocalHostName());
      sqlSession.insert("ResultDB.insertMd5sumIdIterLoMark", misb);

      // In preview mode, everything inserted above stays uncommitted in the caller's session.
      if (!settings.isPreview()) {
        log.info("Committing changes to DB");
        sqlSession.commit(true);
      } else {
        log.info("Not committing changes to DB -- preview mode");
      }
    } catch (Exception e) {
      log.error("This is not good: ", e);        
      DBUtils.rollbackAndReThrow(e, sqlSession);
    }
  }
  
  // unlike recordFPResults, this also records archive data
  public void recordFPResultsLScanD2(SqlSession sqlSession, List<BucketMatch> allFinalFingerprintRegions) {
    for (BucketMatch region : allFinalFingerprintRegions) {  
      region.setResultSchema(resultSchema);
      sqlSession.insert("ResultDB.insertFPResult", region);
   
      // Archive rows are written only for matches whose license ID and variant ID are both
      // non-zero, and only when the existence query counts 0, so a match that is already archived
      // is not inserted again.
      if(region.getLicenseID() != 0 && region.getLicenseVariantID() != 0) {
        // The selectOne result is unboxed into an int, so this mapped query must return a row.
        int count = sqlSession.selectOne("ResultDB.selectFPResultArchiveExists", region);
        if(count == 0) {
          sqlSession.insert("ResultDB.insertFPResultArchive", region);
        }
      }
    }
  }
  
  public void recordVSLResultsLScanD2(SqlSession sqlSession, List<VSLBean> allFoundVSLBeans) {
    for (VSLBean vsl : allFoundVSLBeans) {
      vsl.setResultSchema(resultSchema);
      sqlSession.insert("ResultDB.insertVSLResult", vsl);  
      
      // Same archive rule as for fingerprints, keyed on the license ID and the VSL ID.
      if(vsl.getLicenseID() != 0 && vsl.getLicenseVSLsID() != 0) {
        int count = sqlSession.selectOne("ResultDB.selectVSLArchiveExists", vsl);
        if(count == 0) {
          sqlSession.insert("ResultDB.insertVSLResultArchive", vsl);
        }
      }
    }
  }
  
  public void recordVSLFamResultsLScanD2(SqlSession sqlSession, List<VSLFamilyBean> allFoundVSLFamilyBeans) {
    for (VSLFamilyBean vsl : allFoundVSLFamilyBeans) {
      vsl.setResultSchema(resultSchema);
      sqlSession.insert("ResultDB.insertVSLFamilyResult", vsl);  
      
      // Same archive rule, keyed on the license family ID and the family VSL ID.
      if(vsl.getLicenseFamilyID() != 0 && vsl.getLicenseFamilyVSLsID() != 0) {      
        int count = sqlSession.selectOne("ResultDB.selectVSLFamilyArchiveExists", vsl);        
        if(count == 0) {
          sqlSession.insert("ResultDB.insertVSLFamilyResultArchive", vsl);
        }
      }
    }
  }

  public String getPartition() {
    return partition;
  }

  /**
   * Binds this recorder to the job's table, makes sure its result schema exists, and returns the
   * md5sum ID to start from. That is the job's first ID when the schema is new or has no positive
   * recorded ID; otherwise it is a batch boundary at or after the highest recorded ID.
   */
  @Override
  public long setPartition(Job job) {
    String partition = job.getTableName();
    long startingMd5sumID = job.getFirstMd5sumID();
    
    this.partition = partition;
    // For example, table name t1 gives the schema lscan_batch_results_t1.
    this.resultSchema = "lscan_batch_results_" + partition;
    
    String foundSchema = null;
    
    log.info("result schema: {}", resultSchema);
    
    SqlSession sqlSession = this.initSqlSession();
    try {
    try {
      foundSchema = sqlSession.selectOne("ResultDB.selectDoesSchemaExist", this.resultSchema);
      // The rollback only ends the read transaction, since nothing was written.
      sqlSession.rollback(true); // read-only query
    } catch (Exception e) {
      log.error("This is not good: ", e);        
      DBUtils.rollbackAndReThrow(e, sqlSession);
    }
    // A null result means the schema is absent; the schema and its three result tables are then
    // created under one commit, and the starting ID stays the job's first ID.
    if(foundSchema == null) {
      log.info("schema {} does not exist; it will be created", this.resultSchema);            
      try {
        sqlSession.insert("ResultDB.createSchema", new StringBean(this.resultSchema));
        sqlSession.insert("ResultDB.createFPResultsTable", new StringBean(this.resultSchema));
        sqlSession.insert("ResultDB.createVSLResultsTable", new StringBean(this.resultSchema));
        sqlSession.insert("ResultDB.createVSLFamResultsTable", new StringBean(this.resultSchema));
        sqlSession.commit(true);
      } catch (Exception e) {
        log.error("This is not good: ", e);        
        DBUtils.rollbackAndReThrow(e, sqlSession);
      }
    } else {
      log.info("schema {} exists; finding most recently-worked-on-IDs", this.resultSchema);
      Long maxMd5sumIDLong = null;

      try {
        maxMd5sumIDLong = sqlSession.selectOne("ResultDB.selectMaxRecordedMd5sumID", new StringBean(this.resultSchema));
        sqlSession.rollback(true); // read-only query
      } catch (Exception e) {
        log.error("This is not good: ", e);        
        DBUtils.rollbackAndReThrow(e, sqlSession);
      }

      // resume at the start of the batch after the last recorded ID
      if(maxMd5sumIDLong != null && maxMd5sumIDLong > 0) {
        long maxMd5sumID = maxMd5sumIDLong;
        log.info("most recently-worked-on-ID is {}", maxMd5sumID);            
        // Rounds the highest recorded ID up to a multiple of the batch size. With a batch size of
        // 1000, a max of 2500 gives batch 2 with remainder 500, so batch 3 and a start of 3000; a
        // max of 3000 gives remainder 0 and a start of 3000 again. A batch size of 0 throws
        // ArithmeticException.
        long batchSize = settings.getBatchSize();
        long batchNumber = maxMd5sumID / batchSize;
        long remainder = maxMd5sumID % batchSize;
        if(remainder > 0) {
          batchNumber = batchNumber + 1;
        }

        startingMd5sumID = batchSize * batchNumber;
      }
    }
    
    // Closed on success and also when rollbackAndReThrow exits on errors.
    } finally {
      sqlSession.close();
    }
    
    log.info("starting ID is {}", startingMd5sumID);
    return startingMd5sumID;
  }
}
