/*
 * Shared helpers for Spark jobs that read HBase tables through the SHC data source. They
 * gzip-compress and inflate stored file contents, decode HBase byte-encoded numbers, build JSON
 * table catalogs, and supply Spark SQL fragments that pick out and rank license-like files. A
 * catalog builder returns a JSON string, and withCatalog or withCatalogShc hands it to the data
 * source to get a DataFrame; unpacker version strings such as UnpackerVersion4 become a column
 * family name inside those catalogs. The byte decoders become usable in SQL only after
 * registerHbaseConversionUdfs has run on the SparkSession, and the SQL fragments expect the files
 * table to be aliased f.
 */
package com.garnorio.kb.hadoop.dld.spark

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.apache.hadoop.hbase.util.Bytes
import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog

/**
 * Has no members; every helper is on the companion object, so callers write HbaseCommon.member
 * without creating an instance.
 */
class HbaseCommon

/**
 * Members are initialised once per JVM on first access, which is also when the root log level
 * below is set; on Spark this happens separately in the driver and in each executor that touches
 * the object.
 */
object HbaseCommon {
  /**
   * Table-name constants for callers to pass as tableName; of these, only MitLicTableName is
   * referenced inside this object, by catalogMitLicenseData.
   */
  val Sha1ContentsTableName = "sha1_contents"
  val FilesTableName = "files"
  val MitLicTableName = "test_mit_lic_data"
  val DlAuditTable = "download_audit"
  /**
   * Kept as strings because the catalog builders splice them in as a column family name: passing
   * UnpackerVersion4 to catalogFiles puts file_uri, is_binary and the other per-unpacker columns
   * in family "4".
   */
  val UnpackerVersion4 = "4"
  val UnpackerVersion3 = "3"

  /**
   * This is the root logger, so raising it to INFO affects every logger in the JVM that inherits
   * its level; the log.debug calls below print nothing unless the level is lowered elsewhere
   * later.
   */
  val log = LogManager.getRootLogger
  log.setLevel(Level.INFO)

  // TODO determine this value from meta info
  val HbaseNumRegionsDefault = "10"

  /**
   * Uncompress contents. This is inflate operation.
   */
  def uncompressContents(contents: Array[Byte]): Array[Byte] = {
    // Result holder; it is set only when the loop ends because available() dropped to 0, and
    // otherwise stays null.
    var uncompressedContents: Array[Byte] = null
    // A 32 KiB (32768-byte) buffer reused for every chunk; 100000 inflated bytes need at least
    // four reads, since three full chunks cover only 98304.
    val buffer = new Array[Byte](1024 * 32)
    var bytesRead = 0

    // Null and empty input both give null rather than an empty array, so callers must handle null.
    if (contents == null || contents.isEmpty) {
      return uncompressedContents
    }

    val bais = new ByteArrayInputStream(contents)
    // Building the GZIP stream already reads and checks the gzip header, so input that is not gzip
    // fails here, before the try block, and the IOException reaches the caller as is rather than
    // wrapped.
    val gis = new GZIPInputStream(bais)
    // Collects the inflated chunks in order; its size grows with the output, so the whole result
    // is held in memory.
    val baos = new ByteArrayOutputStream

    log.debug(s"in uncompressContents - contents len: ${contents.length}")

    try {
      // On an inflating stream, available() returns 1 until the end of the compressed data has
      // been seen and 0 after that, so this tests for the end of the stream rather than counting
      // the bytes that are ready.
      while (gis.available > 0) {
        // A read may return fewer bytes than the buffer holds, which is why only bytesRead bytes
        // are copied below.
        bytesRead = gis.read(buffer, 0, buffer.length)
        // A read of -1, meaning the end was reached inside the loop, or of 0 ends decompression
        // through a control exception that the catch turns into a normal return.
        if (bytesRead <= 0) {
          throw new DecompressionDoneException
        }
        baos.write(buffer, 0, bytesRead)
      }
      // Normal exit, reached when available() reports that the end has been seen.
      uncompressedContents = baos.toByteArray
    } catch {
      // Nothing more could be read: return what has been decompressed so far
      case e: DecompressionDoneException =>
        // The finally block closes the streams after this array is taken, and closing a
        // ByteArrayOutputStream leaves its contents intact, so the returned bytes are complete.
        return baos.toByteArray
      case e: IOException =>
        // Corrupt or truncated data met while reading is rethrown as an unchecked exception with
        // its cause kept; the six-argument overload relies on IOException arriving already
        // wrapped.
        throw new RuntimeException("uncompressContents error: " + "Could not uncompress contents", e)
    } finally {
      // Runs on every path out of the try, including the early return above, so the inflater's
      // native resources are released even on error.
      bais.close
      gis.close
      baos.close
    }

    // Reached only through the normal loop exit; the control-exception path has already returned.
    uncompressedContents
  }

