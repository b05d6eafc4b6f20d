/*
 * Detects MIT license wording in a text in two separate ways. containsMitLicenseVsl runs the input
 * and each snippet in vslList through ParserCommon.doVslFiltering, which lowercases and drops
 * non-word characters, then looks for any snippet as a substring. matchesMitRegex lowercases the
 * input and searches it with one case-insensitive regex whose \W* gaps allow any punctuation or
 * spacing between words. The two methods share no state.
 */
package com.garnorio.kb.hadoop.dld.spark.parsers

object MitLicenseParser {

  /**
   * Differs from MitVslPermission2 only in spelling "sublicence", and filtering keeps that
   * difference, so both spellings need their own entry.
   */
  val MitVslPermission = "Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the \"Software\"), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicence, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions:  The above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software."
  val MitVslPermission2 = "Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the \"Software\"), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions:  The above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software."
  /**
   * Variant whose conditions require acknowledgment in the documentation and which carries the
   * full warranty disclaimer.
   */
  val MitVslPermissionAsIs =
    "Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the \"Software\"), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions:   The above copyright notice and this permission notice shall be included in all copies of the Software and its documentation and acknowledgment shall be given in the documentation and software packages that this Software was used.   THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE."
  /**
   * The four URL entries cover every mix of "licence" and "license" in the path; filtering turns
   * each into one run such as "httpwwwopensourceorglicensesmitlicensephp".
   */
  val MitVslOpensource1 = "http://www.opensource.org/licences/mit-licence.php"
  val MitVslOpensource2 = "http://www.opensource.org/licences/mit-license.php"
  val MitVslOpensource3 = "http://www.opensource.org/licenses/mit-licence.php"
  val MitVslOpensource4 = "http://www.opensource.org/licenses/mit-license.php"
  val MitVslUnder1 = "licenced under the MIT"
  val MitVslUnder2 = "licensed under the MIT"
  /**
   * Filters to "mitlicense", so it also hits "mit-license" or "MITLicense"; any text matching
   * MitVslOpensource2 or MitVslOpensource4 matches this entry as well.
   */
  val MitVslShort1 = "MIT License"

  /**
   * Order does not change the result, because matching only asks whether any entry is found.
   */
  val vslList = List(MitVslPermission, MitVslPermission2, MitVslPermissionAsIs, MitVslOpensource1, MitVslOpensource2, MitVslOpensource3, MitVslOpensource4, MitVslUnder1, MitVslUnder2, MitVslShort1)

  // Compares normalized contents against each normalized verbatim snippet
  def containsMitLicenseVsl(contents: String) = {
    // Empty input is not special-cased; it filters to "" and contains no snippet, giving false.
    if (contents == null)
      false
    else {
      // The snippets are filtered again on every call.
      val optimized = vslList map ParserCommon.doVslFiltering
      val s = ParserCommon.doVslFiltering(contents)
      // Example: "Licensed under the MIT." filters to "licensedunderthemit", which contains the
      // filtered MitVslUnder2, so the result is true.
      optimized exists s.contains
    }
  }

  /**
   * Alternatives cover the full permission text with either ending, "licensed/licenced under the
   * mit" and the opensource URL. There is no bare "MIT License" branch, so that phrase alone
   * passes containsMitLicenseVsl but fails here. Underscore is a word character, so
   * "permission_is" does not match.
   */
  val SpdxMitRegex = """(?i)(?:permission\W*is\W*hereby\W*granted\W*free\W*of\W*charge\W*to\W*any\W*person\W*obtaining\W*a\W*copy\W*of\W*this\W*software\W*and\W*associated\W*documentation\W*files\W*the\W*software\W*to\W*deal\W*in\W*the\W*software\W*without\W*restriction\W*including\W*without\W*limitation\W*the\W*rights\W*to\W*use\W*copy\W*modify\W*merge\W*publish\W*distribute\W*sublicen[cs]e\W*and\W*or\W*sell\W*copies\W*of\W*the\W*software\W*and\W*to\W*permit\W*persons\W*to\W*whom\W*the\W*software\W*is\W*furnished\W*to\W*do\W*so\W*subject\W*to\W*the\W*following\W*conditions\W*the\W*above\W*copyright\W*notice\W*and\W*this\W*permission\W*notice\W*shall\W*be\W*included\W*in\W*all\W*copies\W*o(?:r\W*substantial\W*portions\W*of|f\W*the\W*software\W*and\W*its\W*documentation\W*and\W*acknowledgment\W*shall\W*be\W*given\W*in\W*the\W*documentation\W*and\W*software\W*packages\W*that\W*this\W*software\W*was\W*used\W*the\W*software\W*is\W*provided\W*as\W*is\W*without\W*warranty\W*of\W*any\W*kind\W*express\W*or\W*implied\W*including\W*but\W*not\W*limited\W*to\W*the\W*warranties\W*of\W*merchantability\W*fitness\W*for\W*a\W*particular\W*purpose\W*and\W*noninfringement\W*in\W*no\W*event\W*shall\W*the\W*authors\W*be\W*liable\W*for\W*any\W*claim\W*damages\W*or\W*other\W*liability\W*whether\W*in\W*an\W*action\W*of\W*contract\W*tort\W*or\W*otherwise\W*arising\W*from\W*out\W*of\W*or\W*in\W*connection\W*with\W*the\W*software\W*or\W*the\W*use\W*or\W*other\W*dealings\W*in)\W*the\W*software|licen[cs]ed\W*under\W*the\W*mit|http\W*www\W*opensource\W*org\W*licen[cs]es\W*mit\W*licen[cs]e\W*php)""".r

  def matchesMitRegex(contents: String) = {
    // Null or empty input returns false without running the regex.
    if (contents == null || contents.isEmpty)
      false
    else {
      // The search stops at the first match found anywhere in the text.
      val option = SpdxMitRegex.findFirstMatchIn(contents.toLowerCase)
      option match {
        case Some(y) => true
        case None    => false
      }
    }
  }
}
