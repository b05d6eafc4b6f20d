package com.garnorio.kb.hadoop.dld.spark.analysis

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col

import com.garnorio.kb.hadoop.dld.spark.HbaseCommon

object GetAltLicenseResultsRow {

  val AltTable = "mit_bsd_isc_license_results_all_cust_proj_redhat_centos_uv4_2_by_cr_lic"
  val secondColFam = "m"

  def main(args: Array[String]) {

    val Log = LogManager.getRootLogger
    Log.setLevel(Level.INFO)

    // The row key must be the first argument. Without it, args(0) throws before any Spark session
    // is created.
    val Key = args(0)

    val Spark = SparkSession
      .builder()
      .appName("GetAltLicenseResultsRow")
      .config("hbase.zookeeper.quorum", "zk-host.example")
      .getOrCreate()
    val sc = Spark.sparkContext
    import Spark.implicits._
    val SqlContext = Spark.sqlContext
    import SqlContext.implicits._

    // Registered before the catalog DataFrame is built, so that any conversion functions it relies
    // on are available.
    HbaseCommon.registerHbaseConversionUdfs(Spark)

    // get the HBase DataFrame for the alt license results table
    val AltResultsDf = HbaseCommon.withCatalog(SqlContext, HbaseCommon.catalogAtlLicResults(AltTable, secondColFam))
    AltResultsDf.createOrReplaceTempView("tmp_alt_results")

    // the row key is compared as a value, not spliced into the query text
    SqlContext.table("tmp_alt_results").where(col("rk") === Key).show(false)

    Spark.stop
  }
}