  /**
   * Compress contents. This is a deflate operation.
   */
  def compressContents(contents: Array[Byte]): Array[Byte] = {
    // Compress the file contents
    val out = new ByteArrayOutputStream();
    // Declared outside the try so it can be assigned inside it; the stream writes straight into
    // out.
    var gzip: GZIPOutputStream = null;
    var compressedContents: Array[Byte] = null

    try {
      // Compressing an empty array still yields a non-empty gzip stream holding only a header and
      // trailer, which uncompressContents turns back into an empty array, whereas passing an empty
      // array to it directly gives null.
      gzip = new GZIPOutputStream(out);
      gzip.write(contents);
      // close(), not just flush, is what writes the final deflate block and the gzip trailer with
      // its CRC and length; bytes read from out before this point would form an incomplete stream.
      gzip.close();
    } catch {
      case e: IOException =>
        throw new RuntimeException("Error: " + "Could not compress contents", e)
    }
    // Read only after gzip has been closed, so the array holds the whole stream; a
    // ByteArrayOutputStream needs no closing.
    compressedContents = out.toByteArray();

    compressedContents
  }

  /**
   * Returns null for null contents. When isCompressed is true it inflates through the one-argument
   * overload; otherwise it returns a copy. The four string parameters are used only in the debug
   * log and in the error message, to identify which file failed.
   */
  def uncompressContents(isCompressed: Boolean, contents: Array[Byte],
                         channelRelease: String, downloadSha1: String, fileSha1: String, fileUri: String): Array[Byte] = {
    var uncompressedContents: Array[Byte] = null
    // Only null returns early here. An empty array with isCompressed true still reaches the
    // overload, which returns null, while with isCompressed false it gives an empty copy.
    if (contents == null) return uncompressedContents
    log.debug(s"""|
                  |in uncompressContents: isCompressed: $isCompressed, contents len: ${if (contents != null) contents.length else 0},
                  |                       channelRelease: $channelRelease, downloadSha1: $downloadSha1, fileSha1: $fileSha1, fileUri: $fileUri
                  |""".stripMargin)
    if (isCompressed) {
      try {
        uncompressedContents = uncompressContents(contents)
      } catch {
        // Only ClassCastException is wrapped together with the file identifiers; IOException
        // arrives already wrapped by the overload, and any other exception passes through
        // unchanged.
        case e: ClassCastException =>
          throw new RuntimeException(s"""|
                                         |uncompressContents error: Could not uncompress contents.
                                         |     isCompressed: $isCompressed
                                         |     contents len: ${contents.length}
                                         |     channelRelease: $channelRelease
                                         |     downloadSha1: $downloadSha1
                                         |     fileSha1: $fileSha1
                                         |     fileUri: $fileUri
                                         |""".stripMargin, e)
      }
    } else {
      // The clone gives the caller its own array, so changing the result cannot alter the input,
      // and both branches hand back an array that is not the caller's.
      uncompressedContents = contents.clone()
    }
    uncompressedContents
  }

  /**
   * Bytes.toInt reads four bytes as a big-endian signed int, so {0,0,1,0} gives 256. Any failure,
   * such as an array too short, comes back as a RuntimeException with the original error as its
   * cause.
   */
  def hBaseConvertFromBytesInt(item: Array[Byte]): Int = {
    try {
      val intVal = Bytes.toInt(item)
      intVal
    } catch {
      case t: Throwable =>
        throw new RuntimeException("HBaseConvertFromBytesLong error: ", t)
    }
  }
  /**
   * Reads eight bytes big-endian, so {0,0,0,0,0,0,1,0} gives 256; any Throwable from the decode is
   * rethrown wrapped with its cause.
   */
  def hBaseConvertFromBytesLong(item: Array[Byte]): Long = {
    try {
      val longVal = Bytes.toLong(item)
      longVal
    } catch {
      case t: Throwable =>
        throw new RuntimeException("HBaseConvertFromBytesLong error: ", t)
    }
  }
  /**
   * Reads eight bytes as the IEEE 754 bit pattern of a double, so 0x3FF0000000000000 decodes to
   * 1.0; failures are wrapped like the other decoders.
   */
  def hBaseConvertFromBytesDouble(item: Array[Byte]): Double = {
    try {
      val dblVal = Bytes.toDouble(item)
      dblVal
    } catch {
      case t: Throwable =>
        throw new RuntimeException("HBaseConvertFromBytesDouble error: ", t)
    }
  }
  /**
   * Expects a one-byte array: any non-zero byte is true and zero is false, and an array of another
   * length fails and is wrapped.
   */
  def hBaseConvertFromBytesBool(item: Array[Byte]): Boolean = {
    try {
      val boolVal = Bytes.toBoolean(item)
      boolVal
    } catch {
      case t: Throwable =>
        throw new RuntimeException("HBaseConvertFromBytesBool error: ", t)
    }
  }

