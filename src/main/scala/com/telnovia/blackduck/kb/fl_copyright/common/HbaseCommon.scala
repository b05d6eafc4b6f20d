package com.telnovia.blackduck.kb.fl_copyright.common

import org.apache.commons.lang.exception.ExceptionUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.slf4j.LoggerFactory

object HbaseCommon {

  // Initialize Logger
  val logger = LoggerFactory.getLogger(HbaseCommon.getClass)

  /**
   * Also serves as the column family of every cell that getPutError writes, so error rows use
   * family "1" rather than HbaseColFamI.
   */
  val FlCopyrightVersion = "1"

  val HbaseColFamI = "i"
  
  val UnpackerVersion = "4"

  // Column names
  val HbaseColSha1 = "sha1"

  val HbaseColStartByte = "start_byte"
  val HbaseColEndByte = "end_byte"

  val HbaseColOccurTimeMs = "occur_time_ms"
  val HbaseColRootCause = "root_cause"
  val HbaseColStackTrace = "stack_trace"

  def getPutError(sha1: String, e: Exception): Put = {
    logger.info("Creating error Put for sha1sum: {}", sha1)
    val timeInMs = System.currentTimeMillis()
    // A sha1 of abc failing at 1234 ms gives the key abc-1234, so repeated failures of one sha1
    // get separate rows unless two land in the same millisecond and share a row.
    val key = s"$sha1-$timeInMs"
    val p = new Put(Bytes.toBytes(key))
    logger.info("Using key: {}", key)
    val stackTraceStr = ExceptionUtils.getStackTrace(e)
    val rootCauseStr = ExceptionUtils.getRootCauseMessage(e)

    p.addImmutable(Bytes.toBytes(FlCopyrightVersion), Bytes.toBytes(HbaseColSha1), Bytes.toBytes(sha1))
    p.addImmutable(Bytes.toBytes(FlCopyrightVersion), Bytes.toBytes(HbaseColStackTrace), Bytes.toBytes(stackTraceStr))
    p.addImmutable(Bytes.toBytes(FlCopyrightVersion), Bytes.toBytes(HbaseColRootCause), Bytes.toBytes(rootCauseStr))
    // The time is stored as an 8-byte long, while the other three values are stored as UTF-8
    // string bytes.
    p.addImmutable(Bytes.toBytes(FlCopyrightVersion), Bytes.toBytes(HbaseColOccurTimeMs), Bytes.toBytes(timeInMs))

    p
  }
  
  def catalogFlCopyrightScanData(tableName: String, secondColFam: String) = {
    // Only the fields below that use this family move; sha1 stays in HbaseColFamI whatever is
    // passed.
    val secondColFamToUse = if (secondColFam == null) HbaseColFamI else secondColFam
s"""|{
    |    "table": {"namespace": "default", "name": "${tableName}"},
    |    "rowkey": "rk",
    |    "columns":
    |    {
    |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
    |
    |        "sha1":               {"cf": "${HbaseColFamI}", "col": "sha1", "type": "string"},
    |
    |        "lvl":                {"cf": "${secondColFamToUse}", "col": "lvl", "type": "int"},
    |
    |        "match_data":         {"cf": "${secondColFamToUse}", "col": "match_data", "type": "string"},
    |
    |        "start_byte":         {"cf": "${secondColFamToUse}", "col": "start_byte", "type": "int"},
    |        "end_byte":           {"cf": "${secondColFamToUse}", "col": "end_byte", "type": "int"}
    |    }
    |}""".stripMargin
}

def catalogFlCopyrightScanDataReleaseAgg(tableName: String, secondColFam: String) = {
  // Uses the same null fallback as the scan catalog; sha1, download_sha1 and dl_uuid are pinned to
  // HbaseColFamI.
  val secondColFamToUse = if (secondColFam == null) HbaseColFamI else secondColFam
// Unlike the scan catalog, start_byte and end_byte are typed string here, and there is no lvl
// field.
s"""|{
    |    "table": {"namespace": "default", "name": "${tableName}"},
    |    "rowkey": "rk",
    |    "columns":
    |    {
    |        "rk":                 {"cf": "rowkey", "col": "rk", "type": "string"},
    |
    |        "files_rk":           {"cf": "${secondColFamToUse}", "col": "files_rk", "type": "string"},
    |
    |        "sha1":               {"cf": "${HbaseColFamI}", "col": "sha1", "type": "string"},
    |
    |        "download_sha1":      {"cf": "${HbaseColFamI}", "col": "download_sha1", "type": "string"},
    |
    |        "match_data":         {"cf": "${secondColFamToUse}", "col": "match_data", "type": "string"},
    |
    |        "start_byte":         {"cf": "${secondColFamToUse}", "col": "start_byte", "type": "string"},
    |        "end_byte":           {"cf": "${secondColFamToUse}", "col": "end_byte", "type": "string"},
    |
    |        "dl_uuid":            {"cf": "${HbaseColFamI}", "col": "dl_uuid", "type": "string"},
    |        "drel_uuid":          {"cf": "${secondColFamToUse}", "col": "drel_uuid", "type": "string"},
    |
    |        "cr_uuid":            {"cf": "${secondColFamToUse}", "col": "cr_uuid", "type": "string"}
    |    }
    |}""".stripMargin
}

}
