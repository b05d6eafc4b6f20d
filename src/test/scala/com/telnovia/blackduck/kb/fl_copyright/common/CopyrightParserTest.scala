package com.telnovia.blackduck.kb.fl_copyright.common

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CopyrightParserTest {

  @Test
  def findsCopyrightsAndFiltersMentionsAndTemplates(): Unit = {
    val text = "/* (c) 2010 Foo Inc. */\nSee the copyright notice below.\nCopyright (C)\n"
    val found = CopyrightParser.parseForCopyright(text)
    assertEquals(1, found.length)
    // Start 3 skips the three characters before (c); the 17-character statement ends at 3 + 17 =
    // 20.
    assertEquals(("(c) 2010 Foo Inc.", 3, 20, ""), found(0))
  }

  @Test
  def joinsFollowingLinesUntilAColonLineIsFollowedByNoClauseWord(): Unit = {
    val text = "Copyright (C) 2001 Jane\n * All rights reserved.\n *\n * Redistribution is permitted if the following conditions are met:\n" +
      " * Redistributions of source code must retain this\n * something else\n * end\n"
    val found = CopyrightParser.parseForCopyright(text)
    val resolved = CopyrightParser.resolveCopyrightEnds(text, found, 1)
    assertEquals(1, resolved.length)
    val (m, start, end, _, newEnd, extra, delim) = resolved(0)
    // End 23 is the length of the first line, so the match itself holds no following text.
    assertEquals(("Copyright (C) 2001 Jane", 0, 23), (m, start, end))
    assertEquals("\n", delim)
    // Joining runs through the colon line and the clause line after it; the line reading something
    // else is left out.
    assertEquals(" * All rights reserved.\n *\n * Redistribution is permitted if the following conditions are met:\n" +
      " * Redistributions of source code must retain this\n", extra)
    // The new end is the old end plus the joined text: 23 + extra.length.
    assertEquals(end + extra.length, newEnd)
  }

  @Test
  def stopsAfterTooManyBlankLines(): Unit = {
    val text = "Copyright 2001 Jane\nAll rights reserved.\n\n\nint main;\n"
    val resolved = CopyrightParser.resolveCopyrightEnds(text, CopyrightParser.parseForCopyright(text), 1)
    // Only the first of the two empty lines is kept, and the join stops before int main;.
    assertEquals("All rights reserved.\n\n", resolved(0)._6)
  }

  @Test
  def completesTheApacheNotice(): Unit = {
    val text = "Copyright 2015 Acme\n *\n" + Utils.LicenseSnippetApacheResMatch.stripPrefix(" *\n") + "\n *\n * more\n"
    val resolved = CopyrightParser.resolveCopyrightEnds(text, CopyrightParser.parseForCopyright(text), 1)
    // The joined text must end with LicenseSnippetApacheAdd, whatever follows the notice.
    assertTrue(resolved(0)._6.endsWith(Utils.LicenseSnippetApacheAdd))
  }
}