  /**
   * load() turns the JSON catalog into a DataFrame whose columns are the catalog's column keys
   * (rowkey, file_uri and so on); rows are fetched from HBase when an action runs on it.
   */
  def withCatalog(sqlContext: SQLContext, cat: String): DataFrame = {
    sqlContext
      .read
      .options(Map(HBaseTableCatalog.tableCatalog -> cat))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .load()
  }

  /**
   * SHC catalog for a files table. The entry with cf "rowkey" maps the HBase row key to the column
   * that the top-level "rowkey" value names (key). Per-unpacker attributes sit in the family named
   * by unpackerVersion, and the other attributes sit in family i. Arguments are spliced in without
   * escaping, so a quote or backslash in them breaks the JSON. last_mod_time_ms is declared
   * string, so it must be cast before any numeric use.
   */
  def catalogFiles(tableName: String, unpackerVersion: String) = s"""|{
          |    "table": {"namespace": "default", "name": "$tableName"},
          |    "rowkey": "key",
          |    "columns":
          |    {
          |        "rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
          |        "file_uri":           {"cf": "$unpackerVersion", "col": "file_uri", "type": "string"},
          |        "is_binary":          {"cf": "$unpackerVersion", "col": "is_binary", "type": "boolean"},
          |        "is_directory":       {"cf": "$unpackerVersion", "col": "is_directory", "type": "boolean"},
          |        "is_other":           {"cf": "$unpackerVersion", "col": "is_other", "type": "boolean"},
          |        "is_symlink":         {"cf": "$unpackerVersion", "col": "is_symlink", "type": "boolean"},
          |        "last_mod_time_ms":   {"cf": "$unpackerVersion", "col": "last_mod_time_ms", "type": "string"},
          |
          |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
          |        "download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
          |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
          |        "md5":                {"cf": "i", "col": "md5", "type": "string"},
          |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
          |        "size":               {"cf": "i", "col": "size", "type": "int"}
          |    }
          |}""".stripMargin

  /**
   * @param tableName - name of hbase table
   * @param unpackerVersion - version of unpacker - used as column family.
   */
  def catalogSha1Contents(tableName: String, unpackerVersion: String) = s"""|{
          |    "table": {"namespace": "default", "name": "$tableName"},
          |    "rowkey": "key",
          |    "columns":
          |    {
          |        "rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
          |        "example_file_uri":   {"cf": "$unpackerVersion", "col": "example_file_uri", "type": "string"},
          |        "is_binary":          {"cf": "$unpackerVersion", "col": "is_binary", "type": "boolean"},
          |
          |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
          |        "contents":           {"cf": "i", "col": "contents", "type": "binary"},
          |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
          |        "is_compressed":      {"cf": "i", "col": "is_compressed", "type": "boolean"},
          |        "md5":                {"cf": "i", "col": "md5", "type": "string"},
          |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
          |        "size":               {"cf": "i", "col": "size", "type": "int"}
          |    }
          |}""".stripMargin

  /**
   * Same layout as catalogSha1Contents plus size_compressed (int) in the unpacker family, so
   * reading with this catalog adds that column to the schema.
   */
  def catalogSha1ContentsWithCompSize(tableName: String, unpackerVersion: String) = s"""|{
          |    "table": {"namespace": "default", "name": "$tableName"},
          |    "rowkey": "key",
          |    "columns":
          |    {
          |        "rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
          |        "example_file_uri":   {"cf": "$unpackerVersion", "col": "example_file_uri", "type": "string"},
          |        "is_binary":          {"cf": "$unpackerVersion", "col": "is_binary", "type": "boolean"},
          |        "size_compressed":    {"cf": "$unpackerVersion", "col": "size_compressed", "type": "int"},
          |
          |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
          |        "contents":           {"cf": "i", "col": "contents", "type": "binary"},
          |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
          |        "is_compressed":      {"cf": "i", "col": "is_compressed", "type": "boolean"},
          |        "md5":                {"cf": "i", "col": "md5", "type": "string"},
          |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
          |        "size":               {"cf": "i", "col": "size", "type": "int"}
          |    }
          |}""".stripMargin

