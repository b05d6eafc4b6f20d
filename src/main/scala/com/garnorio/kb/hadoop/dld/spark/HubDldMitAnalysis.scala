/*
 * Spark batch job that finds files whose decompressed contents match an MIT license regex, among
 * the downloads of up to 500 Postgres projects, and writes each match as a row of a new HBase
 * table. Postgres tables are read over JDBC into temp views and joined into one row per project
 * release, download and mapped license. Those rows are then joined to the HBase files and sha1
 * contents tables and filtered by UDFs that decompress and regex-test each file. Every temp view
 * and UDF has to be registered before the SQL that names it runs, so the order of steps in main
 * matters.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.log4j.LogManager
import org.apache.log4j.Level
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog

import com.garnorio.kb.hadoop.dld.spark.parsers.MitLicenseParser
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider

object HubDldMitAnalysis {

    /**
     * JDBC URL shared by every Postgres read below, both the inline project query and the KbSpider
     * table loaders.
     */
    val url = KbSpider.UrlBrutus

    val FilesMitLicTable = "files"
    val Sha1ContentsMitLicTable = "sha1_contents"
    /**
     * Target HBase table for results; it is created on save with the region count below.
     */
    val WriteTableName = "test_mit_license_results_full_no_arch_ctx3"
    /**
     * Kept as a string because it is passed as the HBaseTableCatalog.newTable option value.
     */
    val HbaseNumRegions = "10"
    /**
     * Column family handed to the results catalog, alongside the table name.
     */
    val secondColFam = "m"
    /**
     * Selects which files and sha1_contents catalog layouts are read.
     */
    val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4

    def main(args: Array[String]) {
        val log = LogManager.getRootLogger
        log.setLevel(Level.INFO)

        // Initialize Spark
        val spark = SparkSession
            .builder()
            .appName("HubDldMitAnalysis")
            .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
            .getOrCreate()

        import spark.implicits._
        val sc = spark.sparkContext

        val sqlContext = spark.sqlContext

        HbaseCommon.registerHbaseConversionUdfs(spark)
        // The extra identifier arguments are forwarded to HbaseCommon.uncompressContents alongside
        // the compression flag and bytes.
        spark.udf.register("uncompressContents", (isCompressed: Boolean, contents: Array[Byte], channelRelease: String, downloadSha1: String, fileSha1: String, fileUri: String) => {
            HbaseCommon.uncompressContents(isCompressed, contents, channelRelease, downloadSha1, fileSha1, fileUri)
        })

        spark.udf.register("containsMitLicenseVsl", (contents: String) => {
            MitLicenseParser.containsMitLicenseVsl(contents)
        })
        // This regex test is the only content filter the result query applies.
        spark.udf.register("matchesMitRegex", (contents: String) => {
            MitLicenseParser.matchesMitRegex(contents)
        })
        spark.udf.register("convertFileUriToIscanComponentsWrapper", (fileUri: String) => {
            Utils.convertFileUriToIscanComponentsWrapper(fileUri)
        })

        // collect() pulls every license regex row into the driver as a local array.
        val licenseRegexArr = KbSpider.getLicenseRegexes(sqlContext, url).collect()

        // The parenthesised subquery with an alias is a valid JDBC dbtable value, so Postgres
        // applies the state_code filter, rank ordering (nulls last) and the limit of 500 itself,
        // and only those rows reach Spark.
        val jdbcProjectTableQuery = """|(
                                       |select project_id, uuid, priority, reg_date, name, created, updated, rank, flags, last_suite_id
                                       |from project as p
                                       |where state_code = 1002
                                       |order by rank desc nulls last
                                       |limit 500
                                       |) as x
                                       |""".stripMargin

        val jdbcProjectDF = sqlContext.read.format("jdbc")
            .option("url", url)
            .option("dbtable", jdbcProjectTableQuery)
            .option("user", Config.PostgresDbUser).option("password", KbSpider.KbSpiderPassword.get)
            .load()
        // Later SQL reaches this data through the view name, not the DataFrame.
        jdbcProjectDF.createOrReplaceTempView("tmp_project_top_500")

        val jdbcKbReleaseDF = KbSpider.getKbReleaseTable(sqlContext, url)
        jdbcKbReleaseDF.createOrReplaceTempView("tmp_kb_release")

        val jdbcMitLicenseMapTableDF = KbSpider.getMitLicenseMapTable(sqlContext, url)
        jdbcMitLicenseMapTableDF.createOrReplaceTempView("tmp_mit_license_map")

        val jdbcMitLicenseTableDF = KbSpider.getMitLicenseTable(sqlContext, url)
        jdbcMitLicenseTableDF.createOrReplaceTempView("tmp_mit_license")

        val downloadRelTableDF = KbSpider.getDownloadReleaseTable(sqlContext, url)
        downloadRelTableDF.createOrReplaceTempView("tmp_download_release")

        val downloadTableDF = KbSpider.getDownloadTable(sqlContext, url)
        downloadTableDF.createOrReplaceTempView("tmp_download")

        val jdbcChannelReleaseDF = KbSpider.getChannelReleaseTable(sqlContext, url)
        jdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release")

        // All joins are inner, so a release lacking a channel release, download or license map
        // entry yields no row. A release with two downloads and two mapped licenses yields four
        // rows.
        val pgDataDF = sqlContext.sql("""|
                              |select  p.project_id, p.rank as project_rank, p.created as proj_created, p.updated as proj_updated,
                              |        kr.kb_release_id as kr_id, kr.uuid as kr_uuid, kr.created as kr_created, kr.updated as kr_updated,
                              |        cr.channel_release_id as cr_rel_id, cr.uuid as cr_uuid, cr.channel_id, cr.state_code as cr_state_code, cr.created as cr_created,
                              |        cr.updated as cr_updated, cr.date as cr_date, cr.site_id as cr_site_id,
                              |        cr.forge_type_id as cr_forge_type_id, cr.license_set_id as cr_license_set_id,
                              |        dr.uuid as drel_uuid, dr.filename as drel_filename, dr.forge_type_id as drel_forge_type_id,
                              |        dr.state_code as drel_state_code, dr.created as drel_created, dr.updated as drel_updated,
                              |        d.download_id as dl_id, d.uuid as dl_uuid, d.state_code as dl_state_code, d.md5sum as dl_md5sum, d.sha1sum as dl_sha1sum,
                              |        d.size as dl_size, d.created as dl_created,
                              |        l.license_id, l.uuid as license_uuid
                              |from tmp_kb_release as kr
                              |join tmp_project_top_500 as p on (kr.project_id = p.project_id)
                              |join tmp_channel_release as cr on (cr.kb_release_id = kr.kb_release_id)
                              |join tmp_download_release as dr on (dr.channel_release_id = cr.channel_release_id)
                              |join tmp_download as d on (dr.download_id = d.download_id)
                              |join tmp_mit_license_map as m on (kr.license_set_id = m.license_set_id)
                              |join tmp_mit_license as l on (m.license_id = l.license_id)
                              |-- order by p.project_id, kr.kb_release_id, cr.channel_release_id, dr.uuid
                              |""".stripMargin)
        pgDataDF.createOrReplaceTempView("tmp_mit_pg_data")

        // HBase files and sha1 contents are exposed as views so they can be joined with the
        // Postgres rows in SQL.
        val dfFiles = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogFiles(FilesMitLicTable, TargetUnpackerVersion))
        dfFiles.createOrReplaceTempView("tmp_hbase_files")
        val dfSha1Contents = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogSha1Contents(Sha1ContentsMitLicTable, TargetUnpackerVersion))
        dfSha1Contents.createOrReplaceTempView("tmp_hbase_sha1_contents")
        // Both fragments are spliced into the query below as raw SQL text, so they must be valid
        // in that select list and where clause.
        val licenseFileRankingSelectCol = HbaseCommon.getFileTableLicenseRankingSelectCol()
        val secondaryWhereClause = HbaseCommon.getFileTableLicenseScopeWhereSubClause()

        // Coalesce turns nulls into 0 or an empty string so every written column has a value. A
        // row survives only with a non-null file_uri, the secondary clause, and regex-matching
        // contents. Decompression runs for every joined row reaching that filter, so its cost
        // grows with the join size.
        val mitLicRes = sqlContext.sql(s"""|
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
                               |        coalesce(license_uuid, '') as license_uuid
                               |from tmp_mit_pg_data as m
                               |join tmp_hbase_files as f on (m.dl_sha1sum = f.download_sha1)
                               |join tmp_hbase_sha1_contents as s on (f.sha1 = s.sha1)
                               |where f.file_uri is not null
                               |  and $secondaryWhereClause
                               |  and matchesMitRegex(cast(uncompressContents(s.is_compressed, s.contents, cr_rel_id, dl_sha1sum, f.sha1, f.file_uri) as string))
                               |""".stripMargin).withColumn("rk", expr("concat_ws('-', download_sha1, file_uri_sha1)")) // rowkey
        // The row key joins the download sha1 and the SHA-1 of the file URI with a hyphen, for
        // example "aa11-bb22". Both parts are coalesced, so the key always has two parts. Rows
        // sharing a download and file URI but differing in license_uuid get the same key.
        mitLicRes.write.options(
            Map(HBaseTableCatalog.tableCatalog -> HbaseCommon.catalogMitLicResults(WriteTableName, secondColFam), HBaseTableCatalog.newTable -> HbaseNumRegions))
            .format("org.apache.spark.sql.execution.datasources.hbase")
            .save()

        // Stopping the session after save releases the cluster resources held by this job.
        spark.stop()
    }
}
