/*
 * Reads CentOS/Red Hat release catalog data from PostgreSQL and file metadata and file contents
 * from HBase, runs regex license matching on each file's decompressed contents, and writes one row
 * per license match to an HBase results table. The SQL steps in main depend on each other through
 * named temp views. Each UDF and view must be registered before the query that uses it. The path
 * is: catalog tables, then the joined tmp_centos_rh_pg_data view, then filtered files joined to
 * sha1 contents, then the exploded matches, then flattened rows, then the HBase write.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon._
import com.garnorio.kb.hadoop.dld.spark.Utils._
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider._
import com.garnorio.kb.hadoop.dld.spark.parsers.GeneralLicenses
import org.apache.log4j.{ Level, LogManager }

class HubDldCentosRhelAnalysis

/**
 * Holds the source and target table names and the unpacker version used to build the HBase
 * catalogs, plus main, which runs the whole job once.
 */
object HubDldCentosRhelAnalysis {

  ///////////////////////////////////////////
  // Postgresql JDBC Driver specific settings 
  // ///////////////////////////////////////// 
  val url = UrlBrutus

  ///////////////////////////////////
  // HBase/Spark Connector Settings //
  ///////////////////////////////////
  val FilesCentosRedhatLicTable = "files"
  /**
   * Source HBase table names, passed with TargetUnpackerVersion to catalogFiles and
   * catalogSha1Contents to describe how rows map to columns.
   */
  val Sha1ContentsCentosRedhatLicTable = "sha1_contents"

  ///////////////////////////////////
  // Results Settings //
  /////////////////////////////////// 
  val WriteTableName = "centos_rh_license_results_full6"
  /**
   * Passed as the HBaseTableCatalog.newTable option, which gives the region count used when the
   * connector creates the results table; it is a string because the options map takes strings.
   */
  val HbaseNumRegions = "10"
  /**
   * Column family name handed to catalogAltResultData when building the results table catalog.
   */
  val secondColFam = "m"

  ////////////////////////////////
  // Unpacker / iScan Settings //
  ////////////////////////////////
  val TargetUnpackerVersion = UnpackerVersion4

  def main(args: Array[String]) {

    // Sets the root logger, not a class logger, so INFO applies to all loggers that do not set
    // their own level.
    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)

    ///////////////////////////////////////////////////////////////////////////
    // Spark Config and context
    ///////////////////////////////////////////////////////////////////////////	    	    
    val spark = SparkSession.builder()
      .appName("HubDldCentosRhelAnalysis")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    val sc = spark.sparkContext
    import spark.implicits._

    // get the sql context
    val sqlContext = spark.sqlContext

    // First Part of Where Clause
    val firstPartVslWhereClause = "cr.forge_type_id in (148, 153)"

    // Setup centos/redhat license matcher
    val centosRedhatLicenses = new GeneralLicenses(sqlContext, url)

    // register hbase conversion udf functions
    HbaseCommon.registerHbaseConversionUdfs(spark)

    // register UDfs
    spark.udf.register("uncompressContents", uncompressContents(_: Boolean, _: Array[Byte], _: String, _: String, _: String, _: String))
    // These registrations must come before any SQL below that calls the functions by name, or
    // analysis of that query fails.
    spark.udf.register("convertFileUriToIscanComponentsWrapper", convertFileUriToIscanComponentsWrapper _)
    spark.udf.register("convertFileUriToIscanComponents", convertFileUriToIscanComponents _)
    // Registers a method of the centosRedhatLicenses instance, so the license data that
    // GeneralLicenses loads through the JDBC url travels with the UDF to the executors.
    spark.udf.register("getLicenseMatchesByRegex", centosRedhatLicenses.getLicenseMatchesByRegex _)
    spark.udf.register("getNumFwdSlashes", getNumFwdSlashes _)