  /**
   * Same as catalogSha1ContentsWithCompSize plus compression_type (string) in the unpacker family,
   * and with a selectable HBase namespace.
   */
  def catalogSha1ContentsWithCompSizeType(tableName: String, nameSpace: Option[String], unpackerVersion: String) = {
    // None falls back to "default", so ("t", None, "4") targets default:t while ("t", Some("x"),
    // "4") targets x:t.
    val nameSpaceToUse = nameSpace.getOrElse("default")
    s"""|{
        |    "table": {"namespace": "$nameSpaceToUse", "name": "$tableName"},
        |    "rowkey": "key",
        |    "columns":
        |    {
        |        "rowkey":             {"cf": "rowkey", "col": "key", "type": "string"},
        |        "example_file_uri":   {"cf": "$unpackerVersion", "col": "example_file_uri", "type": "string"},
        |        "is_binary":          {"cf": "$unpackerVersion", "col": "is_binary", "type": "boolean"},
        |        "size_compressed":    {"cf": "$unpackerVersion", "col": "size_compressed", "type": "int"},
        |        "compression_type":   {"cf": "$unpackerVersion", "col": "compression_type", "type": "string"},
        |
        |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
        |        "contents":           {"cf": "i", "col": "contents", "type": "binary"},
        |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
        |        "is_compressed":      {"cf": "i", "col": "is_compressed", "type": "boolean"},
        |        "md5":                {"cf": "i", "col": "md5", "type": "string"},
        |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
        |        "size":               {"cf": "i", "col": "size", "type": "int"}
        |    }
        |}""".stripMargin
  }

  /**
   * Download audit catalog: only download_sha1 is in family i, and every counter and time field is
   * bigint, so the stored cells must be eight-byte values for SHC to decode them.
   */
  def catalogDownloadAudit(tableName: String, unpackerVersion: String) = s"""|{
          |    "table": {"namespace": "default", "name": "$tableName"},
          |    "rowkey": "key",
          |    "columns":
          |    {
          |        "rowkey":                      {"cf": "rowkey", "col": "key", "type": "string"},
          |
          |        "download_sha1":               {"cf": "i", "col": "download_sha1", "type": "string"},
          |
          |        "host_ip":                     {"cf": "$unpackerVersion", "col": "host_ip", "type": "string"},
          |        "hostname":                    {"cf": "$unpackerVersion", "col": "hostname", "type": "string"},
          |
          |        "num_exists_files":            {"cf": "$unpackerVersion", "col": "num_exists_files", "type": "bigint"},
          |        "num_exists_files_in_files":   {"cf": "$unpackerVersion", "col": "num_exists_files_in_files", "type": "bigint"},
          |        "num_failed_files":            {"cf": "$unpackerVersion", "col": "num_failed_files", "type": "bigint"},
          |        "num_oversized_files":         {"cf": "$unpackerVersion", "col": "num_oversized_files", "type": "bigint"},
          |        "num_total_files":             {"cf": "$unpackerVersion", "col": "num_total_files", "type": "bigint"},
          |
          |        "processed_time":              {"cf": "$unpackerVersion", "col": "processed_time", "type": "bigint"},
          |
          |        "run_style":                   {"cf": "$unpackerVersion", "col": "run_style", "type": "string"},
          |
          |        "scan_asset_errors":           {"cf": "$unpackerVersion", "col": "scan_asset_errors", "type": "bigint"},
          |        "scan_resource_errors":        {"cf": "$unpackerVersion", "col": "scan_resource_errors", "type": "bigint"},
          |
          |        "target_size":                 {"cf": "$unpackerVersion", "col": "target_size", "type": "bigint"},
          |
          |        "total_time_ms":               {"cf": "$unpackerVersion", "col": "total_time_ms", "type": "bigint"},
          |
          |        "type":                        {"cf": "$unpackerVersion", "col": "type", "type": "string"}
          |    }
          |}""".stripMargin

  def withCatalogShc(sqlContext: SQLContext, cat: String): DataFrame = {
    sqlContext
      .read
      .options(Map(HBaseTableCatalog.tableCatalog -> cat))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .load()
  }

  /**
   * The table name is fixed to MitLicTableName, so only the family of file_uri and file_uri_sha1
   * varies. The row key column here is named rk, not rowkey.
   */
  def catalogMitLicenseData(unpackerVersion: String) = s"""|{
          |    "table": {"namespace": "default", "name": "$MitLicTableName"},
          |    "rowkey": "rk",
          |    "columns":
          |    {
          |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
          |
          |        "file_uri":           {"cf": "$unpackerVersion", "col": "file_uri", "type": "string"},
          |        "file_uri_sha1":      {"cf": "$unpackerVersion", "col": "file_uri_sha1", "type": "string"},
          |        "file_size":          {"cf": "i", "col": "file_size", "type": "int"},
          |
          |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
          |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
          |        "download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
          |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
          |
          |        "project_id":         {"cf": "i", "col": "project_id", "type": "bigint"},
          |        "project_rank":       {"cf": "i", "col": "project_rank", "type": "double"},
          |
          |        "kr_id":              {"cf": "i", "col": "kr_id", "type": "bigint"},
          |        "kr_uuid":            {"cf": "i", "col": "kr_uuid", "type": "string"},
          |
          |        "cr_rel_id":          {"cf": "i", "col": "cr_rel_id", "type": "bigint"},
          |        "cr_forge_type_id":   {"cf": "i", "col": "cr_forge_type_id", "type": "bigint"},
          |        "cr_license_set_id":  {"cf": "i", "col": "cr_license_set_id", "type": "bigint"},
          |
          |        "drel_uuid":          {"cf": "i", "col": "drel_uuid", "type": "string"},
          |        "dl_id":              {"cf": "i", "col": "dl_id", "type": "bigint"}
          |    }
          |}""".stripMargin

