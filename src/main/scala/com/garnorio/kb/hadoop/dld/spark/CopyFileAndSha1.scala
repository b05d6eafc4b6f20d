/*
 * Copies one row of the HBase sha1_contents table into a test table through Spark SQL and the SHC
 * HBase connector. Each table is described by a JSON catalog string that maps DataFrame fields to
 * HBase column families and qualifiers. main reads the source through withCatalogShc, registers it
 * as a temp view and selects one fixed rowkey while converting types. It then sets the new rowkey
 * from sha1 and saves with the destination catalog. The UDFs must be registered before the query
 * runs, since the SQL calls them by name.
 */
package com.garnorio.kb.hadoop.dld.spark

import HbaseCommon.hBaseConvertFromBytesInt
import HbaseCommon.hBaseConvertFromBytesLong
import HbaseCommon.uncompressContents
import HbaseCommon.withCatalogShc

import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.expr

/**
 * Table names are vals while catalogs are defs, so each call interpolates the current name into a
 * fresh JSON string.
 */
object CopyFileAndSha1 {
  /**
   * The temp view and SQL in main use the literal sha1_contents, not this val, so renaming the
   * source table here leaves the query text unchanged.
   */
  val SrcReadTableNameSha1Contents  = "sha1_contents"
  val DestWriteTableNameSha1Contents = "test_sha1_contents_mit_lic_test"
  val SrcReadTableNameFiles = "files"
  val DestWriteTableNameFiles = "test_files_mit_lic_test"

  /**
   * Destination schema for the copied sha1 row: the field rk becomes the HBase row key,
   * example_file_uri is stored under qualifier file_uri in family 3, and size is typed int to
   * match the converted value the query produces.
   */
  def catalogDestWriteSha1Contents = s"""|{
        |"table": {"namespace": "default", "name": "${DestWriteTableNameSha1Contents}"},
        |"rowkey": "rk",
        |"columns":
        |{
            |"rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
            |
            |"example_file_uri":   {"cf": "3", "col": "file_uri", "type": "string"},
            |"is_binary":          {"cf": "3", "col": "is_binary", "type": "boolean"},
            |
            |"basename":           {"cf": "i", "col": "basename", "type": "string"},
            |"contents":           {"cf": "i", "col": "contents", "type": "binary"},
            |"extn":               {"cf": "i", "col": "extn", "type": "string"},
            |"is_compressed":      {"cf": "i", "col": "is_compressed", "type": "boolean"},
            |"md5":                {"cf": "i", "col": "md5", "type": "string"},
            |"sha1":               {"cf": "i", "col": "sha1", "type": "string"},
            |"size":               {"cf": "i", "col": "size", "type": "int"}
        |}
      |}""".stripMargin

