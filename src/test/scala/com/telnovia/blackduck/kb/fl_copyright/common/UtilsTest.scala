/*
 * Checks Utils.parseContentsForCopyright end to end on small texts, plain or gzipped with the dld
 * HbaseCommon.compressContents. It also checks the helper that appends a license snippet to a
 * match.
 */
package com.telnovia.blackduck.kb.fl_copyright.common

import com.garnorio.kb.hadoop.dld.spark.{HbaseCommon => DldHbaseCommon}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UtilsTest {

  /**
   * Encodes as UTF-8 and gzips on request, so plain and compressed input can be compared.
   */
  private def parse(text: String, compressed: Boolean = false) = {
    val bytes = text.getBytes("UTF-8")
    Utils.parseContentsForCopyright("s1", compressed, if (compressed) DldHbaseCommon.compressContents(bytes) else bytes, false)
  }

  @Test
  def copyrightIsLevel1AuthorOnlyWithoutCopyrightAndElseANoMatchRow(): Unit = {
    val copyright = parse("// Copyright 2019 Jane Doe\n// written by Joe\nint x;\n")
    assertEquals(1, copyright.length)
    assertEquals(("s1", "Copyright 2019 Jane Doe\n// written by Joe\nint x;\n", 3, 51, "", 1), copyright(0))

    assertEquals(Seq(("s1", "written by Joe Bloggs\n", 0, 21, "", 2)), parse("written by Joe Bloggs\n").toSeq)
    val noMatch = Utils.createNoMatchTuple("s1")
    // Text with neither gives the single createNoMatchTuple row, as do empty contents.
    assertEquals(Seq(noMatch), parse("int x;\n").toSeq)
    assertEquals(Seq(noMatch), Utils.parseContentsForCopyright("s1", false, Array[Byte](), false).toSeq)
  }

  @Test
  def compressedContentsAreUncompressedFirst(): Unit = {
    val text = "/* (c) 2010 Foo Inc.\n */\n"
    // Gzipped input must yield the same rows as the plain text.
    assertEquals(parse(text).toSeq, parse(text, compressed = true).toSeq)
  }

  @Test
  def licenseTextIsAddedOnlyForLicensesWithASnippet(): Unit = {
    // MIT has a snippet, appended after the delimiter; Apache 2 returns the match unchanged.
    assertEquals("c\n" + Utils.LicenseSnippetAddMap(Utils.LicenseIdMit),
      Utils.getResMatchWithLicenseSnippet("c", Utils.LicenseIdMit, "\n"))
    assertEquals("c", Utils.getResMatchWithLicenseSnippet("c", Utils.LicenseIdApache2, "\n"))
  }
}
