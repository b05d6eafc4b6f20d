package com.telnovia.blackduck.kb.fl_copyright.spark_batch

import com.garnorio.kb.hadoop.dld.spark.HbaseCommon.{UnpackerVersion4, catalogFiles, registerHbaseConversionUdfs, withCatalog}
import com.garnorio.kb.hadoop.dld.spark.Utils.logRow
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import com.telnovia.blackduck.kb.fl_copyright.common.HbaseCommon.{FlCopyrightVersion, catalogFlCopyrightScanData}
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, SQLContext, SparkSession}
import org.slf4j.LoggerFactory

object FileLevelCopyrightDataRelAggregator {
    val logger = LoggerFactory.getLogger(getClass)

    // when set, the *_test tables and output directory are used
    val TestMode = false
    /**
     * HDFS name service used as the authority of the output path written at the end of main.
     */
    val ClusterName = "intprd"
    /**
     * Partition count used by both repartition calls in main; the second one sets how many part
     * files the output has, at most 400.
     */
    val NumPartitions = 400
    /**
     * In TestMode this reads the test files table, and the Postgres reads and the output directory
     * switch to their test variants too.
     */
    val FilesTable = if (TestMode) "fl_copyright_test_files" else "files"
    /**
     * Column family passed to the scan-data catalog, so only that family's scan results are read.
     */
    val secondColFam = FlCopyrightVersion
    val TargetUnpackerVersion = UnpackerVersion4
    /**
     * JDBC URL shared by all four KbSpider reads in main.
     */
    val url = KbSpider.Url

    /**
     * Inner-joins each scan row to every Postgres release whose download sha1sum equals the row's
     * download_sha1. Rows with no matching download are dropped, and one download tied to several
     * releases multiplies the row. Duplicates are not removed here; filterDataByMinLevel does that
     * later with distinct.
     */
    def withPgData(sqlContext: SQLContext, fileScanDataDF: DataFrame, pgDataDF: DataFrame): DataFrame = {
        fileScanDataDF.createOrReplaceTempView("tmp_hbase_files_fl_copyright_scan_data_no_pg")
        pgDataDF.createOrReplaceTempView("tmp_pg_data")

        sqlContext.sql(
            """|select  -- distinct
               |        f.files_rk,
               |        f.sha1,
               |        f.download_sha1,
               |
               |        f.match_data,
               |
               |        f.start_byte,
               |        f.end_byte,
               |
               |        f.lvl,
               |
               |        p.dl_uuid,
               |        p.drel_uuid,
               |        p.cr_uuid
               |from tmp_hbase_files_fl_copyright_scan_data_no_pg as f
               |join tmp_pg_data as p on (f.download_sha1 = p.dl_sha1sum)
               |-- order by p.cr_uuid, p.drel_uuid, f.download_sha1,
               |--         f.sha1, f.start_byte, f.end_byte, f.files_rk
               |""".stripMargin)
    }

    /**
     * Finds the lowest lvl seen for each cr_uuid; for example, rows of one cr_uuid with lvl 2, 1
     * and 3 give min_lvl 1. SQL min ignores null lvl values, and a cr_uuid whose lvl values are
     * all null gets a null min_lvl.
     */
    def getChannelReleaseTypeInfo(sqlContext: SQLContext, fileScanPgDataDF: DataFrame): DataFrame = {
        fileScanPgDataDF.createOrReplaceTempView("tmp_hbase_files_fl_copyright_scan_data_with_pg")

        sqlContext.sql(
            """|select cr_uuid, min(lvl) as min_lvl
               |from tmp_hbase_files_fl_copyright_scan_data_with_pg as f
               |group by cr_uuid
               |""".stripMargin)
    }

    /**
     * Keeps only rows whose lvl equals their cr_uuid's min_lvl, and keeps every row tied at that
     * level. A null min_lvl never compares equal, so those cr_uuid groups are dropped. Distinct
     * removes the fan-out duplicates from earlier joins. The sort uses the same column order as
     * the row key built in withRowKey.
     */
    def filterDataByMinLevel(sqlContext: SQLContext, fileScanPgDataDF: DataFrame, channelReleaseMinLevelDataDF: DataFrame): DataFrame = {
        fileScanPgDataDF.createOrReplaceTempView("tmp_hbase_files_fl_copyright_scan_data_with_pg")
        channelReleaseMinLevelDataDF.createOrReplaceTempView("tmp_channel_release_min_level")

        sqlContext.sql(
            """|select  distinct
               |        files_rk,
               |        sha1,
               |        download_sha1,
               |
               |        match_data,
               |
               |        start_byte,
               |        end_byte,
               |
               |        lvl,
               |
               |        dl_uuid,
               |        drel_uuid,
               |        f.cr_uuid
               |from tmp_hbase_files_fl_copyright_scan_data_with_pg as f
               |join tmp_channel_release_min_level as c on (f.cr_uuid = c.cr_uuid)
               |where f.lvl = c.min_lvl
               |order by f.cr_uuid, f.drel_uuid, f.download_sha1,
               |         f.sha1, f.start_byte, f.end_byte, f.files_rk
               |""".stripMargin)
    }