  /**
   * A null secondColFam falls back to "i", which puts file_uri, archive_ctx and path in the same
   * family as every other column; passing "4" moves only those three into family 4.
   * cr_forge_type_id is int here but bigint in catalogMitLicenseData, so the two layouts are not
   * interchangeable for that column.
   */
  def catalogMitLicResults(tableName: String, secondColFam: String) = {
    val secondColFamToUse = if (secondColFam == null) "i" else secondColFam
    s"""|{
        |    "table": {"namespace": "default", "name": "$tableName"},
        |    "rowkey": "rk",
        |    "columns":
        |    {
        |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
        |
        |        "project_id":         {"cf": "i", "col": "project_id", "type": "bigint"},
        |        "project_rank":       {"cf": "i", "col": "project_rank", "type": "double"},
        |
        |        "kr_id":              {"cf": "i", "col": "kr_id", "type": "bigint"},
        |        "kr_uuid":            {"cf": "i", "col": "kr_uuid", "type": "string"},
        |
        |        "cr_rel_id":          {"cf": "i", "col": "cr_rel_id", "type": "bigint"},
        |        "cr_uuid":            {"cf": "i", "col": "cr_uuid", "type": "string"},
        |        "cr_forge_type_id":   {"cf": "i", "col": "cr_forge_type_id", "type": "int"},
        |        "cr_license_set_id":  {"cf": "i", "col": "cr_license_set_id", "type": "bigint"},
        |
        |        "drel_uuid":          {"cf": "i", "col": "drel_uuid", "type": "string"},
        |
        |        "dl_id":              {"cf": "i", "col": "dl_id", "type": "bigint"},
        |
        |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
        |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
        |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
        |
        |        "download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
        |
        |        "file_uri":           {"cf": "$secondColFamToUse", "col": "file_uri", "type": "string"},
        |        "file_uri_sha1":      {"cf": "i", "col": "file_uri_sha1", "type": "string"},
        |        "file_size":          {"cf": "i", "col": "file_size", "type": "int"},
        |
        |        "license_file_rank":  {"cf": "i", "col": "license_file_rank", "type": "int"},
        |        "license_uuid":       {"cf": "i", "col": "license_uuid", "type": "string"},
        |
        |        "archive_ctx":        {"cf": "$secondColFamToUse", "col": "archive_ctx", "type": "string"},
        |        "path":               {"cf": "$secondColFamToUse", "col": "path", "type": "string"}
        |    }
        |}""".stripMargin
  }

  /**
   * Result layout with match fields (uuid, start, end, matched text and preamble) and
   * num_lic_matches but without archive_ctx or path; of its columns, only file_uri follows
   * secondColFam.
   */
  def catalogAltResultData(tableName: String, secondColFam: String) = {
    val secondColFamToUse = if (secondColFam == null) "i" else secondColFam
    s"""|{
        |    "table": {"namespace": "default", "name": "$tableName"},
        |    "rowkey": "rk",
        |    "columns":
        |    {
        |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
        |
        |        "project_id":         {"cf": "i", "col": "project_id", "type": "bigint"},
        |        "project_rank":       {"cf": "i", "col": "project_rank", "type": "double"},
        |
        |        "kr_id":              {"cf": "i", "col": "kr_id", "type": "bigint"},
        |        "kr_uuid":            {"cf": "i", "col": "kr_uuid", "type": "string"},
        |
        |        "cr_rel_id":          {"cf": "i", "col": "cr_rel_id", "type": "bigint"},
        |        "cr_uuid":            {"cf": "i", "col": "cr_uuid", "type": "string"},
        |        "cr_forge_type_id":   {"cf": "i", "col": "cr_forge_type_id", "type": "int"},
        |        "cr_license_set_id":  {"cf": "i", "col": "cr_license_set_id", "type": "bigint"},
        |
        |        "drel_uuid":          {"cf": "i", "col": "drel_uuid", "type": "string"},
        |
        |        "dl_id":              {"cf": "i", "col": "dl_id", "type": "bigint"},
        |
        |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
        |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
        |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
        |
        |        "download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
        |
        |        "file_uri":           {"cf": "$secondColFamToUse", "col": "file_uri", "type": "string"},
        |        "file_uri_sha1":      {"cf": "i", "col": "file_uri_sha1", "type": "string"},
        |        "file_size":          {"cf": "i", "col": "file_size", "type": "int"},
        |
        |        "license_file_rank":     {"cf": "i", "col": "license_file_rank", "type": "int"},
        |
        |        "match_lic_uuid":                {"cf": "i", "col": "match_lic_uuid", "type": "string"},
        |        "match_lic_start":               {"cf": "i", "col": "match_lic_start", "type": "int"},
        |        "match_lic_end":                 {"cf": "i", "col": "match_lic_end", "type": "int"},
        |        "match_lic_matched":             {"cf": "i", "col": "match_lic_matched", "type": "string"},
        |        "match_lic_matched_preamble":    {"cf": "i", "col": "match_lic_matched_preamble", "type": "string"},
        |
        |        "num_lic_matches":       {"cf": "i", "col": "num_lic_matches", "type": "int"}
        |    }
        |}""".stripMargin
  }

