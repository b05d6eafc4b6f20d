/*
 * Spark job that finds content sha1s stored under more than one file extension. It reads the HBase
 * files table for one unpacker version and groups rows with a non-null file_uri by sha1 into a set
 * of distinct extensions. It keeps only sets larger than one and persists that result. It then
 * prints the total count and the 50 sha1s with the most extensions.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import org.apache.log4j.LogManager
import org.apache.log4j.Level
import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon
import com.garnorio.kb.hadoop.dld.spark.Utils

object CalcVaryingSha1Extns {
  val FilesTable = "files"
  val Sha1ContentsTable = "sha1_contents"

  /**
   * Passed with the table name to catalogFiles, so only rows mapped by this version's catalog are
   * read.
   */
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4

  def main(args: Array[String]): Unit = {
    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)

    val spark = SparkSession.builder
      .appName("CalcSourceFileSize")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    val sparkContext = spark.sparkContext
    import spark.implicits._
    val sqlContext = spark.sqlContext

    // register some udf functions
    spark.udf.register("logRow", (fileUri: String, dlSha1sum: String, fileUriSha1: String) => Utils.logRow(fileUri, dlSha1sum, fileUriSha1))
    spark.udf.register("logRowTest", (sha1: String) => Utils.logRowTest(sha1))
    spark.udf.register("isFingerprinterExtension", (extn: String) => Utils.isFingerprinterExtension(extn))

    import spark.sqlContext.implicits._

    val dfFiles = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogFiles(FilesTable, TargetUnpackerVersion))
    // The SQL below refers to this view name, so renaming it means editing the queries too.
    dfFiles.createOrReplaceTempView("tmp_hbase_files")

    // sha1s whose files carry more than one extension, most extensions first
    val dfFilesSha1ContentsExtnInfo = sqlContext.sql(
      s"""|select sha1, extn_set, size(extn_set) as num_extns
          |from
          |(
          |    select f.sha1, collect_set(f.extn) as extn_set 
          |    from tmp_hbase_files as f
          |    where f.file_uri is not null
          |    group by f.sha1
          |) as x
          |where size(extn_set) > 1
          |order by num_extns desc
          |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)
    // The persist takes effect on the count below and is reused by the top-50 query, avoiding a
    // second HBase scan.
    dfFilesSha1ContentsExtnInfo.createOrReplaceTempView("tmp_extn_info")

    val dfExtnInfoCount = sqlContext.sql(
      s"""|select count(*)
          |from tmp_extn_info
          |""".stripMargin)
    dfExtnInfoCount.show(false)

    val dfExtnInfoLimit = sqlContext.sql(
      s"""|select *
          |from tmp_extn_info
          |order by num_extns desc
          |limit 50
          |""".stripMargin)
    dfExtnInfoLimit.show(false)

    spark.stop
  }
}
