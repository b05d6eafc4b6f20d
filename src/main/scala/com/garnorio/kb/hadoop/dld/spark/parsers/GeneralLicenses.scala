package com.garnorio.kb.hadoop.dld.spark.parsers

import scala.util.matching.Regex
import org.apache.log4j.{Level, LogManager}
import collection.mutable
import org.apache.spark.sql.SQLContext
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.StringBuilder
import collection.immutable.HashMap
import scala.Array.canBuildFrom

/** Exception class used to report errors found while processing license regexes. */
case class LicenseRegexException(message: String = "", cause: Throwable = None.orNull)
extends Exception(message, cause)

/** Thrown to stop the backwards search for preamble text. */
case class LicenseRegexPreambleDone(message: String = "", cause: Throwable = None.orNull)
extends Exception(message, cause)

/**
 * GeneralLicenses contains functions that search a file/page for general OSS
 *  license language.
 */
object GeneralLicenses extends Serializable {
  /** Logger*/
  val log = LogManager.getRootLogger
  // This sets the level on the root logger when the object is first used, so it changes every
  // logger that inherits from root, not just this class.
  log.setLevel(Level.INFO)
}

/**
 * Construction runs both KB queries and collects their rows, so each new instance repeats that
 * work.
 */
class GeneralLicenses(var sqlContext: SQLContext, var url: String) extends Serializable {
  /** Gather up the regexes for the licenses in the KB */
  var licenseRegexArrRes = Some(KbSpider.getLicenseHandCuratedRegexes(sqlContext, url).collect)
  var licenseRegexTupleArr: ListBuffer[(String, String)] = new ListBuffer()

  // Each row becomes (column 1, column 3), read as (license UUID, pattern). Row order decides the
  // order of the regex results.
  licenseRegexArrRes.getOrElse(throw new RuntimeException("No license regexes!"))
    .map { x => licenseRegexTupleArr += Tuple2(x.getString(1), x.getString(3)) }

  GeneralLicenses.log.info("licenseRegexTupleArr: " + licenseRegexTupleArr)

  // Side note: "(?i)" is a regex modifier used to make the regex case-insensitive.
  // --------------------------- start of header regex stuff ------------------------------ //
  /**
   * Caches of the regex matches and the VSL matches found for a file, keyed by the file URI's SHA-1.
   */
  var matchesRegexMap: mutable.Map[String, ListBuffer[Tuple5[String, Int, Int, String, String]]] = mutable.Map()
  var matchesVslMap: mutable.Map[String, ListBuffer[Tuple5[String, Int, Int, String, String]]] = mutable.Map()

  var licenseVslArrRes = Some(KbSpider.getLicenseVslsNonSpdxRegexMit(sqlContext, url).collect)
  var licenseVslTupleArr: ListBuffer[(String, String)] = new ListBuffer()

  // Matches copyright markers or lines made up only of filler characters
  val copyrightEmptyRegexStr = "((?:copy\\W*right)|(?:\\s\\(c\\)\\s)|\u00A9|(?:&copy))" +
    "|" + "(?:^[.\\-\\s*=#+@$%!\"\\/\\\\]*$)"

  // This really common text in license headers
  val CommonPreambleItems = List(
    "all\\W*rights\\W*reserved",
    "derived\\W*from", "work\\W*by",
    "\\.(?:com|org|net)",
    "comment\\W*:|files:\\W*")

  val CommonPreambleItemsStr = CommonPreambleItems.mkString("|")

  /** The "preamble" is the text that appears before a match.  This map holds, per license
   *  UUID, an addon regex that is used along with the common preamble items to recognize
   *  preamble lines.
   */
  val preambleRegexStrAddonMap = HashMap[String, String](
    // BSD 2-clause
    "cc875133-df38-4806-9921-473e0ef01a87" -> "bsd\\W*(?:2\\W*clause)?\\W*licen[cs]e|licen[cs]e\\W*bsd",
    // BSD 3-clause
    "3d238144-44e6-450e-b523-3defbdaed9dc" -> "bsd\\W*(?:3\\W*clause)?\\W*licen[cs]e|licen[cs]e\\W*bsd",
    // BSD 4-clause
    "9f63ea0e-1486-40ff-844a-1536676b5400" -> "bsd\\W*(?:4\\W*clause)?\\W*licen[cs]e|licen[cs]e\\W*bsd",
    // ISC (similar to MIT and BSD 2-clause)
    "14b0b50b-acd2-4fc8-ac65-3b15f9e58260" -> "isc\\W*licen[cs]e|licen[cs]e\\W*isc",
    // MIT
    "ad705c59-6893-4980-bdbf-0837f1823cc4" -> "(?:mit|expat)\\W*licen[cs]e|licen[cs]e\\W*(?:mit|expat)")

