/*
 * Asserts which texts MitLicenseParser's two checks accept. The regex check takes a plain MIT
 * license statement and the verbatim permission grant. It rejects a BSD-style sentence and empty
 * text. The VSL check accepts the hyphenated form MIT-License.
 */
package com.garnorio.kb.hadoop.dld.spark.parsers

import org.junit.jupiter.api.Assertions.{assertFalse, assertTrue}
import org.junit.jupiter.api.Test

/** The MIT checks HubDldMitAnalysis runs on decompressed file contents. */
class MitLicenseParserTest {

  @Test
  def findsMitLanguageAndVerbatimStatements(): Unit = {
    // A short statement naming the MIT license is enough, without the grant text.
    assertTrue(MitLicenseParser.matchesMitRegex("This package is Licensed under the MIT license."))
    assertTrue(MitLicenseParser.matchesMitRegex(
      "Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated " +
      "documentation files (the \"Software\"), to deal in the Software without restriction, including without " +
      "limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the " +
      "Software, and to permit persons to whom the Software is furnished to do so, subject to the following " +
      "conditions:\n\nThe above copyright notice and this permission notice shall be included in all copies or " +
      "substantial portions of the Software."))
    // Redistribution wording with no MIT terms must not match.
    assertFalse(MitLicenseParser.matchesMitRegex("Redistribution and use in source and binary forms are permitted."))
    // Empty text gives false rather than an exception.
    assertFalse(MitLicenseParser.matchesMitRegex(""))
    assertTrue(MitLicenseParser.containsMitLicenseVsl("The MIT-License applies."))
  }
}
