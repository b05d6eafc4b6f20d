/*
 * Runs a Spark job that finds knowledge-base releases lacking license data and downloads that were
 * never unpacked. It works from a table of release ids named by the first argument. Postgres
 * tables come in through KbSpider readers, and HBase tables come in through catalogs from
 * HbaseCommon. Each DataFrame is registered as a temp view, and later SQL reads it by that name,
 * so each view must be created before the query that uses it. Three result tables are written back
 * over JDBC, each named by adding a suffix to the argument.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import org.apache.spark.sql._

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon._
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider._
import org.apache.spark.storage.StorageLevel
import java.util.Properties
import org.apache.log4j.LogManager
import org.apache.log4j.Level
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider

/**
 * Holds the fixed HBase table names and settings, with all the work done in main.
 */
object LicenseResultsAnalysis {
  /**
   * HBase table of unpack audit rows, keyed by download_sha1 in the SQL below.
   */
  val DlAuditTable = "test_alt_download_audit"
  val FilesTable = "test_alt_files"
  val url = KbSpider.UrlCassius
  /**
   * Passed to both catalog builders, so the audit and files views are read for the same unpacker
   * version.
   */
  val TargetUnpackerVersion = UnpackerVersion4

  def main(args: Array[String]): Unit = {
    // isDefinedAt(0) is false for an empty array, so the job fails before any Spark session is
    // built.
    if (!args.isDefinedAt(0)) throw new RuntimeException("No source table specified.")
    val kbRelsNoDataTable = args(0) // Knowledge base release Ids without data in list file.
    // Output names are derived from the input name. For example, an argument "rels_x" yields
    // "rels_x_dl_np", "rels_x_no_lf" and "rels_x_dl_proc".
    val destWriteDlNpTableName = kbRelsNoDataTable + "_dl_np"
    val destWriteNoLicFileTableName = kbRelsNoDataTable + "_no_lf"
    val destWriteDlProcTableName = kbRelsNoDataTable + "_dl_proc"

    // One set of connection properties is shared by all three JDBC writes.
    val pgProperties = KbSpider.connectionProperties

    val log = LogManager.getRootLogger
    // Sets the root logger to INFO, which affects all loggers that inherit from it.
    log.setLevel(Level.INFO)

    // SparkSQL setup
    val spark = SparkSession.builder()
      .appName("LicenseResultsAnalysis")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()
    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext

    import spark.implicits._

    // Serialized in-memory persistence is lazy, so these caches fill only when a later action
    // computes them.
    val jdbcKbReleaseDF = getKbReleases(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
    jdbcKbReleaseDF.createOrReplaceTempView("tmp_kb_release")

    val jdbcChannelReleaseDF = getChannelReleases(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
    jdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release")

    val downloadRelTableDF = getDownloadReleases(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
    downloadRelTableDF.createOrReplaceTempView("tmp_download_release")

    val downloadTableDF = getDownload(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
    downloadTableDF.createOrReplaceTempView("tmp_download")

    // Not persisted; it is read once through the join that builds tmp_pg_data.
    val kbRelNoDataDF = getKbReleasesWithNoData(sqlContext, url, kbRelsNoDataTable)
    kbRelNoDataDF.createOrReplaceTempView("tmp_kb_rels_no_data")

    // DF for hv table test_alt_download_audit:
    val dfDlAudit = withCatalog(sqlContext, catalogDownloadAudit(DlAuditTable, TargetUnpackerVersion))
    // tmp_dl_audit is read twice: by the processed-downloads query and by the license-files join.
    dfDlAudit.createOrReplaceTempView("tmp_dl_audit")
    // Prints the column layout built from the catalog to standard output.
    dfDlAudit.printSchema()

    // DF for hv table test_alt_files:
    val dfFiles = withCatalog(sqlContext, catalogFiles(FilesTable, TargetUnpackerVersion))
    // tmp_hbase_files supplies file_uri, sha1, basename and extn per download_sha1 for the license
    // search.
    dfFiles.createOrReplaceTempView("tmp_hbase_files")

    // TUNING PARAM: Distinct downloads from the unpack audit that have been processed and have elapsed time.
    val dataDlsProcessedDF = sqlContext.sql("""|
                              |select distinct download_sha1
                              |from tmp_dl_audit as d
                              |where d.total_time_ms is not null
                              |
                              |  -- and d.download_sha1 = 'd3a0ce16218d66435f5f5a65bae39601a5d73d73'
                              |
                              |order by download_sha1
                              |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)
    // Each sha1 here has at least one audit row with a non-null total_time_ms. The JDBC write that
    // follows is the first action, so it is what computes this DataFrame.
    dataDlsProcessedDF.createOrReplaceTempView("tmp_dls_processed")

    // Writing dataDlsProcessedDF to postgres
    dataDlsProcessedDF
      .write
      .jdbc(Url, destWriteDlProcTableName, pgProperties)

    // Intermediate step to get data necesary to build the final 'Spider' query.
    val pgDataDFInt = sqlContext.sql("""|
                              |select  kr.kb_release_id as kr_id, kr.uuid as kr_uuid, kr.created as kr_created, kr.updated as kr_updated,
                              |        cr.channel_release_id as cr_id, cr.uuid as cr_uuid, cr.channel_id, cr.state_code as cr_state_code, cr.created as cr_created,
                              |        cr.updated as cr_updated, cr.date as cr_date, cr.site_id as cr_site_id,
                              |        cr.forge_type_id as cr_forge_type_id, cr.license_set_id as cr_license_set_id,
                              |        dr.uuid as drel_uuid, /* dr.filename as drel_filename, */ dr.forge_type_id as drel_forge_type_id,
                              |        dr.state_code as drel_state_code, dr.created as drel_created, dr.updated as drel_updated,
                              |        d.download_id as dl_id, d.uuid as dl_uuid, d.state_code as dl_state_code, d.md5sum as dl_md5sum, d.sha1sum as dl_sha1sum,
                              |        d.size as dl_size, d.created as dl_created
                              |from tmp_kb_release as kr
                              |join tmp_kb_rels_no_data as krnd on (kr.kb_release_id = krnd.kb_release_id)
                              |join tmp_channel_release as cr on (cr.kb_release_id = kr.kb_release_id)
                              |join tmp_download_release as dr on (dr.channel_release_id = cr.channel_release_id)
                              |join tmp_download as d on (dr.download_id = d.download_id)
                              |
                              |-- where kr.kb_release_id = 8854362
                              |-- where da.num_total_files = 0
                              |--    or da.num_failed_files = da.num_total_files
                              |-- order by p.project_id, kr.kb_release_id, cr.channel_release_id, dr.uuid
                              |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)
    // tmp_pg_data has one row per combination of release, channel release, download release and
    // download. Every join is inner, so only releases listed in the no-data table appear, and only
    // where the whole chain down to a download exists.
    pgDataDFInt.createOrReplaceTempView("tmp_pg_data")

    // Free up unused dataframes.
    jdbcKbReleaseDF.unpersist()
    // Releases the source caches once tmp_pg_data is defined; later queries read only the derived
    // views.
    jdbcChannelReleaseDF.unpersist()
    downloadRelTableDF.unpersist()
    downloadTableDF.unpersist()
    kbRelNoDataDF.unpersist()

    // The left join filtered on a null right side keeps downloads whose sha1 is absent from
    // tmp_dls_processed. For example, a download with audit rows whose total_time_ms values are
    // all null still lands in the not-processed output.
    val dlsNotProcessedDF = sqlContext.sql("""|
                              |select  distinct
                              |        kr_id, kr_uuid, kr_created, kr_updated,
                              |        cr_id, cr_uuid, channel_id, cr_state_code, cr_created,
                              |        cr_updated, cr_date, cr_site_id,
                              |        cr_forge_type_id, cr_license_set_id,
                              |        drel_uuid, /* drel_filename, */ drel_forge_type_id,
                              |        drel_state_code, drel_created, drel_updated,
                              |        dl_id, dl_uuid, dl_state_code, dl_md5sum, dl_sha1sum,
                              |        dl_size, dl_created
                              |from tmp_pg_data as p
                              |left join tmp_dls_processed as d on (p.dl_sha1sum = d.download_sha1)
                              |where d.download_sha1 is null
                              |order by kr_id, cr_id, dl_id
                              |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)

    // Writing dlsNotProcessedDF to postgres
    dlsNotProcessedDF
      .write
      .jdbc(Url, destWriteDlNpTableName, pgProperties)

    // Free up unused dataframes.
    dlsNotProcessedDF.unpersist()

    // Data with license files Intermediate step 1.
    val dataDlsWithLicenseFilesInt = sqlContext.sql("""
                        |select  distinct kr_id, kr_uuid, kr_created, kr_updated,
                        |
                        |        cr_id, cr_uuid, channel_id, cr_state_code, cr_created,
                        |        cr_updated, cr_date, cr_site_id,
                        |        cr_forge_type_id, cr_license_set_id,
                        |
                        |        drel_uuid, /* drel_filename, */ drel_forge_type_id,
                        |        drel_state_code, drel_created, drel_updated,
                        |
                        |        dl_id, dl_uuid, dl_state_code, dl_md5sum, dl_sha1sum,
                        |        dl_size, dl_created,
                        |
                        |        f.file_uri, f.sha1 as file_sha1,
                        |        coalesce(f.basename, '') as basename, coalesce(f.extn, '') as extn,
                        |
                        |        d.total_time_ms,
                        |
                        |        'dataDlsWithLicenseFilesInt' as label
                        |from tmp_pg_data as t
                        |join tmp_dl_audit as d on (t.dl_sha1sum = d.download_sha1)
                        |join tmp_hbase_files as f on (t.dl_sha1sum = f.download_sha1)
                        |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)
    // Both joins are inner, so downloads with no audit row or no file row drop out here. Null
    // basename and extn become empty strings so the later lower and rlike filters see text instead
    // of null. A file with no extension therefore passes the extension tests, since '' != 'rtf' is
    // true and '' does not match 'html?'.
    dataDlsWithLicenseFilesInt.createOrReplaceTempView("tmp_lic_files_int")

    // Data with license files Intermediate step 2.
    val dataDlsWithLicenseFilesInt2 = sqlContext.sql("""
                          |
                          |select  distinct kr_id, kr_uuid, kr_created, kr_updated,
                          |                 'dataDlsWithLicenseFilesInt2' as label
                          |from tmp_lic_files_int as f
                          |where lower(f.basename) rlike '(licen(s|c)es?)|copying|copyright|legal|notice|install|readme'
                          |  and (lower(f.extn) != 'rtf')
                          |  and (not lower(f.extn) rlike 'html?')
                          |  and (not lower(f.extn) rlike 'xml')
                          |
                          |  and f.file_uri is not null
                          |  and f.total_time_ms is not null
                          |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)
    // rlike finds a match anywhere in the string. "license.txt" passes through "licen(s|c)es?",
    // and "my_notice_v2" passes through "notice". A basename "readme" with extension "HTML" is
    // dropped because the lowered "html" matches "html?", and "xhtml" is dropped the same way.
    // Selecting distinct release columns collapses all matching files of a release to one row per
    // distinct release tuple.
    dataDlsWithLicenseFilesInt2.createOrReplaceTempView("tmp_lic_files_int2")

    //Distribution of Knowledge Releases by Number of License Files per Knowledge Release
    // Data with license files.
    val dataDlsWithLicenseFiles = sqlContext.sql("""|
                          |select  distinct kr_id, kr_uuid, kr_created, kr_updated,
                          |        count(*) over (partition by kr_id order by kr_id) as total_lic_files_in_kbr,
                          |        'dataDlsWithLicenseFiles' as label
                          |from tmp_lic_files_int2 as t
                          |order by kr_id
                          |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)
    // The window is partitioned and ordered by the same key. All rows in a partition are therefore
    // peers, and the default range frame covers the whole partition. As a result, count(*) equals
    // the number of tmp_lic_files_int2 rows sharing that kr_id.
    dataDlsWithLicenseFiles.createOrReplaceTempView("tmp_kb_rels_lic_files")

    // All distinct KB releases with license data.
    val kbRelsWithLicenseFiles = sqlContext.sql("""|select distinct kr_id,
                          |       'kbRelsWithLicenseFiles' as label
                          |from tmp_kb_rels_lic_files
                          |order by kr_id
                          |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)
    // Lists each kr_id with at least one license-like file, and serves as the exclusion list for
    // the next query.
    kbRelsWithLicenseFiles.createOrReplaceTempView("tmp_dist_kb_rels_with_lf")

    // All distinct KB releases with NO license data.
    val kbRelsWithNoLicData = sqlContext.sql("""|select  distinct p.kr_id, p.kr_uuid, p.kr_created, p.kr_updated
                          |from tmp_pg_data as p
                          |left join tmp_dist_kb_rels_with_lf as k on (p.kr_id = k.kr_id)
                          |where k.kr_id is null
                          |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)

    // Writing kbRelsWithNoLicData to postgres
    kbRelsWithNoLicData
      .write
      .jdbc(Url, destWriteNoLicFileTableName, pgProperties)

    // Called only after the last JDBC write, because each write is the action that runs its query,
    // and stopping earlier would leave the outputs unwritten.
    spark.stop

  }

}