  /**
   * Mirrors the destination layout except that the key field is named rowkey (qualifier key),
   * example_file_uri keeps its own qualifier, and size is read as string, which is why the query
   * routes it through hBaseConvertFromBytesInt.
   */
  def catalogSrcReadSha1Contents = s"""|{
        |"table": {"namespace": "default", "name": "${SrcReadTableNameSha1Contents}"},
        |"rowkey": "key",
        |"columns":
        |{
            |"rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
            |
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

  /**
   * Schema of the files table; last_mod_time_ms is declared string here, while size is read
   * directly as int.
   */
  def catalogSrcReadFiles = s"""|{
        |"table": {"namespace": "default", "name": "${SrcReadTableNameFiles}"},
        |"rowkey": "key",
        |"columns":
        |{
            |"rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
            |
            |"file_uri":           {"cf": "3", "col": "file_uri", "type": "string"},
            |
            |"is_binary":          {"cf": "3", "col": "is_binary", "type": "boolean"},
            |"is_directory":       {"cf": "3", "col": "is_directory", "type": "boolean"},
            |"is_other":           {"cf": "3", "col": "is_other", "type": "boolean"},
            |"is_symlink":         {"cf": "3", "col": "is_symlink", "type": "boolean"},
            |
            |"last_mod_time_ms":   {"cf": "3", "col": "last_mod_time_ms", "type": "string"},
            |
            |"basename":           {"cf": "i", "col": "basename", "type": "string"},
            |"download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
            |"extn":               {"cf": "i", "col": "extn", "type": "string"},
            |"md5":                {"cf": "i", "col": "md5", "type": "string"},
            |"sha1":               {"cf": "i", "col": "sha1", "type": "string"},
            |"size":               {"cf": "i", "col": "size", "type": "int"}
        |}
      |}""".stripMargin

  /**
   * Schema of the files test table; it names the key field rk but keeps the source's column
   * families, qualifiers and types.
   */
  def catalogDestWriteFiles = s"""|{
        |"table": {"namespace": "default", "name": "${DestWriteTableNameFiles}"},
        |"rowkey": "key",
        |"columns":
        |{
            |"rk":                 {"cf": "rowkey", "col": "key", "type": "string"},
            |
            |"file_uri":           {"cf": "3", "col": "file_uri", "type": "string"},
            |"is_binary":          {"cf": "3", "col": "is_binary", "type": "boolean"},
            |"is_directory":       {"cf": "3", "col": "is_directory", "type": "boolean"},
            |"is_other":           {"cf": "3", "col": "is_other", "type": "boolean"},
            |"is_symlink":         {"cf": "3", "col": "is_symlink", "type": "boolean"},
            |
            |"last_mod_time_ms":   {"cf": "3", "col": "last_mod_time_ms", "type": "string"},
            |
            |"basename":           {"cf": "i", "col": "basename", "type": "string"},
            |"download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
            |"extn":               {"cf": "i", "col": "extn", "type": "string"},
            |"md5":                {"cf": "i", "col": "md5", "type": "string"},
            |"sha1":               {"cf": "i", "col": "sha1", "type": "string"},
            |"size":               {"cf": "i", "col": "size", "type": "int"}
        |}
      |}""".stripMargin

  /**
   * The steps depend on running in this order: session, UDF registration, source read, temp view,
   * query, write, stop.
   */
  def main(args: Array[String]) {
    // The ZooKeeper quorum from Config is set on the session so the HBase connector can locate the
    // cluster.
    val spark = SparkSession.builder()
      .appName("CopyFileAndSha1")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    val sc = spark.sparkContext

    spark.udf.register("uncompressContents",
      (isCompressed: Boolean, contents: Array[Byte], channelRelease: String, downloadSha1: String,
       fileSha1: String, fileUri: String) =>
        uncompressContents(isCompressed, contents, channelRelease, downloadSha1, fileSha1, fileUri))
    spark.udf.register("hBaseConvertFromBytesLong", hBaseConvertFromBytesLong _)
    // Registered under the exact name the SQL text uses; if this ran after the query, the function
    // name in the select would not resolve.
    spark.udf.register("hBaseConvertFromBytesInt", hBaseConvertFromBytesInt _)

    val sqlContext = spark.sqlContext
    import sqlContext.implicits._ // Otherwise "Error: value $ is not a member of StringContext"

    // The DataFrame's columns are the field names of catalogSrcReadSha1Contents, which the SQL
    // below refers to.
    val dfSha1Contents = withCatalogShc(sqlContext, catalogSrcReadSha1Contents)

    // The view name is what the query's from clause refers to.
    dfSha1Contents.createOrReplaceTempView("sha1_contents")

    // Filtering on the row key selects at most one row. coalesce turns a missing extn into an
    // empty string instead of null. withColumn then copies sha1 into rk, the destination key
    // field, so the written row is keyed by its sha1 value rather than by the source rowkey.
    val sqlResSha1 = sqlContext.sql("""
                          |select example_file_uri, is_binary, basename, contents, coalesce(extn, '') as extn,
                          |       is_compressed, md5, sha1,
                          |       hBaseConvertFromBytesInt(size) as size
                          |from sha1_contents
                          |where rowkey = '50f533d351b597820e5872865a7c54aeed417739'
                          |""".stripMargin
    ).withColumn("rk", $"sha1")

    // Saves through the SHC data source with the destination catalog. The newTable value 5 asks
    // the connector to create the table with five regions when it does not exist yet.
    sqlResSha1.write.options(
      Map(HBaseTableCatalog.tableCatalog -> catalogDestWriteSha1Contents, HBaseTableCatalog.newTable -> "5"))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()

    // Stops the session once the sha1 row has been saved.
    spark.stop()

    // The process ends here; the files copy below is never reached
    System.exit(0)

    val dfFiles = withCatalogShc(sqlContext, catalogSrcReadFiles)

    dfFiles.createOrReplaceTempView("files")

    val sqlResFiles = sqlContext.sql("""
                      |select file_uri, is_binary, is_directory, is_other, is_symlink,
                      |       hBaseConvertFromBytesLong(last_mod_time_ms) as last_mod_time_ms,
                      |       basename, download_sha1, coalesce(extn, '') as extn,
                      |       md5, sha1, size
                      |from files
                      |where rowkey = '67c648810b6a1616b5922c6e5e7c0c5eaeff8251-1a88229ebb01027ee1a88315f6c4b19c08888a3a'
                      |""".stripMargin
    ).withColumn("rk", expr("concat_ws('-', download_sha1, sha1(file_uri))"))

    sqlResFiles.write.options(
      Map(HBaseTableCatalog.tableCatalog -> catalogDestWriteFiles, HBaseTableCatalog.newTable -> "5"))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()

    spark.stop()
  }
}
