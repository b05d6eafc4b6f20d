/*
 * Reads the content-hash table that HbaseCommon maps for one unpacker version, keeps rows that
 * have an example file URI, and splits them by whether isFingerprinterExtension accepts their
 * extension. It then prints the total size of each group. Each step registers a temp view that the
 * next SQL query reads, so the queries must run in this order. A row's size is its compressed size
 * when that is positive, else its raw size.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon.catalogSha1ContentsWithCompSize
import com.garnorio.kb.hadoop.dld.spark.Utils.isFingerprinterExtension
import com.garnorio.kb.hadoop.dld.spark.Utils.logRow
import com.garnorio.kb.hadoop.dld.spark.Utils.logRowTest

object CalcFPSourceFileSize {
  val Sha1ContentsTable = "sha1_contents"
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4

  def main(args: Array[String]): Unit = {
    val log = LogManager.getRootLogger

    log.setLevel(Level.INFO)

    val spark = SparkSession.builder
      .appName("CalcSourceFileSize")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    val sc = spark.sparkContext

    val sqlContext = spark.sqlContext

    // Registers the helpers so SQL can call them by name; of the three, only
    // isFingerprinterExtension is used by the queries below.
    spark.udf.register("logRow", (fileUri: String, dlSha1sum: String, fileUriSha1: String) => logRow(fileUri, dlSha1sum, fileUriSha1))
    spark.udf.register("logRowTest", (sha1: String) => logRowTest(sha1))
    spark.udf.register("isFingerprinterExtension", (extn: String) => isFingerprinterExtension(extn))

    val dfSha1Contents = HbaseCommon.withCatalog(sqlContext, catalogSha1ContentsWithCompSize(Sha1ContentsTable, TargetUnpackerVersion))
    dfSha1Contents.createOrReplaceTempView("tmp_hbase_sha1_contents")

    // coalesce turns a missing compressed size into 0 so the later case falls back to the raw
    // size. For example, size 500 with a null compressed size gives 0, and the case then picks
    // 500.
    val dfFilteredSha1Contents = sqlContext.sql(
      """|select s.sha1, s.extn,
         |       s.size, s.is_compressed,
         |       coalesce(s.size_compressed, 0) as size_compressed
         |from tmp_hbase_sha1_contents as s
         |where s.example_file_uri is not null
         |""".stripMargin)
    .persist(StorageLevel.MEMORY_ONLY_SER)

    dfFilteredSha1Contents.createOrReplaceTempView("tmp_filt_sha1_contents")

    val dfFilteredSha1ContentsExt = sqlContext.sql(
      """|select s.sha1, s.extn,
         |       s.size, size_compressed,
         |       isFingerprinterExtension(s.extn) as fp_extn
         |from tmp_filt_sha1_contents as s
         |""".stripMargin)

    dfFilteredSha1ContentsExt.createOrReplaceTempView("tmp_filt_sha1_contents_ext")

    // Files sent to the fingerprinter
    val dfFilteredSha1ContentsExt2 = sqlContext.sql(
      """|select s.sha1, s.extn,
         |       case when size_compressed > 0 then size_compressed
         |            else size
         |       end as size,
         |       fp_extn
         |from tmp_filt_sha1_contents_ext as s
         |where fp_extn = true
         |""".stripMargin)
    .persist(StorageLevel.MEMORY_ONLY_SER)
    dfFilteredSha1ContentsExt2.createOrReplaceTempView("tmp_filt_sha1_contents_ext2")

    // Sums the chosen sizes of the fingerprinter rows into one row. With no matching rows, SQL sum
    // yields null rather than 0.
    val dfFilteredSha1ContentsAggSize = sqlContext.sql(
      """|select sum(s.size) as total_size_fp
         |from tmp_filt_sha1_contents_ext2 as s
         |""".stripMargin)
         .persist(StorageLevel.MEMORY_ONLY_SER)
    
    dfFilteredSha1ContentsAggSize.createOrReplaceTempView("tmp_filt_sha1_contents_agg_comp_size")

    dfFilteredSha1ContentsAggSize.show(false)

    // show has already computed the fingerprinter total, so both cached frames can be released;
    // the ext2 view stays registered but would be recomputed if queried again.
    dfFilteredSha1ContentsExt2.unpersist()
    dfFilteredSha1ContentsAggSize.unpersist()

    // Applies the same size rule to rows whose extension the UDF rejects.
    val dfFilteredSha1ContentsNonFp = sqlContext.sql(
      """|select s.sha1, s.extn,
         |       case when size_compressed > 0 then size_compressed
         |            else size
         |       end as size,
         |       fp_extn
         |from tmp_filt_sha1_contents_ext as s
         |where fp_extn = false
         |""".stripMargin)
      .persist(StorageLevel.MEMORY_ONLY_SER)

    dfFilteredSha1ContentsNonFp.createOrReplaceTempView("tmp_filt_sha1_contents_non_fp")

    // Prints up to the default 20 non-fingerprinter rows with columns untruncated.
    dfFilteredSha1ContentsNonFp.show(false)

    val dfFilteredSha1ContentsNonFpAggSize = sqlContext.sql(
      """|select sum(s.size) as total_size_non_fp
         |from tmp_filt_sha1_contents_non_fp as s
         |""".stripMargin)
      .persist(StorageLevel.MEMORY_ONLY_SER)

    dfFilteredSha1ContentsNonFpAggSize.createOrReplaceTempView("tmp_sha1_contents_non_fp_agg_comp_size")
    
    dfFilteredSha1ContentsNonFpAggSize.show(false)

    // Stopping the session ends the job and releases the frames still cached.
    spark.stop()
  }
}
