/*
 * A Spark job that reads two HBase tables through the Spark HBase connector, prints counts, rows,
 * a join and decoded file contents for two fixed sha1 values, then writes those rows with derived
 * columns to a third HBase table. Each catalog is a JSON mapping from DataFrame columns to HBase
 * column families and qualifiers, and it takes its table name from the vals in the object. main
 * registers the conversion and decompression UDFs before any SQL runs, because the queries call
 * them by name. The class is empty, and all the logic lives in the companion object.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.hbase._
import org.apache.spark.sql.functions._

/** Manual checks of reading and writing HBase tables through the Spark HBase connector.
  */ 
class HubDldSparkHbaseTests {
  
}
  
object HubDldSparkHbaseTests {

  /**
   * Maps the HBase row key to the column "rowkey" and splits the other columns between families
   * "3" and "i". It is a def rather than a val, so the table-name val it interpolates is read when
   * main calls it, after the object has finished initialising. The size and last_mod_time_ms
   * columns are typed as string here, so their stored bytes come back as strings.
   */
  def catalogFiles =
    s"""|{
        |"table": {"namespace": "default", "name": "$FilesTableName"},
        |"rowkey": "key",
        |"columns":
        |{
            |"rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
            |"file_uri":           {"cf": "3", "col": "file_uri", "type": "string"},
            |"is_binary":          {"cf": "3", "col": "is_binary", "type": "boolean"},
            |"is_directory":       {"cf": "3", "col": "is_directory", "type": "boolean"},
            |"is_other":           {"cf": "3", "col": "is_other", "type": "boolean"},
            |"is_symlink":         {"cf": "3", "col": "is_symlink", "type": "boolean"},
            |"last_mod_time_ms":   {"cf": "3", "col": "last_mod_time_ms", "type": "string"},
            |
            |"basename":           {"cf": "i", "col": "basename", "type": "string"},
            |"download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
            |"extn":               {"cf": "i", "col": "extn", "type": "string"},
            |"md5":                {"cf": "i", "col": "md5", "type": "string"},
            |"sha1":               {"cf": "i", "col": "sha1", "type": "string"},
            |"size":               {"cf": "i", "col": "size", "type": "string"}
        |}
      |}""".stripMargin

  /**
   * The contents column is typed binary, so its raw bytes reach uncompressContents unchanged. The
   * size column is read as a string, and the queries below pass it to hBaseConvertFromBytesInt.
   */
  def catalogSha1Contents =
    s"""|{
        |"table": {"namespace": "default", "name": "$Sha1ContentsTableName"},
        |"rowkey": "key",
        |"columns":
        |{
            |"rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
            |"example_file_uri":   {"cf": "3", "col": "example_file_uri", "type": "string"},
            |"is_binary":          {"cf": "3", "col": "is_binary", "type": "boolean"},
            |
            |"basename":           {"cf": "i", "col": "basename", "type": "string"},
            |"contents":           {"cf": "i", "col": "contents", "type": "binary"},
            |"extn":               {"cf": "i", "col": "extn", "type": "string"},
            |"is_compressed":      {"cf": "i", "col": "is_compressed", "type": "boolean"},
            |"md5":                {"cf": "i", "col": "md5", "type": "string"},
            |"sha1":               {"cf": "i", "col": "sha1", "type": "string"},
            |"size":               {"cf": "i", "col": "size", "type": "string"}
        |}
      |}""".stripMargin

  // Catalog of the table the test results are written back to.
  def catalogTestWrite =
    // The row key column here is "rk", not "rowkey". The DataFrame column example_file_uri is
    // stored under the HBase qualifier file_uri. Family "d" holds the columns derived in main.
    // Every column named here must be present in the DataFrame being written, and sqlRes supplies
    // each of them.
    s"""|{
        |"table": {"namespace": "default", "name": "$WriteTableName"},
        |"rowkey": "rk",
        |"columns":
        |{
            |"rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
            |
            |"example_file_uri":   {"cf": "3", "col": "file_uri", "type": "string"},
            |"is_binary":          {"cf": "3", "col": "is_binary", "type": "boolean"},
            |
            |"basename":           {"cf": "i", "col": "basename", "type": "string"},
            |"extn":               {"cf": "i", "col": "extn", "type": "string"},
            |"is_compressed":      {"cf": "i", "col": "is_compressed", "type": "boolean"},
            |"md5":                {"cf": "i", "col": "md5", "type": "string"},
            |"sha1":               {"cf": "i", "col": "sha1", "type": "string"},
            |"size":               {"cf": "i", "col": "size", "type": "int"},
            |
            |"test_number":           {"cf": "d", "col": "test_number", "type": "int"},
            |"full_name":             {"cf": "d", "col": "full_name", "type": "string"},
            |"uncompressed_contents": {"cf": "d", "col": "uncompressed_contents", "type": "string"}
        |}
      |}""".stripMargin

  /**
   * These vals are declared after the catalog defs, which works only because the catalogs are
   * defs. Catalog vals placed above this line would interpolate null, since object fields
   * initialise in order.
   */
  val Sha1ContentsTableName = "test_sha1_contents_test"
  val FilesTableName = "test_file_test"
  val WriteTableName = "test_write_test"
 
