/*
 * Checks Utils.isScannableContents without a SparkContext or database, using a fixed extension
 * set. Extensions must match exactly, case included. A name from the scanner's file-name list
 * passes whatever its extension is. Empty or null contents are refused before either check.
 */
package com.garnorio.kb.flld.common

import org.apache.spark.broadcast.Broadcast
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UtilsTest {

  /**
   * A hand-built Broadcast holding the fixed set; its unpersist and destroy hooks do nothing, so
   * no SparkContext is needed.
   */
  private val extns = new Broadcast[Set[String]](0) {
    override protected def getValue(): Set[String] = Set("c", "js", "md")
    override protected def doUnpersist(blocking: Boolean): Unit = ()
    override protected def doDestroy(blocking: Boolean): Unit = ()
  }
  private val text = "x".getBytes

  @Test
  def scannableByExtensionFromTheDatabaseOrByFileName(): Unit = {
    assertTrue(Utils.isScannableContents("index", "js", extns, text))
    assertFalse(Utils.isScannableContents("logo", "png", extns, text))
    // JS is refused because the set lookup is case-sensitive.
    assertFalse(Utils.isScannableContents("index", "JS", extns, text))
    // With a null or empty extension, the name looked up is the basename alone.
    assertTrue(Utils.isScannableContents("LICENSE", null, extns, text))
    assertTrue(Utils.isScannableContents("COPYING", "", extns, text))
    // Makefile.am passes on its joined name, since am is not in the set.
    assertTrue(Utils.isScannableContents("Makefile", "am", extns, text))
    assertFalse(Utils.isScannableContents("LICENSE", "txt", extns, text))
  }

  @Test
  def emptyContentsAreNotScanned(): Unit = {
    // Empty contents are refused even though js is scannable.
    assertFalse(Utils.isScannableContents("index", "js", extns, Array[Byte]()))
    assertFalse(Utils.isScannableContents("LICENSE", null, extns, null))
  }
}
