/*
 * Finds license text in files of top-ranked projects by joining release and download metadata
 * loaded over JDBC with HBase file records and their stored contents, then writes one HBase row
 * per regex license match into the table named by the first argument. main registers UDFs, loads
 * and caches the JDBC tables as temp views, then runs a chain of SQL steps, each reading views
 * registered by earlier steps, so the registration order matters. Each intermediate result is
 * persisted serialized in memory, and earlier inputs are unpersisted once a later query has been
 * defined over them. The last step decodes regex match tuples into columns and saves through the
 * HBase catalog connector.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog
import org.apache.spark.storage.StorageLevel

import com.garnorio.kb.hadoop.dld.spark.parsers.GeneralLicenses
import com.garnorio.kb.hadoop.dld.spark.postgres.KbAnalytics
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider

/**
 * Holds the table names and settings used by main, plus the single entry point that runs the whole
 * job on the driver.
 */
object HubAltScanner {

  val FilesTable = "files"
  val Sha1ContentsTable = "sha1_contents"

  /**
   * Kept as a string because it is passed as the HBaseTableCatalog.newTable option value, which
   * tells the connector how many regions to give the output table when it creates it.
   */
  val HbaseNumRegions = "20"
  /**
   * Column family name handed to HbaseCommon.catalogAltResultData to build the write catalog for
   * the output table.
   */
  val secondColFam = "m"

  /**
   * Passed to both catalog builders below, so the files and sha1_contents reads use the same
   * unpacker version.
   */
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4;

  /**
   * JDBC source shared by every KbSpider load and by GeneralLicenses.
   */
  val url = KbSpider.UrlCassius;

  def main(args: Array[String]): Unit = {

    // isDefinedAt(0) is false for an empty array, so the job fails before any Spark session is
    // created when no output table is given.
    if (!args.isDefinedAt(0)) {
      throw new RuntimeException("No output table specified.");
    }

    val WriteTableName = args(0)

    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)

    // The quorum setting is read by the HBase connector for both the catalog reads and the final
    // write.
    val spark = SparkSession
      .builder()
      .appName("Hub ALT Scanner")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate();

    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext
    import sqlContext.implicits._
    import sqlContext.sql

    val firstPartVslWhereClause = "true";
    // Upper bound handed to KbAnalytics.getTopXProjects; only projects in that set reach
    // tmp_pg_data, because it is joined with an inner join.
    val TopProjectsNum = 300000

    // The getLicenseMatchesByRegex UDF closure captures this instance, so Spark serializes it and
    // ships it with the tasks that run the regex scan.
    val Licenses = new GeneralLicenses(sqlContext, url)

    // UDFs must be registered before the SQL below is analyzed, because Spark resolves function
    // names when each query is built.
    HbaseCommon.registerHbaseConversionUdfs(spark)

    // The compression flag and raw bytes decide the output, and the release, download and file
    // identifiers are passed through unchanged to HbaseCommon.uncompressContents.
    spark.udf.register("uncompressContents", (isCompressed: Boolean, contents: Array[Byte],
                                              channelReleaseUuid: String,
                                              downloadSha1sum: String, fileUriSha1: String, fileUri: String) =>
      HbaseCommon.uncompressContents(isCompressed, contents, channelReleaseUuid, downloadSha1sum, fileUriSha1, fileUri))

    spark.udf.register("convertFileUriToIscanComponentsWrapper", (fileUri: String) =>
      Utils.convertFileUriToIscanComponentsWrapper(fileUri))

    spark.udf.register("convertFileUriToIscanComponents", (fileUri: String) =>
      Utils.convertFileUriToIscanComponents(fileUri))

    spark.udf.register("getLicenseMatchesByRegex", (contents: String, fileUri: String, downloadSha1Str: String, fileUriSha1Str: String) =>
      Licenses.getLicenseMatchesByRegex(contents, fileUri, downloadSha1Str, fileUriSha1Str))

    spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))

    // Called in phase 2 once for each intermediate row, and its result is kept as the log_status
    // column.
    spark.udf.register("logRow", (fileUri: String, downloadSha1sum: String, fileUriSha1: String) =>
      Utils.logRow(fileUri, downloadSha1sum, fileUriSha1))

    // MEMORY_ONLY_SER stores partitions serialized in memory; partitions that do not fit are
    // recomputed from the JDBC source instead of being spilled to disk.
    val jdbcProjectDF = KbSpider.getProjects(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER);
    jdbcProjectDF.createOrReplaceTempView("tmp_project")

    val jdbcTopProjectDF = KbAnalytics.getTopXProjects(sqlContext, TopProjectsNum)
      .persist(StorageLevel.MEMORY_ONLY_SER);
    jdbcTopProjectDF.createOrReplaceTempView("tmp_top_project")

    val jdbcKbReleaseDF = KbSpider.getKbReleases(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER);
    jdbcKbReleaseDF.createOrReplaceTempView("tmp_kb_release")

    val downloadRelTableDF = KbSpider.getDownloadReleases(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER);
    downloadRelTableDF.createOrReplaceTempView("tmp_download_release")

    val downloadTableDF = KbSpider.getDownload(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER);
    downloadTableDF.createOrReplaceTempView("tmp_download")

    val jdbcChannelReleaseDF = KbSpider.getChannelReleases(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    jdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release")

    // The map and license tables are limited to KbSpider.MitBsdIscLicenseIds, so the joins in
    // tmp_pg_data keep only releases whose license set maps to one of those IDs.
    val jdbcLicenseMapTableDF = KbSpider.getLicenseMapTableByIdList(sqlContext, url, KbSpider.MitBsdIscLicenseIds)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    jdbcLicenseMapTableDF.createOrReplaceTempView("tmp_license_map")

    val jdbcLicenseTableDF = KbSpider.getLicenseTableByIds(sqlContext, url, KbSpider.MitBsdIscLicenseIds)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    jdbcLicenseTableDF.createOrReplaceTempView("tmp_license")

    val pgDataDF = sql(
      """|
                              |select  p.project_id, p.rank as project_rank, p.created as proj_created, p.updated as proj_updated,
                              |        kr.kb_release_id as kr_id, kr.uuid as kr_uuid, kr.created as kr_created, kr.updated as kr_updated,
                              |        cr.channel_release_id as cr_rel_id, cr.uuid as cr_uuid, cr.channel_id, cr.state_code as cr_state_code, cr.created as cr_created,
                              |        cr.updated as cr_updated, cr.date as cr_date, cr.site_id as cr_site_id,
                              |        cr.forge_type_id as cr_forge_type_id, cr.license_set_id as cr_license_set_id,
                              |        dr.uuid as drel_uuid, /* dr.filename as drel_filename, */ dr.forge_type_id as drel_forge_type_id,
                              |        dr.state_code as drel_state_code, dr.created as drel_created, dr.updated as drel_updated,
                              |        d.download_id as dl_id, d.uuid as dl_uuid, d.state_code as dl_state_code, d.md5sum as dl_md5sum, d.sha1sum as dl_sha1sum,
                              |        d.size as dl_size, d.created as dl_created
                              |from tmp_kb_release as kr
                              |join tmp_top_project as analytics ON (kr.project_id = analytics.project_id)
                              |join tmp_project as p on (analytics.project_id = p.project_id)
                              |join tmp_channel_release as cr on (cr.kb_release_id = kr.kb_release_id)
                              |join tmp_download_release as dr on (dr.channel_release_id = cr.channel_release_id)
                              |join tmp_download as d on (dr.download_id = d.download_id)
                              |join tmp_license_map as m on (kr.license_set_id = m.license_set_id)
                              |join tmp_license as l on (m.license_id = l.license_id)
                              |-- where dr.uuid = 'a5bbef5b-942d-4370-9dab-ace3af821a0b'
                              |-- order by p.project_id, kr.kb_release_id, cr.channel_release_id, dr.uuid
                              |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER);
    // Every join in tmp_pg_data is inner, so a release appears only if it has a top project, a
    // channel release, a download release, a download and a mapped license. A license set that
    // maps to two listed licenses yields two identical rows, because no license columns are
    // selected; the distinct in the intermediate step collapses them.
    pgDataDF.createOrReplaceTempView("tmp_pg_data")

    // Unpersist dataframes that we no longer need...
    jdbcProjectDF.unpersist()
    // jdbcTopProjectDF is left cached here, while the other JDBC inputs are released.
    jdbcKbReleaseDF.unpersist()
    jdbcChannelReleaseDF.unpersist()
    downloadRelTableDF.unpersist()
    downloadTableDF.unpersist()
    jdbcLicenseMapTableDF.unpersist()
    jdbcLicenseTableDF.unpersist()

    // Exposes the HBase files table through a connector catalog built for the target unpacker
    // version, so Spark SQL can filter it.
    val dfFiles = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogFiles(FilesTable, TargetUnpackerVersion))
    dfFiles.createOrReplaceTempView("tmp_hbase_files")

    // This string is pasted verbatim into the next query's where clause, so it must be a valid
    // Spark SQL boolean expression over the columns of tmp_hbase_files.
    val secondaryWhereClause = HbaseCommon.getFileTableLicenseScopeWhereSubClause()

    // Spliced as a column expression into the intermediate query and aliased license_file_rank.
    val licenseFileRankingSelectCol = HbaseCommon.getFileTableLicenseRankingSelectCol()

    val dfFilesFiltered = sql(
      s"""select *
                              |from tmp_hbase_files as f
                              |where $secondaryWhereClause
                              |  and f.file_uri is not null
                              |""".stripMargin)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    // Files with a null file_uri are dropped here, so later sha1(file_uri) and concat_ws calls
    // always get a URI.
    dfFilesFiltered.createOrReplaceTempView("tmp_hbase_files_filtered")

    val dfSha1Contents = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogSha1Contents(Sha1ContentsTable, TargetUnpackerVersion))
    dfSha1Contents.createOrReplaceTempView("tmp_hbase_sha1_contents")

    // Content rows are keyed by the file's sha1, so identical files in different downloads share
    // one contents row. Rows whose example_file_uri is null are dropped by the where clause.
    val dfFilesFilteredSha1Contents = sql(
      s"""|select
                               |        f.basename, f.extn, f.sha1,
                               |        f.download_sha1,
                               |
                               |        f.file_uri,
                               |
                               |        s.size,
                               |        s.is_compressed,
                               |        s.contents
                               |from tmp_hbase_files_filtered as f
                               |join tmp_hbase_sha1_contents as s on (f.sha1 = s.rowkey)
                               |where s.example_file_uri is not null
                               |""".stripMargin)
    .persist(StorageLevel.MEMORY_ONLY_SER)
    dfFilesFilteredSha1Contents.createOrReplaceTempView("tmp_files_filt_sha1_contents")

    // Both sources are released once the joined contents view is defined.
    dfFilesFiltered.unpersist()
    dfSha1Contents.unpersist()

    // Compute the intermediate Licensing Results...
    val licResDFInt = sql(
      s"""|
                               |select  distinct
                               |        coalesce(project_id, 0) as project_id, coalesce(project_rank, 0) as project_rank,
                               |        coalesce(kr_id, 0) as kr_id, coalesce(kr_uuid, '') as kr_uuid,
                               |        coalesce(cr_rel_id, 0) as cr_rel_id, coalesce(cr_uuid, '') as cr_uuid,
                               |        coalesce(cr_forge_type_id, 0) as cr_forge_type_id,
                               |        coalesce(cr_license_set_id, 0) as cr_license_set_id,
                               |        coalesce(drel_uuid, '') as drel_uuid,
                               |        coalesce(dl_id, 0) as dl_id,
                               |
                               |        coalesce(f.basename, '') as file_basename, coalesce(f.extn, '') as file_extn, coalesce(f.sha1, '') as file_sha1,
                               |        coalesce(dl_sha1sum, '') as download_sha1,
                               |
                               |        coalesce(f.file_uri, '') as file_uri,
                               |        coalesce(sha1(f.file_uri), '') as file_uri_sha1,
                               |        coalesce(f.size, 0) as file_size,
                               |        f.is_compressed,
                               |
                               |        uncompressContents(f.is_compressed, f.contents, cr_uuid, dl_sha1sum, f.sha1, f.file_uri) as contents,
                               |
                               |        $licenseFileRankingSelectCol as license_file_rank
                               |from tmp_pg_data as m
                               |join tmp_files_filt_sha1_contents as f on (m.dl_sha1sum = f.download_sha1)
                               |""".stripMargin);
    // Nulls from the metadata side are replaced with 0 or empty strings, so the later row key and
    // match columns never see nulls from those fields. The distinct removes the duplicates
    // produced by the license join. Files join to releases by download sha1 matching the Postgres
    // sha1sum, and contents are decompressed here.
    licResDFInt.persist(StorageLevel.MEMORY_ONLY_SER)
    licResDFInt.createOrReplaceTempView("temp_lic_res_int")

    // Phase 2 computations of the licensing results...
    val licResDF = sql(
      s"""|
                               |select  t.project_id, t.project_rank,
                               |        t.kr_id, t.kr_uuid,
                               |        t.cr_rel_id, t.cr_uuid,
                               |        t.cr_forge_type_id,
                               |        t.cr_license_set_id,
                               |        t.drel_uuid,
                               |        t.dl_id,
                               |
                               |        t.file_basename, t.file_extn, t.file_sha1,
                               |        t.download_sha1,
                               |
                               |        t.file_uri,
                               |        t.file_uri_sha1,
                               |        t.file_size,
                               |
                               |        t.contents,
                               |
                               |        t.license_file_rank,
                               |
                               |        logRow(t.file_uri, t.download_sha1, sha1(t.file_uri)) as log_status,
                               |
                               |        explode (getLicenseMatchesByRegex(t.contents, t.file_uri, t.download_sha1, sha1(t.file_uri))) as match_tuple,
                               |        size(getLicenseMatchesByRegex(t.contents, t.file_uri, t.download_sha1, sha1(t.file_uri))) as num_lic_matches
                               |from temp_lic_res_int as t
                               |""".stripMargin)
                               .persist(StorageLevel.MEMORY_ONLY_SER)
    // getLicenseMatchesByRegex is called twice per row: once to explode its array into one row per
    // match, and once to count the matches. A file with three matches gives three rows, each with
    // num_lic_matches 3. explode emits no rows for an empty array, so files with no match
    // disappear here.
    licResDF.createOrReplaceTempView("temp_lic_res")

    // The intermediate result is released after phase 2 is defined over it.
    licResDFInt.unpersist()

    // A tuple returned by a Scala UDF becomes a struct with fields _1 to _5, read here by name.
    // The raw contents column is not carried into the output. The row key joins download sha1,
    // file URI sha1, channel release UUID and matched license UUID with "--". Rows that share all
    // four values get the same key, and HBase keeps the last write for that key.
    val licResFinal = sql(
      s"""|
                               |select  project_id, project_rank,
                               |        kr_id, kr_uuid,
                               |        cr_rel_id, cr_uuid,
                               |        cr_forge_type_id,
                               |        cr_license_set_id,
                               |        drel_uuid,
                               |        dl_id,
                               |
                               |        file_basename as basename, file_extn as extn, file_sha1 as sha1,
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
                               |        match_tuple['_5'] as match_lic_matched_preamble,
                               |
                               |        num_lic_matches,
                               |
                               |        concat_ws('--', t.download_sha1, t.file_uri_sha1, t.cr_uuid, match_tuple['_1']) as rk
                               |from temp_lic_res as t
                               |where num_lic_matches > 0
                               |""".stripMargin)
                              .persist(StorageLevel.MEMORY_ONLY_SER)
    // Phase 2 results are released once the final query is defined.
    licResDF.unpersist()

    // Save to HBase (final step)...
    licResFinal.write.options(
      Map(HBaseTableCatalog.tableCatalog -> HbaseCommon.catalogAltResultData(WriteTableName, secondColFam), HBaseTableCatalog.newTable -> HbaseNumRegions))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()

    // Called only after save returns, so the write finishes before the session and its cached data
    // are torn down.
    spark.stop()
  }

}
