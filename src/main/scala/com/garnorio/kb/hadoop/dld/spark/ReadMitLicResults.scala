/*
 * Loads an HBase table of license results into a Spark DataFrame through an HBase catalog, exposes
 * it to SQL as a temporary view, and prints selected columns. The session gets the ZooKeeper
 * quorum setting, the conversion and decompression UDFs are registered, then the view is created
 * and queried, and the session is stopped last.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.debug._

class ReadMitLicResults
object ReadMitLicResults {
  /**
   * Table name and column family are passed together to catalogMitLicResults to describe the
   * table's layout.
   */
  val SrcReadTableName = "test_mit_license_results_2"
  val secondColFam = "i"

  def main(args: Array[String]) {
    val spark = SparkSession.builder()
      .appName("ReadMitLicResults")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    import spark.implicits._

    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext

    HbaseCommon.registerHbaseConversionUdfs(spark)

    // Registered on the session before querying, so SQL over the view can call it by this name.
    spark.udf.register("uncompressContents", (isCompressed: Boolean, contents: Array[Byte], channelRelease: String,
        downloadSha1: String, fileSha1: String, fileUri: String) =>
      HbaseCommon.uncompressContents(isCompressed, contents, channelRelease, downloadSha1, fileSha1, fileUri))

    val dfMitLicRes = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogMitLicResults(SrcReadTableName, secondColFam))
    // The view name must match the table named in the query's from clause.
    dfMitLicRes.createOrReplaceTempView("mit_lic_results")

    // Null extensions print as an empty string instead of null. show(false) prints only the first
    // 20 rows, without truncating long values such as file_uri.
    val sqlResSha1 = sqlContext.sql(
      """|
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_forge_type_id,
                              |        cr_license_set_id,
                              |        drel_uuid, dl_id,
                              |        basename, coalesce(extn, '') as extn, sha1,
                              |        download_sha1,
                              |        file_uri, file_uri_sha1, file_size,
                              |        license_file_rank,
                              |        archive_ctx, path
                              |from mit_lic_results
                              |-- where rowkey = '50f533d351b597820e5872865a7c54aeed417739'
                              |""".stripMargin).show(false)

    // Runs only after show has returned and printed its rows.
    spark.stop()
  }
}