  /**
   * Like catalogAltResultData but without match_lic_matched_preamble and num_lic_matches, and with
   * archive_ctx and path (both in secondColFam) plus ac_depth and num_fwd_slashes in family i.
   */
  def catalogCentosRedhatLicResults(tableName: String, secondColFam: String) = {
    val secondColFamToUse = if (secondColFam == null) "i" else secondColFam
    s"""|{
        |    "table": {"namespace": "default", "name": "$tableName"},
        |    "rowkey": "rk",
        |    "columns":
        |    {
        |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
        |
        |        "project_id":         {"cf": "i", "col": "project_id", "type": "bigint"},
        |        "project_rank":       {"cf": "i", "col": "project_rank", "type": "double"},
        |
        |        "kr_id":              {"cf": "i", "col": "kr_id", "type": "bigint"},
        |        "kr_uuid":            {"cf": "i", "col": "kr_uuid", "type": "string"},
        |
        |        "cr_rel_id":          {"cf": "i", "col": "cr_rel_id", "type": "bigint"},
        |        "cr_uuid":            {"cf": "i", "col": "cr_uuid", "type": "string"},
        |        "cr_forge_type_id":   {"cf": "i", "col": "cr_forge_type_id", "type": "int"},
        |        "cr_license_set_id":  {"cf": "i", "col": "cr_license_set_id", "type": "bigint"},
        |
        |        "drel_uuid":          {"cf": "i", "col": "drel_uuid", "type": "string"},
        |
        |        "dl_id":              {"cf": "i", "col": "dl_id", "type": "bigint"},
        |
        |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
        |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
        |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
        |
        |        "download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
        |
        |        "file_uri":           {"cf": "$secondColFamToUse", "col": "file_uri", "type": "string"},
        |        "file_uri_sha1":      {"cf": "i", "col": "file_uri_sha1", "type": "string"},
        |        "file_size":          {"cf": "i", "col": "file_size", "type": "int"},
        |
        |        "license_file_rank":  {"cf": "i", "col": "license_file_rank", "type": "int"},
        |
        |        "match_lic_uuid":     {"cf": "i", "col": "match_lic_uuid", "type": "string"},
        |        "match_lic_start":    {"cf": "i", "col": "match_lic_start", "type": "int"},
        |        "match_lic_end":      {"cf": "i", "col": "match_lic_end", "type": "int"},
        |        "match_lic_matched":  {"cf": "i", "col": "match_lic_matched", "type": "string"},
        |
        |        "archive_ctx":        {"cf": "$secondColFamToUse", "col": "archive_ctx", "type": "string"},
        |        "path":               {"cf": "$secondColFamToUse", "col": "path", "type": "string"},
        |        "ac_depth":           {"cf": "i", "col": "ac_depth", "type": "int"},
        |
        |        "num_fwd_slashes":    {"cf": "i", "col": "num_fwd_slashes", "type": "int"}
        |    }
        |}""".stripMargin
  }