  // VSL rows are read the same way, as (license UUID, VSL text) from columns 1 and 3.
  licenseVslArrRes.getOrElse(throw new RuntimeException("No license vsls!"))
    .map { x => licenseVslTupleArr += Tuple2(x.getString(1), x.getString(3)) }

  GeneralLicenses.log.info("licenseVslTupleArr: " + licenseVslTupleArr)

  /**
   * getLicenseMatchRegex is used to search a block of content to see if it has language the looks like
   * the license text for "license".  It also collects the preamble text (the matching lines
   * right before the match).
   *
   *  @param licenseUuid The UUID of the license.
   *  @param contents The content (text) of the file being searched.
   *  @param regexStr The regular expression to be used in the search for the license.
   *  @return A 5-tuple containing the license UUID, matching content starting position, matching
   *          content ending position, the matching content, and the preamble text followed by
   *          the matching content.
   */
  def getLicenseMatchRegex(licenseUuid: String, contents: String, regexStr: String,
    fileUri: String, dlSha1sum: String, fileUriSha1: String)
  : Option[Tuple5[String, Int, Int, String, String]] = {
    try {
      /** Using the license UUID, get the addons regex string to find preamble text
        * (that goes before the core license text) */
      // preambleRegexStrAddon = addon to the preamble regex used to increase certainty
      //                         and to ID the license
      val preambleRegexStrAddon: String = preambleRegexStrAddonMap.getOrElse(licenseUuid, "")

      val preambleRegexStr = if (preambleRegexStrAddon.isEmpty) { "(?i)" + copyrightEmptyRegexStr + "|" + CommonPreambleItemsStr }
      else {
        // "(?i): Regex is case-insensitive.
        "(?i)" + copyrightEmptyRegexStr + "|" + CommonPreambleItemsStr + "|" + preambleRegexStrAddon
      }

      /** The regex that matches content by searching contents for the regularExpression */
      val regex = new Regex(regexStr)
      /** The regex used to match preamble text */
      val preambleRegex = new Regex(preambleRegexStr)

      // Only the first match per license is reported. Later occurrences in the same contents are
      // ignored.
      val licMatch = regex.findFirstMatchIn(contents)

      // variables used to capture preamble data
      var licMatchPreamble: String = ""
      var licMatchPreambleSplit: Array[String] = Array()

      if (licMatch.isDefined) {
        /** The text before the match */
        licMatchPreamble = (if (licMatch.get.start > 0) contents.slice(0, licMatch.get.start - 1) else "")

        // Break up the preamble text into separate lines
        licMatchPreambleSplit = licMatchPreamble.split(Array('\n', '\r'))

        /** A stack used to place lines and then pop them to get them in LIFO (reverse) order */
        val stack = new mutable.ArrayStack[String]
        /** The builder for the preamble text followed by the matching text */
        val stringBldr = new StringBuilder()

        // Look for applicable comments (marking up preamble text) backwards from match
        try {
          // The search starts at the line nearest the match and walks upward.
          var idx = licMatchPreambleSplit.length - 1
          while (idx >= 0) {
            // If the preamble regex is found in the line of text, save it in the stack
            //  for later reversal
            preambleRegex.findFirstMatchIn(licMatchPreambleSplit(idx)) match {
              case Some(s) => {
                stack.push(licMatchPreambleSplit(idx))
              }
              case None => {
                // The first line that does not match ends the search. Only the unbroken run of
                // matching lines directly above the match is kept.
                throw LicenseRegexPreambleDone()
              }
            }

            idx -= 1
          }
        } catch {
          case ld: LicenseRegexPreambleDone => {
            // we're done trying to find preamble text
          }
        }

        // pop the stack and append the strings to rebuild the preamble text
        //  and also the actual match
        while (!stack.isEmpty) {
          // Popping reverses the backward walk, which restores the lines to their original
          // top-to-bottom order.
          stringBldr.append(stack.pop)
          stringBldr.append("\n")
        }

        // A blank line separates preamble and match only when there is a preamble. An empty
        // preamble still splits to one empty line, which pushes a stray "\n"; the final trim
        // removes it.
        if (stringBldr.length > 0) {
          stringBldr.append("\n")
        }

        // Put the matching text on for completeness
        stringBldr.append(licMatch.get.matched)

        // The tuple returned contains...
        //  1. The license's UUID
        //  2. Where the licence text match starts
        //  3. Where the licence text match ends
        //  4. The matching license text
        //  5. The applicable preamble text followed by the matching license text
        Some(Tuple5(licenseUuid, licMatch.get.start, licMatch.get.end, licMatch.get.matched, stringBldr.toString.trim()))
      } else {
        // No match, return None
        None
      }
    } catch {
      // Only LicenseRegexException is rewrapped with file details. Any other exception, such as
      // one from an invalid pattern, propagates as thrown.
      case e: LicenseRegexException => {
        throw LicenseRegexException("getLicenseMatchRegex> Regex match failed: " +
          "license UUID: " + licenseUuid + "\n\nregexStr: " + regexStr + "\n\n" +
          "dlSha1sum: " + dlSha1sum + "\n\nfileUriSha1: " + fileUriSha1 +
          "\n\nfileUri: " + fileUri + "\n")
      }
    }
  }