    ///////////////////////////////////////////////////////////////////////////
    // Setup Postgres tables
    ///////////////////////////////////////////////////////////////////////////    
    val jdbcProjectDF = getProjectsCentosRedhat(sqlContext, url)
    // Each JDBC frame is exposed under a fixed view name that the join query below refers to, so
    // renaming a view means editing that SQL too.
    jdbcProjectDF.createOrReplaceTempView("tmp_project_centos_rh")
    val jdbcKbReleaseDF = getKbReleasesCentosRedhat(sqlContext, url)
    jdbcKbReleaseDF.createOrReplaceTempView("tmp_kb_release_centos_rh")
    val downloadRelTableDF = getDownloadReleasesCentosRedhat(sqlContext, url)
    downloadRelTableDF.createOrReplaceTempView("tmp_download_release_centos_rh")
    val downloadTableDF = getDownloadCentosRedhat(sqlContext, url)
    downloadTableDF.createOrReplaceTempView("tmp_download_centos_rh")
    val jdbcChannelReleaseDF = getChannelReleasesCentosRedhat(sqlContext, url)
    // Channel releases carry forge_type_id and license_set_id, which end up as cr_forge_type_id
    // and cr_license_set_id in the results.
    jdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release_centos_rh")

    // Inject postgres catalog data into temp table
    val pgDataDF = sqlContext.sql("""|
                              |select  p.project_id, p.rank as project_rank, p.created as proj_created, p.updated as proj_updated,
                              |        kr.kb_release_id as kr_id, kr.uuid as kr_uuid, kr.created as kr_created, kr.updated as kr_updated,
                              |        cr.channel_release_id as cr_rel_id, cr.uuid as cr_uuid, cr.channel_id, cr.state_code as cr_state_code, cr.created as cr_created,
                              |        cr.updated as cr_updated, cr.date as cr_date, cr.site_id as cr_site_id,
                              |        cr.forge_type_id as cr_forge_type_id, cr.license_set_id as cr_license_set_id,
                              |        dr.uuid as drel_uuid, dr.filename as drel_filename, dr.forge_type_id as drel_forge_type_id,
                              |        dr.state_code as drel_state_code, dr.created as drel_created, dr.updated as drel_updated,
                              |        d.download_id as dl_id, d.uuid as dl_uuid, d.state_code as dl_state_code, d.md5sum as dl_md5sum, d.sha1sum as dl_sha1sum,
                              |        d.size as dl_size, d.created as dl_created
                              |from tmp_kb_release_centos_rh as kr
                              |join tmp_project_centos_rh as p on (kr.project_id = p.project_id)
                              |join tmp_channel_release_centos_rh as cr on (cr.kb_release_id = kr.kb_release_id)
                              |join tmp_download_release_centos_rh as dr on (dr.channel_release_id = cr.channel_release_id)
                              |join tmp_download_centos_rh as d on (dr.download_id = d.download_id)
                              |-- order by p.project_id, kr.kb_release_id, cr.channel_release_id, dr.uuid
                              |""".stripMargin)
    // The joins are inner joins, so a release with no channel release, download release or
    // download row produces no output rows. Several columns are aliased here so the names stay
    // distinct once the HBase columns join in.
    pgDataDF.createOrReplaceTempView("tmp_centos_rh_pg_data")

    
    /////////////////////////////////////
    //
    // Load hbase files/content related data 
    //
    /////////////////////////////////////    
    
    // Grabbing pertinent files data from Hbase using spark.hbase
    val dfFiles = withCatalog(sqlContext, catalogFiles(FilesCentosRedhatLicTable, TargetUnpackerVersion))
    // The unfiltered files view is used only as the source of the scoped query that follows.
    dfFiles.createOrReplaceTempView("tmp_hbase_files")
    // Both helpers return SQL fragments that are spliced into the query text, so they must be
    // valid Spark SQL against the alias f.
    val secondaryWhereClause = getFileTableLicenseScopeWhereSubClause()
    val licenseFileRankingSelectCol = getFileTableLicenseRankingSelectCol()
    // Kept in memory because the license query below reads it through a join; MEMORY_ONLY
    // recomputes any partitions that do not fit rather than spilling them to disk.
    val dfFilesFiltered = sqlContext.sql(s"""select *
                              |from tmp_hbase_files as f
                              |where $secondaryWhereClause
                              |""".stripMargin)
                              .persist(StorageLevel.MEMORY_ONLY)
    dfFilesFiltered.createOrReplaceTempView("tmp_hbase_files_filtered")
    
    // Content rows are keyed by sha1, so files that share a sha1 join to the same stored content.
    val dfSha1Contents = withCatalog(sqlContext, catalogSha1Contents(Sha1ContentsCentosRedhatLicTable, TargetUnpackerVersion)).persist(StorageLevel.MEMORY_ONLY)
    dfSha1Contents.createOrReplaceTempView("tmp_hbase_sha1_contents")
    