  /**
   * Combines the two layouts above: every match field including the preamble, num_lic_matches, and
   * the archive columns ac_depth and num_fwd_slashes; file_uri, archive_ctx and path follow
   * secondColFam.
   */
  def catalogAtlLicResults(tableName: String, secondColFam: String) = {
    val secondColFamToUse = if (secondColFam == null) "i" else secondColFam
    s"""|{
        |    "table": {"namespace": "default", "name": "$tableName"},
        |    "rowkey": "rk",
        |    "columns":
        |    {
        |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
        |
        |        "project_id":         {"cf": "i", "col": "project_id", "type": "bigint"},
        |        "project_rank":       {"cf": "i", "col": "project_rank", "type": "double"},
        |
        |        "kr_id":              {"cf": "i", "col": "kr_id", "type": "bigint"},
        |        "kr_uuid":            {"cf": "i", "col": "kr_uuid", "type": "string"},
        |
        |        "cr_rel_id":          {"cf": "i", "col": "cr_rel_id", "type": "bigint"},
        |        "cr_uuid":            {"cf": "i", "col": "cr_uuid", "type": "string"},
        |        "cr_forge_type_id":   {"cf": "i", "col": "cr_forge_type_id", "type": "int"},
        |        "cr_license_set_id":  {"cf": "i", "col": "cr_license_set_id", "type": "bigint"},
        |
        |        "drel_uuid":          {"cf": "i", "col": "drel_uuid", "type": "string"},
        |
        |        "dl_id":              {"cf": "i", "col": "dl_id", "type": "bigint"},
        |
        |        "basename":           {"cf": "i", "col": "basename", "type": "string"},
        |        "extn":               {"cf": "i", "col": "extn", "type": "string"},
        |        "sha1":               {"cf": "i", "col": "sha1", "type": "string"},
        |
        |        "download_sha1":      {"cf": "i", "col": "download_sha1", "type": "string"},
        |
        |        "file_uri":           {"cf": "$secondColFamToUse", "col": "file_uri", "type": "string"},
        |        "file_uri_sha1":      {"cf": "i", "col": "file_uri_sha1", "type": "string"},
        |        "file_size":          {"cf": "i", "col": "file_size", "type": "int"},
        |
        |        "license_file_rank":  {"cf": "i", "col": "license_file_rank", "type": "int"},
        |
        |        "match_lic_uuid":              {"cf": "i", "col": "match_lic_uuid", "type": "string"},
        |        "match_lic_start":             {"cf": "i", "col": "match_lic_start", "type": "int"},
        |        "match_lic_end":               {"cf": "i", "col": "match_lic_end", "type": "int"},
        |        "match_lic_matched":           {"cf": "i", "col": "match_lic_matched", "type": "string"},
        |        "match_lic_matched_preamble":  {"cf": "i", "col": "match_lic_matched_preamble", "type": "string"},
        |
        |        "num_lic_matches":    {"cf": "i", "col": "num_lic_matches", "type": "int"},
        |
        |        "archive_ctx":        {"cf": "$secondColFamToUse", "col": "archive_ctx", "type": "string"},
        |        "path":               {"cf": "$secondColFamToUse", "col": "path", "type": "string"},
        |        "ac_depth":           {"cf": "i", "col": "ac_depth", "type": "int"},
        |
        |        "num_fwd_slashes":    {"cf": "i", "col": "num_fwd_slashes", "type": "int"}
        |    }
        |}""".stripMargin
  }

  /**
   * Two-column catalog, mapping the row key and root. The string starts with a newline and keeps
   * leading spaces after stripMargin, which JSON parsing ignores as whitespace.
   */
  def catalogDownloadRoots(tableName: String): String = {
    s"""
       | {
       |    "table": {"namespace": "default", "name": "$tableName"},
       |    "rowkey": "key",
       |    "columns": {
       |        "rowkey":   {"cf": "rowkey", "col": "key", "type": "string"},
       |        "root":     {"cf": "i", "col": "root", "type": "string"}
       |    }
       | }
         """.stripMargin
  }

  /**
   * Registers the Long, Int and Double decoders as Spark SQL functions under their method names,
   * for use as hBaseConvertFromBytesLong(col) in a query; the Boolean decoder is not registered.
   * SQL that names these functions fails to resolve until this has run on that SparkSession, and
   * an exception inside a call fails the task running it.
   */
  def registerHbaseConversionUdfs(spark: SparkSession) = {
    spark.udf.register("hBaseConvertFromBytesLong", (item: Array[Byte]) => hBaseConvertFromBytesLong(item))
    spark.udf.register("hBaseConvertFromBytesInt", (item: Array[Byte]) => hBaseConvertFromBytesInt(item))
    spark.udf.register("hBaseConvertFromBytesDouble", (item: Array[Byte]) => hBaseConvertFromBytesDouble(item))
  }

  /**
   * A Spark SQL condition for a WHERE clause that expects the files table aliased f with a
   * basename column; the parentheses let it be ANDed with other conditions. rlike matches anywhere
   * in the lower-cased name, so LICENSE.txt and third_party_notice.md both qualify. The lines
   * starting with -- are SQL line comments, so gpl and lgpl names pass only if they also match
   * another pattern.
   */
  def getFileTableLicenseScopeWhereSubClause(): String = {
    """|       (lower(f.basename)     rlike 'bsdl'       or
       |        lower(f.basename)     rlike 'copying'    or
       |        lower(f.basename)     rlike 'copyright'  or
       |        -- lower(f.basename)  rlike 'gpl'        or
       |        lower(f.basename)     rlike 'install'    or
       |        lower(f.basename)     rlike 'legal'      or
       |        -- lower(f.basename)  rlike 'lgpl'       or
       |        lower(f.basename)     rlike 'license'    or
       |        lower(f.basename)     rlike 'licence'    or
       |        lower(f.basename)     rlike 'licenses'   or
       |        lower(f.basename)     rlike 'licences'   or
       |        lower(f.basename)     rlike 'notice'     or
       |        lower(f.basename)     rlike 'readme'
       |       )
       |""".stripMargin
  }

