/*
 * Counts two HBase-backed tables with Spark SQL: sha1-contents rows that have an example file URI,
 * and file rows that have a file URI. main builds a session pointed at the configured ZooKeeper
 * quorum. It maps each table into a temp view through an HbaseCommon catalog for the target
 * unpacker version. It then filters each view to non-null URIs, caches the result serialized in
 * memory, and prints one count per table before stopping the session.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import org.apache.spark.sql.SparkSession

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon
import com.garnorio.kb.hadoop.dld.spark.Utils
import org.apache.log4j.LogManager
import org.apache.log4j.Level

object GetSha1ContentsAndFileCounts {

  val Sha1ContentsTable = "test_alt_sha1_contents"
  val FilesTable = "test_alt_files"
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4

  def main(args: Array[String]) {
    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)

    val spark = SparkSession
      .builder()
      .appName("GetSha1ContentsAndFileCounts")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext

    spark.udf.register("logRow", (fileUri: String, dlSha1sum: String, fileUriSha1: String) => Utils.logRow(fileUri, dlSha1sum, fileUriSha1))
    spark.udf.register("logRowTest", (sha1: String) => Utils.logRowTest(sha1))

    val dfSha1Contents = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogSha1ContentsWithCompSize(Sha1ContentsTable, TargetUnpackerVersion))
    dfSha1Contents.createOrReplaceTempView("tmp_hbase_sha1_contents")

    val dfFiles = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogFiles(FilesTable, TargetUnpackerVersion))
    dfFiles.createOrReplaceTempView("tmp_hbase_files")

    // Only the sha1 column is kept and rows with a null example_file_uri are dropped; persisting
    // lets the following count read cached, serialized rows.
    val dfFilteredSha1Contents = sqlContext.sql("""|select s.sha1
                               |from tmp_hbase_sha1_contents as s
                               |where s.example_file_uri is not null
                               |""".stripMargin).persist(org.apache.spark.storage.StorageLevel.MEMORY_ONLY_SER)
    dfFilteredSha1Contents.createOrReplaceTempView("tmp_filt_sha1_contents")
    // show prints the single-row count to stdout; holder1 is Unit because show returns nothing.
    val holder1 = sqlContext.sql("""|select count(*) as num_sha1s
                               |from tmp_filt_sha1_contents as s
                               |""".stripMargin).show
      
    // Keeps only rowkey for rows whose file_uri is set, cached the same way as the sha1 filter.
    val dfFilteredFiles = sqlContext.sql("""|select f.rowkey
                               |from tmp_hbase_files as f
                               |where f.file_uri is not null
                               |""".stripMargin).persist(org.apache.spark.storage.StorageLevel.MEMORY_ONLY_SER)
    dfFilteredFiles.createOrReplaceTempView("tmp_filt_files")
    val holder2 = sqlContext.sql("""|select count(*) as num_files
                               |from tmp_filt_files as f
                               |""".stripMargin).show
    // Stopping the session also stops its SparkContext, so nothing may use sc or the temp views
    // afterwards.
    spark.stop()
  }
}