  def main(args: Array[String]): Unit = {
    // getOrCreate returns an existing session if there is one. The ZooKeeper quorum setting tells
    // the connector where to find HBase.
    val spark = SparkSession.builder()
      .appName("HubDldMitAnalysis")
      .config("hbase.zookeeper.quorum", "hbase-zk.example")
      .getOrCreate()

    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext
    
    import sqlContext.implicits._
    
    // Register udfs defined for Hbase string encoding
    HbaseCommon.registerHbaseConversionUdfs(spark)
    
    // The registration result is kept only in an unused val. The queries pass '' as both
    // channelRelease and downloadSha1, and supply sha1 and example_file_uri for the last two
    // arguments.
    val _dummy = spark.udf.register("uncompressContents", (isCompressed:Boolean, contents:Array[Byte], channelRelease:String,
                                                           downloadSha1:String, fileSha1:String, fileUri:String) =>
      HbaseCommon.uncompressContents(isCompressed, contents, channelRelease, downloadSha1, fileSha1, fileUri))

    // load only builds a lazy relation from the catalog. HBase is scanned when an action such as
    // show or save runs.
    def withCatalog(cat: String): org.apache.spark.sql.DataFrame = {
      sqlContext
        .read
        .options(Map(HBaseTableCatalog.tableCatalog->cat))
        .format("org.apache.spark.sql.execution.datasources.hbase")
        .load()
    }

    val dfFiles = withCatalog(catalogFiles)
    
    // The view names "files" and "sha1_contents" are the ones the SQL strings refer to.
    dfFiles.createOrReplaceTempView("files")
    
    // count(file_uri) counts only rows whose file_uri is not null.
    sqlContext.sql("""
                          |select count(file_uri)
                          |from files
                          |""".stripMargin
    ).show()

    // show() with no arguments prints at most 20 rows and truncates long cell values.
    sqlContext.sql("""
                          |select *
                          |from files
                          |""".stripMargin
    ).show()
      
    val dfSha1Contents = withCatalog(catalogSha1Contents)
    
    dfSha1Contents.createOrReplaceTempView("sha1_contents")
    
    sqlContext.sql("""
                          |select count(example_file_uri)
                          |from sha1_contents
                          |""".stripMargin
    ).show()

    sqlContext.sql("""
                          |select *
                          |from sha1_contents
                          |""".stripMargin
    ).show()
    
    // select * over the join returns both tables' columns, so names such as sha1, basename and md5
    // appear twice in the output.
    sqlContext.sql("""
                          |select *
                          |from sha1_contents as s
                          |join files as f on (s.sha1 = f.sha1)
                          |where s.sha1 = '4edbc659b1fb10fabed40c057a8be8ab1632cea9'
                          |""".stripMargin
    ).show()

    // show(false) turns off truncation, so the whole decompressed contents are printed. The cast
    // turns the UDF result into a string.
    sqlContext.sql("""
                      |select sha1, basename, extn, is_compressed, hBaseConvertFromBytesInt(size),
                      |       cast(uncompressContents(is_compressed, contents, '', '', sha1, example_file_uri) as string) as contents
                      |from sha1_contents
                      |where sha1 = 'e03b0ed783efce4e163e9a514be6409adfdc46fc'
                      |""".stripMargin
    ).show(false)
      
      
    sqlContext.sql("""
                          |select sha1, basename, extn, is_compressed, hBaseConvertFromBytesInt(size),
                          |       cast(uncompressContents(is_compressed, contents, '', '', sha1, example_file_uri) as string) as contents
                          |from sha1_contents
                          |where sha1 = '4edbc659b1fb10fabed40c057a8be8ab1632cea9'
                          |""".stripMargin
    ).show(false)

      
    // Picks the rows for the two sha1 values and adds the columns the write catalog needs:
    // test_number is the literal 1 and rk copies sha1 as the row key. full_name joins basename and
    // extn with a dot, so "readme" and "txt" give "readme.txt". concat_ws skips nulls, so a null
    // extn gives just "readme". newTable "5" lets the connector create the target table with 5
    // regions if it does not exist.
    val sqlRes = sqlContext.sql("""
                          |select sha1, example_file_uri, is_binary,
                          |       basename, extn, is_compressed, md5, hBaseConvertFromBytesInt(size) as size,
                          |       cast(uncompressContents(is_compressed, contents, '', '', sha1, example_file_uri) as string) as uncompressed_contents
                          |from sha1_contents
                          |where sha1 = 'e03b0ed783efce4e163e9a514be6409adfdc46fc'
                          |   or sha1 = '4edbc659b1fb10fabed40c057a8be8ab1632cea9'
                          |""".stripMargin
    ).withColumn("test_number", lit(1))
    .withColumn("full_name", concat_ws(".", $"basename", $"extn"))
    .withColumn("rk", $"sha1")
    
    // Now write them back out to another Hbase table as a test.
    sqlRes.write.options(
      Map(HBaseTableCatalog.tableCatalog -> catalogTestWrite, HBaseTableCatalog.newTable -> "5"))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()
      
    // The session is stopped only after save has finished writing.
    spark.stop()
    
  }
}