    /**
     * Joins the key columns with "--"; cr_uuid c1, drel_uuid r1, download_sha1 d, sha1 s,
     * start_byte 10, end_byte 20 and files_rk k give "c1--r1--d--s--10--20--k". concat_ws skips
     * null columns, so a null part shortens the key instead of making it null.
     */
    def withRowKey(sqlContext: SQLContext, df: DataFrame): DataFrame = {
        df.withColumn("rk", expr(
            "concat_ws('--', cr_uuid, drel_uuid, download_sha1, sha1, start_byte, end_byte, files_rk)"))
    }

    def main(args: Array[String]) {
        val log = LogManager.getRootLogger
        log.setLevel(Level.INFO)

        // ========================================================================================
        // ===  S P A R K   S Q L   C O N T E X T   S E T U P
        // ========================================================================================
        val spark = SparkSession.builder().getOrCreate()
        val sc = spark.sparkContext
        val sqlContext = spark.sqlContext

        val appName = sc.appName
        log.info(s"App Name: $appName")  // It gets the app name

        log.info(s"Using JDBC URL $url")

        // Index 1 of the split below must exist, so a name such as "job___fl_copyright_data"
        // yields table fl_copyright_data. A name ending in "___" passes this check but leaves
        // nothing after the separator, and the split lookup then throws.
        if (!appName.contains("___")) {
            throw new RuntimeException("App Name does not contain '___' followed by a scan data table name string")
        }

        // fl_copyright_data
        // fl_copyright_data___batch1
        val FlCopyrightScanDataTable = appName.split("___")(1)

        // ========================================================================================
        // ===  M A I N
        // ========================================================================================
        registerHbaseConversionUdfs(spark)
        // Makes logRow callable by name from Spark SQL, next to the HBase conversion UDFs
        // registered just above.
        spark.udf.register("logRow", logRow _)

        // ========================================================================================
        // ===  P O S T G R E S   D A T A
        // ========================================================================================
        val JdbcProjectDF =
            // TestMode selects the test-table variant of each Postgres read; the four reads below
            // follow the same pattern.
            if (TestMode) {
                KbSpider.getProjectsFlCopyrightTest(sqlContext, url)
            } else {
                KbSpider.getProjects(sqlContext, url)
            }
        // The view names registered here and below are the ones the Postgres join query expects.
        JdbcProjectDF.createOrReplaceTempView("tmp_project")

        val JdbcChannelReleaseDF =
            if (TestMode) {
                KbSpider.getChannelReleasesFlCopyrightTest(sqlContext, url)
            } else {
                KbSpider.getChannelReleases(sqlContext, url)
            }
        JdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release")

        val DownloadRelTableDF =
            if (TestMode) {
                KbSpider.getDownloadReleasesFlCopyrightTest(sqlContext, url)
            } else {
                KbSpider.getDownloadReleases(sqlContext, url)
            }
        DownloadRelTableDF.createOrReplaceTempView("tmp_download_release")

        val DownloadTableDF =
            if (TestMode) {
                KbSpider.getDownloadFlCopyrightTest(sqlContext, url)
            } else {
                KbSpider.getDownload(sqlContext, url)
            }
        DownloadTableDF.createOrReplaceTempView("tmp_download")

        // Walks from channel release through download release to download, which links each
        // cr_uuid and drel_uuid to a download uuid and sha1sum. The project join only keeps
        // channel releases whose project_id exists in the project table.
        val PgDataDF = sqlContext.sql(
            """|
               |select distinct cr.uuid as cr_uuid, dr.uuid as drel_uuid, d.uuid as dl_uuid, d.sha1sum as dl_sha1sum
               |       -- , p.project_id
               |from tmp_channel_release as cr
               |join tmp_project as p on (cr.project_id = p.project_id)
               |join tmp_download_release as dr on (dr.channel_release_id = cr.channel_release_id)
               |join tmp_download as d on (dr.download_id = d.download_id)
               |""".stripMargin)
        PgDataDF.createOrReplaceTempView("tmp_pg_data")

        // ========================================================================================
        // ===  H B A S E   F I L E S   T A B L E   J O I N   F I L E   S C A N   D A T A
        // ========================================================================================
        val DfFiles = withCatalog(sqlContext, catalogFiles(FilesTable, TargetUnpackerVersion))
        DfFiles.createOrReplaceTempView("tmp_hbase_files")

        // The scan-data table name comes from the app name, so each batch reads its own table.
        val DfFlCopyrightScanData = withCatalog(sqlContext, catalogFlCopyrightScanData(FlCopyrightScanDataTable, secondColFam))
        DfFlCopyrightScanData.createOrReplaceTempView("tmp_hbase_fl_copyright_scan_data")

        // Scan rows join to files on content sha1, so one scan row fans out to every file row with
        // that sha1. base64 of coalesce turns a null match_data into an empty value rather than
        // null. Rows without file_uri or start_byte are dropped.
        val DfFilesFlCopyrightScanDataNoPg = sqlContext.sql(
            """|select  distinct
               |        f.rowkey as files_rk,
               |        f.sha1,
               |        f.download_sha1,
               |
               |        base64(coalesce(s.match_data, "")) as match_data,
               |
               |        s.start_byte,
               |        s.end_byte,
               |
               |        s.lvl
               |from tmp_hbase_fl_copyright_scan_data as s
               |join tmp_hbase_files as f on (s.sha1 = f.sha1)
               |-- join tmp_hbase_files as f on (s.files_rk = f.rowkey)
               |where f.file_uri is not null
               |  -- and s.match_data is not null
               |  and s.start_byte is not null
               |""".stripMargin)
        // Spreads the joined rows over NumPartitions partitions before the Postgres join.
        val DfFilesFlCopyrightScanDataNoPgWide = DfFilesFlCopyrightScanDataNoPg.repartition(NumPartitions)
        DfFilesFlCopyrightScanDataNoPgWide.createOrReplaceTempView("tmp_hbase_files_fl_copyright_scan_data_no_pg")

        // ========================================================================================
        // ===  J O I N   H B A S E   D A T A   W I T H   P O S T G R E S S   D A T A
        // ========================================================================================
        val DfFilesFlCopyrightScanData = withPgData(sqlContext, DfFilesFlCopyrightScanDataNoPg, PgDataDF)
        DfFilesFlCopyrightScanData.createOrReplaceTempView("tmp_hbase_files_fl_copyright_scan_data_with_pg")

        // ========================================================================================
        // ===  F I L T E R   D A T A   B Y   M I N   L E V E L
        // ========================================================================================
        val ChannelReleaseMinLevelDataDF = getChannelReleaseTypeInfo(sqlContext, DfFilesFlCopyrightScanData)

        // Each scan row keeps its full set of joined columns; only rows above their cr_uuid's
        // minimum lvl are removed.
        val FilteredDataByMinLevelDF = filterDataByMinLevel(
            sqlContext, DfFilesFlCopyrightScanData, ChannelReleaseMinLevelDataDF)

        // ========================================================================================
        // ===  A D D   R O W   K E Y   A N D   W R I T E   T O   H D F S   A S   T S V
        // ========================================================================================
        val DfFilesFlCopyrightScanDataRowKey = withRowKey(sqlContext, FilteredDataByMinLevelDF)

        // Output directory under /hub/data on ClusterName, switched in TestMode like the input
        // tables.
        val dirName = if (TestMode) "fl_copyright_test" else "fl_copyright_data"
        // Sets how many part files are written.
        val DfFilesFlCopyrightScanDataRowKeyWide = DfFilesFlCopyrightScanDataRowKey.repartition(NumPartitions)
        // Writes as CSV with a tab separator, no header row by default, and snappy compression.
        // Spark's default save mode fails if the target directory already exists.
        DfFilesFlCopyrightScanDataRowKeyWide
                .write
                .options(Map("sep" -> "\t", "compression" -> "snappy"))
                .format("csv")
                .save(s"hdfs://$ClusterName/hub/data/$dirName/rel_agg__tsv_files_for_hbase")

        // Stops the session only after the write has completed.
        spark.stop()
    }
}