  /**
   * CASE expression for a SELECT list that gives each basename a rank, with lower values meaning
   * more license-like; the WHEN arms are tried top-down and the first match wins. For example,
   * COPYING.LGPL lower-cases to copying.lgpl, fails the first two patterns and matches l?gpl, so
   * it ranks 20, not copying's 30. README.md ranks 80 and main.c falls through to 1000. The
   * fragment has no alias, so the caller adds one.
   */
  def getFileTableLicenseRankingSelectCol(): String = {
    """|        case when lower(f.basename) rlike 'licen(s|c)es?'     then 10
       |             when lower(f.basename) rlike 'bsdl'              then 15
       |             when lower(f.basename) rlike 'l?gpl'             then 20
       |             when lower(f.basename) rlike 'copying'           then 30
       |             when lower(f.basename) rlike 'copyright'         then 40
       |             when lower(f.basename) rlike 'legal'             then 50
       |             when lower(f.basename) rlike 'notice'            then 60
       |             when lower(f.basename) rlike 'install'           then 70
       |             when lower(f.basename) rlike 'readme'            then 80
       |             else 1000
       |        end
       |""".stripMargin
  }

  /**
   * Catalog for a table keyed by rk that holds download_uuid and an error text, both in family i.
   */
  def catalogDownloadLoaded(tableName: String, secondColFam: String) = {
    val secondColFamToUse = if (secondColFam == null) "i" else secondColFam
    s"""|{
        |    "table": {"namespace": "default", "name": "$tableName"},
        |    "rowkey": "rk",
        |    "columns":
        |    {
        |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
        |
        |        "download_uuid":      {"cf": "i", "col": "download_uuid", "type": "string"},
        |        "error":              {"cf": "i", "col": "error", "type": "string"}
        |    }
        |}""".stripMargin
  }

  /**
   * Catalog for a table with a binary canonical_data blob, the cd_in_hdfs flag and checksum, size
   * and timing fields, all in family i; size and processingTime are bigint, so they need
   * eight-byte cells.
   */
  def catalogCanonicalData(tableName: String, secondColFam: String) = {
    val secondColFamToUse = if (secondColFam == null) "i" else secondColFam
    s"""|{
        |    "table": {"namespace": "default", "name": "$tableName"},
        |    "rowkey": "rk",
        |    "columns":
        |    {
        |        "rk":                       {"cf": "rowkey", "col": "rk", "type": "string"},
        |        "canonical_data":           {"cf": "i", "col": "canonical_data", "type": "binary"},
        |        "download_id":              {"cf": "i", "col": "download_id", "type": "bigint"},
        |        "cd_in_hdfs":               {"cf": "i", "col": "cd_in_hdfs", "type": "boolean"}, 
        |        "download_uuid":            {"cf": "i", "col": "download_uuid", "type": "string"},
        |        "exemplar_filename":        {"cf": "i", "col": "exemplar_filename", "type": "string"},
        |        "md5sum":                   {"cf": "i", "col": "md5sum", "type": "string"},
        |        "mimetype":                 {"cf": "i", "col": "mimetype", "type": "string"},
        |        "processingTime":           {"cf": "i", "col": "processingTime", "type": "bigint"},
        |        "sha1sum":                  {"cf": "i", "col": "sha1sum", "type": "string"},
        |        "size":                     {"cf": "i", "col": "size", "type": "bigint"},
        |        "error":                    {"cf": "i", "col": "error", "type": "string"}
        |    }
        |}""".stripMargin
  }

  /**
   * Catalog for a table keyed by rk with a download_uuid, exemplar file name, sha1sum, processing
   * time, a force_sig_gen boolean and an error text, all in family i.
   */
  def catalogIscanSigGen(tableName: String, secondColFam: String) = {
    val secondColFamToUse = if (secondColFam == null) "i" else secondColFam
    s"""|{
        |    "table": {"namespace": "default", "name": "$tableName"},
        |    "rowkey": "rk",
        |    "columns":
        |    {
        |        "rk":                       {"cf": "rowkey", "col": "rk", "type": "string"},
        |        "download_uuid":            {"cf": "i", "col": "download_uuid", "type": "string"},
        |        "exemplar_filename":        {"cf": "i", "col": "exemplar_filename", "type": "string"},
        |        "processingTime":           {"cf": "i", "col": "processingTime", "type": "bigint"},
        |        "sha1sum":                  {"cf": "i", "col": "sha1sum", "type": "string"},
        |        "force_sig_gen":            {"cf": "i", "col": "force_sig_gen", "type": "boolean"},
        |        "error":                    {"cf": "i", "col": "error", "type": "string"}
        |    }
        |}""".stripMargin
  }
}
