/*
 * Reads one row of an HBase table through a Spark SQL catalog, decompresses its stored contents
 * with a registered UDF and prints the result. The UDFs must be registered and the temp view
 * created before the SQL query runs, and spark.stop() comes last. catalogTestWrite separately
 * builds a catalog JSON for another table.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.sql.SparkSession

class UncompressContentsTest

object UncompressContentsTest {

  /**
   * Selects the unpacker version that picks the read catalog and names a column family in
   * catalogTestWrite.
   */
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4

  def main(args: Array[String]) {
    // The HBase connector reads this ZooKeeper quorum setting to reach the cluster.
    val spark = SparkSession.builder.appName("UncompressedContentsTest")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()
    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext

    HbaseCommon.registerHbaseConversionUdfs(spark)
    // The query passes empty strings for channelRelease and downloadSha1, so only the sha1 and
    // file URI identify the file.
    spark.udf.register("uncompressContents", (isCompressed: Boolean, contents: Array[Byte], channelRelease: String, downloadSha1: String, fileSha1: String, fileUri: String) =>
      HbaseCommon.uncompressContents(isCompressed, contents, channelRelease, downloadSha1, fileSha1, fileUri))

    val dfSha1Contents = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogSha1Contents(HbaseCommon.Sha1ContentsTableName, TargetUnpackerVersion))
    dfSha1Contents.createOrReplaceTempView("sha1_contents")

    // Filters to a single rowkey, and the cast to string lets the contents print as text.
    val dfUncompressedJoinAids = sqlContext.sql("""|
                            |select sha1, example_file_uri,
                            |       cast(uncompressContents(is_compressed, contents, '', '', sha1, example_file_uri) as string) as uncompressed_contents
                            |from sha1_contents
                            |where rowkey = '00000034c316d76b21632738155015795827bd2a'
                         """.stripMargin)

    dfUncompressedJoinAids.show(false)

    spark.stop()
  }

  val WriteTableName = "test_uncompress_contents_test2"
  /**
   * The rk column maps to the rowkey, file_uri and is_binary sit in the version-named family, and
   * the rest sit in family i.
   */
  def catalogTestWrite = s"""|{
        |"table": {"namespace": "default", "name": "$WriteTableName"},
        |"rowkey": "rk",
        |"columns":
        |{
        |    "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
        |
        |    "example_file_uri":   {"cf": "$TargetUnpackerVersion", "col": "file_uri", "type": "string"},
        |    "is_binary":          {"cf": "$TargetUnpackerVersion", "col": "is_binary", "type": "boolean"},
        |
        |    "basename":           {"cf": "i", "col": "basename", "type": "string"},
        |    "contents":           {"cf": "i", "col": "contents", "type": "binary"},
        |    "extn":               {"cf": "i", "col": "extn", "type": "string"},
        |    "is_compressed":      {"cf": "i", "col": "is_compressed", "type": "boolean"},
        |    "md5":                {"cf": "i", "col": "md5", "type": "string"},
        |    "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
        |    "size":               {"cf": "i", "col": "size", "type": "string"}
        |}
      |}""".stripMargin

}