  /**
   * getLicenseMatchVsl is used to search a block of content to see if it has language the looks like
   * the license text for "license".
   *
   *  @param licenseUuid The UUID of the license.
   *  @param filteredContents The filtered content (text) of the file being searched.
   *  @param filteredVsl The string to be used in the search for the license.
   *  @return A 5-tuple containing the license UUID, matching content starting position, matching
   *          content ending position, the matching content, and an empty string.
   */
  def getLicenseMatchVsl(licenseUuid: String, filteredContents: String, filteredVsl: String,
    fileUri: String, dlSha1sum: String, fileUriSha1: String)
  : Option[Tuple5[String, Int, Int, String, String]] = {
    val msgStr = "getLicenseMatchVsl> license UUID: " + licenseUuid + "\n\nregexStr: " + filteredVsl + "\n\n" +
      "dlSha1sum: " + dlSha1sum + "\n\nfileUriSha1: " + fileUriSha1 + "\n\nfileUri: " + fileUri + "\n";
    // This logs once per VSL entry for every file searched.
    GeneralLicenses.log.info(msgStr)
    try {
      /** The content index where the VSL matches */
      val licMatchIdx: Int = filteredContents.indexOfSlice(filteredVsl)

      // indexOfSlice gives the first exact occurrence, and the end is exclusive. For example,
      // index 5 with a 12-character VSL gives end 17.
      if (licMatchIdx > -1) {
        // The tuple returned contains...
        //  1. The license's UUID
        //  2. Where the licence text match starts
        //  3. Where the licence text match ends
        //  4. The matching license text
        //  5. An empty string (no preamble text)
        Some(Tuple5(licenseUuid, licMatchIdx, licMatchIdx + filteredVsl.size, filteredVsl, ""))
      } else {
        // No match, return None
        None
      }
    } catch {
      case e: LicenseRegexException => {
        throw LicenseRegexException("getLicenseMatchRegex> Regex match failed: " +
          "license UUID: " + licenseUuid + "\n\nregexStr: " + filteredVsl + "\n\n" +
          "dlSha1sum: " + dlSha1sum + "\n\nfileUriSha1: " + fileUriSha1 +
          "\n\nfileUri: " + fileUri + "\n")
      }
    }
  }

  /**
   * getLicenseMatchesByRegex applies the regular expressions in licenseRegexTupleArr and the
   * VSLs in licenseVslTupleArr to search contents for OSS license language.
   *
   *  @param contents The content (text) of the file being searched.
   *  @return An array of 5-tuples containing the license UUID, matching content starting
   *          position, matching content ending position, the matching content, and the
   *          preamble text followed by the matching content.
   */
  def getLicenseMatchesByRegex(contents: String, fileUri: String, dlSha1sum: String,
    fileUriSha1: String)
  : Array[Tuple5[String, Int, Int, String, String]] = {
    /** A tuple5 list that gets returned after obtaining from matching on the license regexes and VSLs:
        1. The license's UUID
        2. Where the licence text match starts
        3. Where the licence text match ends
        4. The matching license text
        5. The applicable preamble text followed by the matching license text. */
    var matchingLicenseIds = new ListBuffer[Tuple5[String, Int, Int, String, String]]()

    // Null or empty contents return an empty array without touching either cache.
    if (contents != null && (!contents.isEmpty())) {
      // Matches are computed once per file URI SHA-1 and then served from the caches
      matchingLicenseIds =
        // Results are cached by fileUriSha1 alone. A later call with the same SHA-1 returns the
        // cached matches whatever contents it passes. The regex and VSL caches fill independently,
        // and ++ builds a new buffer, so the cached buffers are not altered.
        matchesRegexMap.getOrElseUpdate(fileUriSha1,
          licenseRegexTupleArr
          .flatMap(x => { getLicenseMatchRegex(x._1, contents, x._2, fileUri, dlSha1sum, fileUriSha1) })) ++
          matchesVslMap.getOrElseUpdate(fileUriSha1,
            licenseVslTupleArr
            .flatMap(x => {
              // The filtering is evaluated inside the flatMap, so it runs once per VSL entry.
              getLicenseMatchVsl(x._1,
                ParserCommon.doVslFiltering(contents), x._2,
                fileUri, dlSha1sum, fileUriSha1)
            }))

      matchingLicenseIds.toList.toArray
    } else {
      matchingLicenseIds.toList.toArray;
    }
  }

  // --------------------------- end of header regex stuff ------------------------------ //

}
