/*
 * Pins down the HbaseCommon contents helpers: a gzip round trip, pass-through of uncompressed
 * bytes, null for null input and an exception for a cut-off stream. It also checks the four-byte
 * size decoder and that Spark maps the jobs' format string to the HBase DefaultSource subclass.
 */
package com.garnorio.kb.hadoop.dld.spark

import java.nio.charset.StandardCharsets.UTF_8

import org.apache.spark.sql.execution.datasources.DataSource
import org.apache.spark.sql.internal.SQLConf
import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertEquals, assertNull, assertThrows}
import org.junit.jupiter.api.Test

/** Contents decoding and the HBase data source name the jobs read and write through. */
class HbaseCommonTest {

  @Test
  def uncompressesStoredContents(): Unit = {
    val text = "Permission is hereby granted, free of charge".getBytes(UTF_8)
    val gz = HbaseCommon.compressContents(text)
    assertArrayEquals(text, HbaseCommon.uncompressContents(true, gz, "", "", "sha1", "uri"))
    assertArrayEquals(text, HbaseCommon.uncompressContents(false, text, "", "", "sha1", "uri"))
    // Null contents give null, not an exception, even when flagged compressed.
    assertNull(HbaseCommon.uncompressContents(true, null, "", "", "sha1", "uri"))
    // Half a gzip stream has no trailer, so decoding must throw.
    val truncated = gz.take(gz.length / 2)
    assertThrows(classOf[RuntimeException], () => HbaseCommon.uncompressContents(true, truncated, "", "", "sha1", "uri"))
  }

  @Test
  def decodesFourByteSizes(): Unit = {
    // Bytes 0,0,1,0 read big-endian give 1 × 256 = 256; two bytes are too few and must throw.
    assertEquals(256, HbaseCommon.hBaseConvertFromBytesInt(Array[Byte](0, 0, 1, 0)))
    assertThrows(classOf[RuntimeException], () => HbaseCommon.hBaseConvertFromBytesInt(Array[Byte](1, 0)))
  }

  @Test
  def formatNameResolvesToTheHBaseConnector(): Unit = {
    // lookupDataSource also tries the package name plus DefaultSource, so the format string
    // reaches the subclass that builds the HBaseContext first.
    val source = DataSource.lookupDataSource("org.apache.spark.sql.execution.datasources.hbase", new SQLConf)
    assertEquals(classOf[org.apache.spark.sql.execution.datasources.hbase.DefaultSource], source)
  }
}
