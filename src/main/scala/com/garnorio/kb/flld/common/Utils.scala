package com.garnorio.kb.flld.common

import com.garnorio.kb.hadoop.dld.spark.{HbaseCommon => DldHbaseCommon}
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import com.garnorio.licensescanner.LScanContainer
import com.garnorio.licensescanner.beans.hub.FileContentsBean
import com.garnorio.licensescanner.beans.pojo.{BucketMatch, VSLBean, VSLFamilyBean}
import com.garnorio.licensescanner.filefeeder.FileFeederUtils
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SparkSession
import scala.collection.JavaConverters._

/** FLLD: the license scanner (licensescanner.LScanContainer) run on file contents for the Spark jobs. */
object Utils {

  /** File extensions to scan, one a row (column extn), in the FLLD schema of the kb_spider database. */
  val ScannableExtensionsTable = "flld_2012_09_10_11_14.scannable_extensions"

  /** File names scanned whatever their extension: the license scanner's own list. */
  val ScannableFileNames: Set[String] = FileFeederUtils.loadFileNamesWeScanNoMatterWhat().asScala.toSet

  // The license tables are loaded once per JVM; the scanners keep the state of one scan, so one per thread.
  private val containers = new ThreadLocal[LScanContainer] {
    override def initialValue(): LScanContainer = new LScanContainer()
  }

  def getScannableExtensions(spark: SparkSession): Set[String] =
    spark.read.jdbc(KbSpider.Url, ScannableExtensionsTable, KbSpider.connectionProperties)
      .select("extn").collect().map(_.getString(0)).toSet

  /** Contents to scan: not empty, and a scannable extension (exact, as stored) or file name. */
  def isScannableContents(basename: String, extn: String, scannableExtns: Broadcast[Set[String]], contents: Array[Byte]): Boolean = {
    if (contents == null || contents.isEmpty) return false
    val fileName = if (extn == null || extn.isEmpty) basename else basename + "." + extn
    (extn != null && scannableExtns.value.contains(extn)) || ScannableFileNames.contains(fileName)
  }

  /**
   * License scan of one file's contents (gzipped when isCompressed). One tuple per match found:
   * (sha1, region, type string of the match, license id, or license family id for a VSL family match).
   */
  def lscanContents(sha1: String, isCompressed: Boolean, contents: Array[Byte]): Seq[(String, Int, String, Int)] = {
    val uncompContents = DldHbaseCommon.uncompressContents(isCompressed, contents, "", "", sha1, "")
    val results = containers.get.scanOneFile(new FileContentsBean(uncompContents, false, null, null, sha1, sha1, null, null))
    if (results == null || results.getRegions == null) return Seq()
    for (region <- results.getRegions.asScala; found <- region.getRegionables.asScala) yield {
      val id = found match {
        case b: BucketMatch => results.getLicensesByVariantID.get(b.getLicenseVariantID).getLicenseID
        case v: VSLBean => v.getLicenseID
        case f: VSLFamilyBean => f.getLicenseFamilyID
      }
      (sha1, region.getRegion, found.getTypeStr, id)
    }
  }
}
