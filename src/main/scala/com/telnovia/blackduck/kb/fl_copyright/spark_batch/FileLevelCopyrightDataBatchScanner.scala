package com.telnovia.blackduck.kb.fl_copyright.spark_batch

import com.garnorio.kb.flld.common.{Utils => FlldUtils}
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon.UnpackerVersion4
import com.telnovia.blackduck.kb.fl_copyright.common.{HbaseCommon, Utils}
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog
import org.apache.spark.sql.functions.expr
import org.apache.spark.util.LongAccumulator
import org.slf4j.{Logger, LoggerFactory}

object FileLevelCopyrightDataBatchScanner {
  val logger: Logger = LoggerFactory.getLogger(this.getClass)

  val TestMode         : Boolean = false
  /**
   * With TestMode false this resolves to sha1_contents; TestMode also picks the region count
   * below.
   */
  val Sha1ContentsTable: String  = if (TestMode) "fl_copyright_test_sha1_contents" else "sha1_contents"

  val secondColFam      : String = HbaseCommon.FlCopyrightVersion
  /**
   * Passed as the HBase newTable option, so the output table is created with this many regions.
   */
  val HbaseNumRegions   : String = if (TestMode) "10" else "80"
  val TargetUnpackerVersion: String = UnpackerVersion4

  def main(args: Array[String]): Unit = {
    val log: org.apache.log4j.Logger = LogManager.getRootLogger()
    log.setLevel(Level.INFO)

    val spark: SparkSession = SparkSession.builder().getOrCreate()
    val sc = spark.sparkContext

    val sqlContext = spark.sqlContext

    import spark.implicits._
    import sqlContext.implicits._

    import com.garnorio.kb.hadoop.dld.spark.HbaseCommon.{withCatalog, catalogSha1Contents}

    // Parse the output table name off the app name
    val appName: String = sc.appName
    log.info("App Name: " + appName)
    // The output table name must follow '___'; e.g. "job___out_tbl" gives "out_tbl", and
    // "a___b___c" gives "b", since only the second piece is kept.
    if (!appName.contains("___")) throw new RuntimeException("App Name does not contain '___' followed by a table name string")
    val WriteTableName = appName.split("___")(1)
    log.info("Output table: " + WriteTableName)

    // Initialize Accumulators
    val numScannedFilesAccumulator: LongAccumulator = sc.longAccumulator("scannedFilesAccumulator")
    val numScanResults: LongAccumulator = sc.longAccumulator("scanResultsAccumulator")

    // Preparation for querying the sha1_contents table
    val scannableExtns = FlldUtils.getScannableExtensions(spark)
    // An empty extension set would filter out every row, so the job stops before scanning
    // anything.
    if (scannableExtns.size < 1) {
      val msgStr = "No scannable extensions found in database"
      log.error(msgStr)
      throw new RuntimeException(msgStr)
    }
    log.info(scannableExtns.size.toString + " scannable extensions found in the database.")
    // Broadcast so each executor reads one shared copy inside the UDF below.
    val bcScannableExtns = sc.broadcast(scannableExtns)

    // The SQL argument order is (extn, basename, contents), while the helper takes basename first.
    spark.udf.register[Boolean, String, String, Array[Byte]]("isScannableContents", (extn: String, basename: String, contents: Array[Byte]) => {
      FlldUtils.isScannableContents(basename, extn, bcScannableExtns, contents)
    })

    // Each element is a 6-tuple that the SQL below reads as fields _1 to _6, with license scanning
    // always turned on.
    spark.udf.register[Array[(String, String, Int, Int, String, Int)], String, Boolean, Array[Byte]]("parseContentsForCopyright", (sha1: String, isCompressed: Boolean, contents: Array[Byte]) => {
      Utils.parseContentsForCopyright(sha1: String, isCompressed: Boolean, contents: Array[Byte], licenseScanningEnabled = true)
    })

    val dfSha1Contents = withCatalog(sqlContext, catalogSha1Contents(Sha1ContentsTable, TargetUnpackerVersion))
    dfSha1Contents.createOrReplaceTempView("tmp_hbase_sha1_contents")

    // Distinct over sha1, compression flag and contents drops repeated rows before the costly
    // parse.
    val dfSha1ContentsFiltered = sqlContext.sql(
      """|select distinct s.sha1, s.is_compressed, s.contents
                           |from tmp_hbase_sha1_contents as s
                           |-- where isScannable(s.extn, s.basename)
                           |where isScannableContents(s.extn, s.basename, s.contents)
                           |  and s.example_file_uri is not null
                           |  and s.size <= 512000
                           |""".stripMargin).filter({ (row: Row) =>
      // Always returns true, so no rows are dropped; it only counts rows.
      numScannedFilesAccumulator.add(1L)
      true
    })

    dfSha1ContentsFiltered.createOrReplaceTempView("tmp_hbase_sha1_contents_filtered")

    // Explode yields one row per tuple, so a file whose parser array is empty contributes no rows.
    val dfFilteredSha1ContentsScanned = sqlContext.sql(
      """|select s.sha1, explode(parseContentsForCopyright(s.sha1, s.is_compressed, s.contents)) as fl_cr_data_tuple
                          |from tmp_hbase_sha1_contents_filtered as s
                          |""".stripMargin)
    dfFilteredSha1ContentsScanned.createOrReplaceTempView("tmp_filt_sha1_contents_scanned")

    // Field _5 is not selected, and a null match string is stored as an empty string.
    val dfFilteredSha1ContentsScannedExpanded = sqlContext.sql(
      """|select
                           |       fl_cr_data_tuple['_1']  as sha1,
                           |
                           |       coalesce(fl_cr_data_tuple['_2'], "")  as match_data,
                           |
                           |       fl_cr_data_tuple['_3']  as start_byte,
                           |       fl_cr_data_tuple['_4']  as end_byte,
                           |
                           |       -- fl_cr_data_tuple['_5']  as match_extra
                           |
                           |       fl_cr_data_tuple['_6']  as lvl
                           |from tmp_filt_sha1_contents_scanned as s
                           |order by sha1, start_byte, end_byte
                           |""".stripMargin).withColumn("rk", expr("concat_ws('-', sha1, lvl, start_byte, end_byte)")).filter({ (row: Row) =>
      numScanResults.add(1L)
      true
    })

    log.info("Number of scanned files: " + numScannedFilesAccumulator.value.toString)
    log.info("Number of scanned results: " + numScanResults.value.toString)

    // The catalog maps columns to the output table under the column family named by secondColFam.
    dfFilteredSha1ContentsScannedExpanded.write.options(
      Map(HBaseTableCatalog.tableCatalog -> HbaseCommon.catalogFlCopyrightScanData(WriteTableName, secondColFam),
        HBaseTableCatalog.newTable -> HbaseNumRegions))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()

    spark.stop()
  }
}
