/*
 * Fixes, by example, three rules. A nested file URI splits into an archive context, a folder path
 * and a nesting depth. Some folder names mark a dependency subpath. One row is picked from a group
 * of license-file candidates.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

/** Rules the etl and analysis jobs apply to file URIs and to the rows they group. */
class UtilsTest {

  @Test
  def splitsNestedFileUriIntoArchiveContextAndPath(): Unit = {
    // Two archive schemes before file: give depth 2. The %23-escaped inner archive becomes the
    // context with !/ appended. The part after # gives the folder, without COPYING.
    val uri = "tgz:rpm:file:///dl/bsd-tools-1.2-1.el7.src.rpm%23bsd-tools-1.2.tar.gz#bsd-tools-1.2/COPYING"
    assertEquals(("bsd-tools-1.2.tar.gz!/", "/bsd-tools-1.2/", 2), Utils.convertFileUriToIscanComponents(uri))
    // One scheme and a file at the archive root give an empty context, path / and depth 1.
    assertEquals(("", "/", 1), Utils.convertFileUriToIscanComponents("zip:file:///dl/gohttp-1.0.0.zip#LICENSE"))
    // A space is not legal in a URI, so the split is expected to throw.
    assertThrows(classOf[RuntimeException], () => Utils.convertFileUriToIscanComponents("tgz:file:///a b#c"))
  }

  @Test
  def flagsPathsThroughDependencyFolders(): Unit = {
    assertTrue(Utils.pathHasBadSubpath("/package/node_modules/dep/"))
    // Vendor with a capital V is not flagged, unlike node_modules.
    assertFalse(Utils.pathHasBadSubpath("/package/Vendor/"))
  }

  @Test
  def picksShallowestHighestRankedLicenseFile(): Unit = {
    val schema = StructType(Seq(StructField("ac_depth", IntegerType), StructField("num_fwd_slashes", IntegerType),
      StructField("license_file_rank", IntegerType), StructField("dl_id", LongType),
      StructField("match_lic_uuid", StringType), StructField("collect_uuid", StringType)))
    // Every row shares dl_id 6001 and license mit; they differ only in depth, slash count, rank
    // and uuid.
    def row(depth: Int, slashes: Int, rank: Int, uuid: String): Row =
      new GenericRowWithSchema(Array(depth, slashes, rank, 6001L, "mit", uuid), schema)
    val rows = Seq(row(1, 3, 10, "nested"), row(1, 2, 80, "readme"), row(1, 2, 10, "license"), row(2, 1, 10, "inner"))
    // Index 2 is the license row: depth 1, two slashes rather than three, and rank 10 rather than
    // the readme's 80. The result is that row's position in the input.
    assertEquals(2, Utils.getUuidIndexFromSortedInfoStructArray(rows))
  }
}
