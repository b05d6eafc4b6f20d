/*
 * Audits downloads in a Hive iscan schema that have an archive-style extension but no row in
 * iscan_dws, checks each one against three HBase tables, and writes per-download presence flags
 * and error columns to a new Postgres table. main takes the schema and an output-table prefix,
 * starts a Hive-enabled session on YARN, runs the Hive anti-join, and registers it and the HBase
 * frames as temp views. A single SQL join then combines them, so every view must be registered
 * before that query runs.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.slf4j.LoggerFactory

import com.garnorio.kb.hadoop.dld.spark.HbaseCommon
import java.text.SimpleDateFormat
import java.util.Date
import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import java.util.Properties
import java.text.DateFormat

object IscanDlAuditor {

  val logger = LoggerFactory.getLogger(this.getClass())
  val TestMode = false
  /**
   * TestMode is false, so DbUrl resolves to UrlBrutus; setting it true selects UrlProspero.
   */
  val DbUrl = if (TestMode)
    KbSpider.UrlProspero
  else
    KbSpider.UrlBrutus
  val ClusterName = "intprd"
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4
  val DownloadLoadedTableName = "download_loaded"
  val HbaseCanonocalDataTableName = "canonical_data_7_0_0"
  val HbaseIscanSha1TableName = "iscan_sha1sum_7_0_0"
  val HbaseIscanSigGenTableName = "iscan_siggen_7_0_0"

  /**
   * Formats the current local time as underscore-separated, zero-padded, 24-hour fields, which
   * suits a table-name suffix.
   */
  def getJobDate: String = {
    val dateTimeFormatPattern = "yyyy_MM_dd__HH_mm_ss"

    val dateFormat: DateFormat = new SimpleDateFormat(dateTimeFormatPattern)
    val now = new Date()
    dateFormat.format(now)
  }

  def main(args: Array[String]) {

    // Both arguments are checked before Spark starts: args(0) is the schema and args(1) is the
    // output-table prefix.
    if (!args.isDefinedAt(0)) {
      throw new RuntimeException("Please specify the iscan schema!")
    }

    if (!args.isDefinedAt(1)) {
      throw new RuntimeException("Please specify the Postgres output table to use!")
    }

    val iscanSchema = args(0)
    // The timestamp suffix gives each run its own table, e.g. prefix "audit" becomes "audit_" plus
    // the job time; two runs started in the same second get the same name.
    val PostgresOutputTable = s"${args(1)}_${getJobDate}"
    val warehouseDir = s"hdfs://${ClusterName}/user/hive/warehouse"

    val spark = SparkSession
      .builder
      .config(new SparkConf().setAppName("Iscan download injector")
        .set("spark.sql.warehouse.dir", warehouseDir).setMaster("yarn"))
      .enableHiveSupport()
      .getOrCreate()

    val sqlContext = spark.sqlContext

    spark.sparkContext.longAccumulator("downloadCount")

    logger.info("Starting Iscan download auditor spark job")

    val extArray = Seq("gz",
      "jar",
      "rpm",
      "tgz",
      "deb",
      "zip",
      "nupkg",
      "ipk",
      "gem",
      "apk",
      "whl",
      "xz",
      "bz2",
      "war",
      "aar",
      "egg",
      "tar",
      "hpi",
      "7z",
      "nbm",
      "rar",
      "nar",
      "xpi",
      "jdocbook")

    // Each extension is quoted so that mkString(",") produces an SQL list such as 'gz','jar',… for
    // the IN filter.
    val extList = extArray.map(x => s"'$x'")

    logger.info(s"Extensions included in the filters are: $extList")

    //find downloads with a filtered extension that are missing from iscan_dws
    val iscanDownloadDF = sqlContext.sql(
      s"""|
                         | select distinct p.download_uuid as dl_uuid , p.sha1sum as dl_sha1sum 
                         | from ${iscanSchema}.project_metadata as p 
                         | left join  ${iscanSchema}.iscan_dws as i on (i.download_uuid = p.download_uuid) 
                         | where i.download_uuid is null  
                         | and  p.ext IN (${extList.mkString(",")})
                         |""".stripMargin).cache()

    //missing iscan download uuids
    iscanDownloadDF.createOrReplaceTempView("temp_iscan_data")

    // The left join followed by "i.download_uuid is null" keeps only project_metadata rows with no
    // iscan_dws match; count runs the query and fills the cache that the audit join reads.
    val missingIscanDlCount = iscanDownloadDF.count()
    logger.info(s"Missing Iscan download count: ${missingIscanDlCount}")

    //load hbase download_loaded table
    val dlLoadedDf = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogDownloadLoaded(DownloadLoadedTableName, TargetUnpackerVersion))

    // These view names are the ones referenced by the audit query, so renaming one means editing
    // that SQL too.
    dlLoadedDf.createOrReplaceTempView("temp_dl_loaded")

    //load hbase canonical data
    val dfCanonocalDataDf = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogCanonicalData(HbaseCanonocalDataTableName, TargetUnpackerVersion))

    dfCanonocalDataDf.createOrReplaceTempView("temp_canonical_data")

    //load hbase iscan siggen
    val IscanSigGenDf = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogIscanSigGen(HbaseIscanSigGenTableName, TargetUnpackerVersion))

    IscanSigGenDf.createOrReplaceTempView("temp_iscan_sig_gen")

    //flag for each missing download whether it is present in the hbase tables
    val downloadsAuditDf = sqlContext.sql("""|
                         | select distinct id.dl_uuid as dl_uuid, id.dl_sha1sum as dl_sha1sum, 
                         | case when (dl.rk IS NOT NULL) then True else False END as in_avro,
                         | dl.error as avro_error , case when (c.rk IS NOT NULL) then True else False  END as in_hbase_canonical_data, 
                         | case when (c.canonical_data IS NOT NULL or c.cd_in_hdfs IS NOT NULL ) then True else False END as has_hbase_canonical_data,
                         | c.error as hbase_canonical_data_error,
                         | case when (isig.rk IS NOT NULL) then True else False END as in_hbase_siggen, isig.error as hbase_siggen_error
                         | from temp_iscan_data as id 
                         | left join temp_dl_loaded as dl on (dl.download_uuid = id.dl_uuid) 
                         | left join temp_canonical_data as c on (c.rk = id.dl_sha1sum)
                         | left join temp_iscan_sig_gen  as isig on (isig.rk = id.dl_sha1sum) 
                         |""".stripMargin).cache()

    // download_loaded is matched on download uuid, while canonical data and siggen are matched on
    // the sha1 row key. has_hbase_canonical_data is true when either canonical_data or cd_in_hdfs
    // is non-null.
    downloadsAuditDf.createOrReplaceTempView("temp_dl_audit")

    // If this count is higher than the missing count, some downloads matched several rows in a
    // joined table.
    val cntDl = downloadsAuditDf.count()
    logger.info(s"Missing Downloads count after joining with audit tables : ${cntDl}")

    // write results to Postgres table
    val connectionProperties = new Properties()
    connectionProperties.put("user", Config.PostgresDbUser)
    connectionProperties.put("password", KbSpider.KbSpiderPassword.get)
    // Naming the driver class lets the JDBC writer load the PostgreSQL driver on the executors.
    connectionProperties.put("driver", "org.postgresql.Driver")

    logger.info(s"writing results to Postgres: ${PostgresOutputTable}")
    // With no save mode set, write.jdbc uses Spark's default ErrorIfExists mode, so the job fails
    // if the table already exists.
    downloadsAuditDf.write.jdbc(DbUrl,
      PostgresOutputTable,
      connectionProperties)

    spark.stop()
  }
}
