/*
 * Measures how far unpacking has progressed: it loads knowledge-base tables from Postgres and the
 * download-audit table from HBase for the target unpacker version, then counts which downloads
 * have an audit row. Each source is registered as a temp view so that the later SQL steps can
 * refer to them by name. The ids of audited downloads go to a new Postgres table named after the
 * run time. The job logs the processed count against the total, with a percentage, and then a
 * per-forge breakdown.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.Utils
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

object UnpackerProgress {
  
  val FilesTable = "files"
  
  val dateTimeFormatPattern = "yyyy_MM_dd__HH_mm_ss"
  /**
   * SimpleDateFormat uses the JVM's default time zone, and the pattern gives names shaped like
   * yyyy_MM_dd__HH_mm_ss.
   */
  val dateFormat: DateFormat = new SimpleDateFormat(dateTimeFormatPattern)
  val now = new Date()
  val nowStr = dateFormat.format(now)
  /**
   * The time is taken once, when the object initialises, so a single run writes one table. Two
   * runs started within the same second would build the same table name.
   */
  val DestWriteDlProcTableName = "hadoop.unpacker_dl_proc__" + nowStr
  val HbaseNumRegions = "10"
  val secondColFam = "m"
  
  /**
   * Picks which unpacker version's audit rows the HBase catalog reads.
   */
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4
  
  val url = KbSpider.UrlCassius
  
  def main(args: Array[String]) {
    
    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)
    
    val spark = SparkSession
      .builder()
      .appName("UnpackerProgress")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()
      
    val sc = spark.sparkContext
    
    val sqlContext = spark.sqlContext
    import sqlContext.implicits._
    
    val firstPartVslWhereClause = "true"
    
    val TopProjectsNum = 1000
    
    HbaseCommon.registerHbaseConversionUdfs(spark)
    
    spark.udf.register("logRow", (uri:String, sha1:String, sha1_2:String) => Utils.logRow(uri, sha1, sha1_2))
    // Called inside the audit-join query, so it runs on each joined row. Its result is a column of
    // the SELECT DISTINCT, so it also takes part in deduplication.
    spark.udf.register("logRowDlAudit", (dl_sha1:String, channel_id:Long, kb_release_id:Long, channel_release_id:Long, dl_rel_uuid:String, dl_id:Long) 
        => Utils.logRowDlAudit(dl_sha1, channel_id, kb_release_id, channel_release_id, dl_rel_uuid, dl_id))
    
    // KnowledgeBase data
    // Projects from Postgres table
    val jdbcProjectDF = KbSpider.getProjects(sqlContext, url)
    // MEMORY_ONLY keeps partitions deserialised; partitions that do not fit are recomputed from
    // JDBC when needed.
    jdbcProjectDF.persist(StorageLevel.MEMORY_ONLY)
    jdbcProjectDF.createOrReplaceTempView("tmp_project")
    
    // Channels from Postgres table
    val jdbcChannelDF = KbSpider.getChannels(sqlContext, url)
    jdbcChannelDF.persist(StorageLevel.MEMORY_ONLY)
    jdbcChannelDF.createOrReplaceTempView("tmp_channel")
    
    // KB Releases
    val jdbcKbReleaseDF = KbSpider.getKbReleases(sqlContext, url)
    jdbcKbReleaseDF.persist(StorageLevel.MEMORY_ONLY)
    jdbcKbReleaseDF.createOrReplaceTempView("tmp_kb_release")

    // Channel Releases
    val jdbcChannelReleaseDF = KbSpider.getChannelReleases(sqlContext, url)
    jdbcChannelReleaseDF.persist(StorageLevel.MEMORY_ONLY)
    jdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release")
    
    // Download Release
    val downloadRelTableDF = KbSpider.getDownloadReleases(sqlContext, url)
    downloadRelTableDF.persist(StorageLevel.MEMORY_ONLY)
    downloadRelTableDF.createOrReplaceTempView("tmp_download_release")
    
    // Download
    val downloadTableDF = KbSpider.getDownload(sqlContext, url)
    downloadTableDF.persist(StorageLevel.MEMORY_ONLY)
    downloadTableDF.createOrReplaceTempView("tmp_download")
    
    // Forges
    val forgeTypeTableDF = KbSpider.getForgeType(sqlContext, url)
    forgeTypeTableDF.persist(StorageLevel.MEMORY_ONLY)
    forgeTypeTableDF.createOrReplaceTempView("tmp_forge_type")

    // Hbase
    // Download Audit
    val dfDlAudit = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogDownloadAudit(HbaseCommon.DlAuditTable, TargetUnpackerVersion))
    dfDlAudit.createOrReplaceTempView("tmp_dl_audit")
    
    // -----------------------------------------------------------------
    val pgDataDF = KbSpider.getPgData(sqlContext)
    // Serialised caching trades CPU for a smaller memory footprint on what is likely the largest
    // of the loaded frames.
    pgDataDF.persist(StorageLevel.MEMORY_ONLY_SER)
    pgDataDF.createOrReplaceTempView("tmp_pg_data")
    
    // Unpersist only drops the cached blocks; the temp views stay registered and can still be
    // queried.
    jdbcProjectDF.unpersist()
    jdbcChannelDF.unpersist()
    jdbcKbReleaseDF.unpersist()
    jdbcChannelReleaseDF.unpersist()
    downloadRelTableDF.unpersist()
    downloadTableDF.unpersist()
    
    // -----------------------------------------------------------------
    val pgDataDlAuditDf = sqlContext.sql(s"""|
                               |select  distinct
                               |        project_id, project_rank,
                               |
                               |        channel_id, channel_forge_type_id, channel_forge_name, channel_rank,
                               |
                               |        kr_id, kr_uuid,
                               |
                               |        cr_rel_id, cr_uuid,
                               |        cr_forge_type_id,
                               |        cr_license_set_id,
                               |
                               |        drel_uuid, drel_forge_type_id,
                               |        dl_id, dl_sha1sum,
                               |
                               |        d.download_sha1 as dl_audit_dl_sha1, d.total_time_ms, d.num_total_files, d.target_size,
                               |
                               |        logRowDlAudit(t.dl_sha1sum, channel_id, kr_id, cr_rel_id, drel_uuid, dl_id)
                               |from tmp_pg_data  as t
                               |left join tmp_dl_audit as d on (t.dl_sha1sum = d.download_sha1)
                               |where d.total_time_ms is not null
                               |""".stripMargin)
    // The preceding query uses a left join, but its WHERE clause requires d.total_time_ms to be
    // non-null. In effect, only Postgres rows whose sha1 matches an audit row with a recorded time
    // survive. Audit rows without a time count as unprocessed.
    pgDataDlAuditDf.persist(StorageLevel.MEMORY_ONLY_SER)
    pgDataDlAuditDf.createOrReplaceTempView("tmp_pg_data_dl_audit")
    
    val statsProcDf = sqlContext.sql(s"""|
                               |select count(distinct dl_id) as num_dls_proc
                               |from tmp_pg_data_dl_audit as t
                               |""".stripMargin)
    statsProcDf.persist(StorageLevel.MEMORY_ONLY_SER)
    // A global count always returns exactly one row holding a Long, so get(0).getLong(0) cannot
    // miss.
    val NumDlsProc = statsProcDf.select("num_dls_proc").collectAsList().get(0).getLong(0)
    
    // Save dl id's to postgres table
    val dlsProcDf = sqlContext.sql(s"""|
                               |select distinct dl_id
                               |from tmp_pg_data_dl_audit as t
                               |order by dl_id
                               |""".stripMargin)
    dlsProcDf.persist(StorageLevel.MEMORY_ONLY_SER)
    val pgProperties = KbSpider.connectionProperties
    // With the default save mode, the write fails if a table with this name already exists. The
    // ids are stored in ascending order.
    dlsProcDf.write.jdbc(KbSpider.Url, DestWriteDlProcTableName, pgProperties)
    dlsProcDf.unpersist()
    
    val statsTotalDf = sqlContext.sql(s"""|
                               |select count(distinct dl_id) as total_dls
                               |from tmp_pg_data as t
                               |""".stripMargin)
    statsTotalDf.persist(StorageLevel.MEMORY_ONLY_SER)
    statsTotalDf.createOrReplaceTempView("tmp_total_dls");
    
    // This counts every distinct download in the Postgres data, audited or not, so it is the
    // denominator.
    val TotalDls = statsTotalDf.select("total_dls").collectAsList().get(0).getLong(0)
    // Example: 250 processed out of 1000 gives 0.25 × 100 = 25.0. If the total is 0, the processed
    // count is 0 as well, and 0/0 produces NaN rather than an exception.
    val Pct = (NumDlsProc.toDouble / TotalDls.toFloat).toFloat * 100
    log.info(s"${NumDlsProc} / ${TotalDls} dls processed --> ${Pct}%")
    statsTotalDf.unpersist()
    
    val statsForgeDf = sqlContext.sql(s"""|
                               |select channel_forge_name, channel_forge_type_id, count(distinct dl_id) as num_dls_in_forge
                               |from tmp_pg_data_dl_audit as t
                               |group by channel_forge_name, channel_forge_type_id
                               |order by lower(channel_forge_name)
                               |""".stripMargin)
    // Grouping is per forge name and type id, so a download linked to channels on two forges
    // counts once in each. Sorting with lower() makes the order ignore case.
    statsForgeDf.persist(StorageLevel.MEMORY_ONLY_SER)
    val statsList = statsForgeDf.collect().toList
    log.info("Downloads Processed by Forge")
    for (row <- statsList) {
      // Each Row prints as its bracketed field list: name, type id, count.
      log.info(row)
    }

    spark.stop()
    

  }
}