    // Joins catalog rows to files by download sha1, then to contents by file sha1. coalesce puts 0
    // or an empty string in place of nulls, so a null kr_uuid becomes ''. The match UDF is called
    // twice on the same arguments: once under explode, which yields one row per match and none for
    // an empty array, and once under size for the per-file count. rk joins the two hashes with a
    // dash, so download_sha1 "aa" and file_uri_sha1 "bb" give "aa-bb", the same for every match of
    // that file.
    val licResDF = sqlContext.sql(s"""|
                               |select  coalesce(project_id, 0) as project_id, coalesce(project_rank, 0) as project_rank,
                               |        coalesce(kr_id, 0) as kr_id, coalesce(kr_uuid, '') as kr_uuid,
                               |        coalesce(cr_rel_id, 0) as cr_rel_id, coalesce(cr_uuid, '') as cr_uuid,
                               |        coalesce(cr_forge_type_id, 0) as cr_forge_type_id,
                               |        coalesce(cr_license_set_id, 0) as cr_license_set_id,
                               |        coalesce(drel_uuid, '') as drel_uuid,
                               |        coalesce(dl_id, 0) as dl_id,
                               |
                               |        coalesce(f.basename, '') as basename, coalesce(f.extn, '') as extn, coalesce(f.sha1, '') as sha1,
                               |        coalesce(dl_sha1sum, '') as download_sha1,
                               |
                               |        coalesce(f.file_uri, '') as file_uri,
                               |        coalesce(sha1(f.file_uri), '') as file_uri_sha1,
                               |        coalesce(s.size, 0) as file_size,
                               |
                               |        $licenseFileRankingSelectCol as license_file_rank,
                               |
                               |        explode (getLicenseMatchesByRegex(uncompressContents(s.is_compressed, s.contents, cr_rel_id, dl_sha1sum, f.sha1, f.file_uri), f.file_uri, dl_sha1sum, sha1(f.file_uri))) as match_tuple,
                               |        size(getLicenseMatchesByRegex(uncompressContents(s.is_compressed, s.contents, cr_rel_id, dl_sha1sum, f.sha1, f.file_uri), f.file_uri, dl_sha1sum, sha1(f.file_uri))) as num_lic_matches
                               |from tmp_centos_rh_pg_data as m
                               |join tmp_hbase_files_filtered as f on (m.dl_sha1sum = f.download_sha1)
                               |join tmp_hbase_sha1_contents as s on (f.sha1 = s.sha1)
                               |where f.file_uri is not null
                               |""".stripMargin)
                               .withColumn("rk", expr("concat_ws('-', download_sha1, file_uri_sha1)"))
                               .persist(StorageLevel.MEMORY_ONLY)
   // The flattening query reads this view by name.
   licResDF.createOrReplaceTempView("temp_lic_res")

   // Splits each match struct into fields _1 to _4 (license uuid, start, end and matched value)
   // and keeps only rows where num_lic_matches is positive. A file with 3 matches therefore yields
   // 3 rows that share num_lic_matches = 3 and the same rk.
   val licResFinal = sqlContext.sql(s"""|
                               |select  project_id, project_rank,
                               |        kr_id, kr_uuid,
                               |        cr_rel_id, cr_uuid,
                               |        cr_forge_type_id,
                               |        cr_license_set_id,
                               |        drel_uuid,
                               |        dl_id,
                               |
                               |        basename, extn, sha1,
                               |        download_sha1,
                               |
                               |        file_uri,
                               |        file_uri_sha1,
                               |        file_size,
                               |
                               |        license_file_rank,
                               |
                               |        match_tuple['_1'] as match_lic_uuid,
                               |        match_tuple['_2'] as match_lic_start,
                               |        match_tuple['_3'] as match_lic_end,
                               |        match_tuple['_4'] as match_lic_matched,
                               |
                               |        num_lic_matches,
                               |
                               |        rk
                               |from temp_lic_res as t
                               |where num_lic_matches > 0
                               |""".stripMargin)
                            .persist(StorageLevel.MEMORY_ONLY)

    // save result
    licResFinal.write.options(
      Map(HBaseTableCatalog.tableCatalog -> catalogAltResultData(WriteTableName, secondColFam), HBaseTableCatalog.newTable -> HbaseNumRegions))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()

    // Stops the session only after save() returns, because the write is the action that runs every
    // query above.
    spark.stop

  }

}
