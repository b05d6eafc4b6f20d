package com.telnovia.blackduck.kb.fl_copyright.common

import java.util.regex.Pattern
import scala.collection.mutable.ArrayBuffer
import scala.util.matching.Regex
import org.slf4j.LoggerFactory
import com.garnorio.kb.hadoop.dld.spark.parsers.ParserCommon

object CopyrightParser {
  val logger = LoggerFactory.getLogger(getClass)

  val UnicodeSpaceEscStr = "\\u0020"
  val SpacedPipe = " | "

  val MatchDataExtraBytes = 256

  val MatchFilterMap = Map(
    "Copyright (C) <year>  <name of author>".toLowerCase() -> true,
    "(C) year name of author".toLowerCase() -> true,
    "Copyright (C) year name of author".toLowerCase() -> true,
    "Copyright (C)".toLowerCase() -> true,
    "Copyright (C) 19xx name of author Gnomovision comes with".toLowerCase() -> true,
    "Copyright (C) 19yy".toLowerCase() -> true,
    "Copyright (c) 4-digit year, Company or Person".toLowerCase() -> true
  )

  val CopyrightFilterItems = List(
    // What follows "Copyright" and its variations above
    "notices?",
    "owners?",
    "ownership",
    "licen(?:s|c)es?",
    "rights?",
    "statements?",
    "styles?",
    "terms?",
    "holders?",
    "laws?",
    "the" + UnicodeSpaceEscStr + "library",
    "the" + UnicodeSpaceEscStr + "software",
    "interest",
    "disclaimer",
    // What preceeds "Copyright"
    "on",
    "\\W*this" + UnicodeSpaceEscStr + "program",
    "\"",
    "permission",
    // Special punctuation
    "\\.",
    // Special cases
    "treaty",	// Others
    "are" + UnicodeSpaceEscStr + "not",
    "-like",
    "if",
    "and",
    "\"" + UnicodeSpaceEscStr + "line" + UnicodeSpaceEscStr + "and" + UnicodeSpaceEscStr + "a" + UnicodeSpaceEscStr + "pointer",
    ",",
    "\\[",
    "\\]",
    "\\.html",
    "\\W+they\\W+",
    "z_deflate_copyright|z_inflate_copyright|\\#\\W*define\\W+"
  )

  val CopyrightFilterItemsStr = CopyrightFilterItems.mkString(SpacedPipe)

  val CopyrightParenStyleFilterItems = List(
      "You",
      "<?year>?",
      "\\W*this" + UnicodeSpaceEscStr + "program",
      "\\W+allow",
      "[{}=;:\\[\\])+\\-.]",
      "\\W*do",
      "\\W*$",
      ",",
      "\\W+they\\W+",
      "\\W+mapper\\W+",
      "\\W+ObjectMapper\\W+",
      "\\&\\&",
      "\\|\\|",
      "===\\?"
  )

  val CopyrightParenStyleFilterItemsStr = CopyrightParenStyleFilterItems.mkString(SpacedPipe)

  val CopyrightHolderFilterItems = List(
    // What follows Copyright statement's "Holder"
    " the library, and",
    "<?year>?"
  )

  val CopyrightHolderFilterItemsStr = CopyrightHolderFilterItems.mkString(SpacedPipe)

  val CopyrightBaseRegexStr = s"""(
                                    (
                                      (?: (?: copy\\W*right) (?! \\W* (?: ${CopyrightFilterItemsStr} ) )) |               # Handle "copyright" and variations
                                      (?: \\s* \\(c\\) \\s*) (?! \\W* (?: ${CopyrightParenStyleFilterItemsStr} )) |       # Handle (c) and variations
                                      (?: \\u00A9) |                                                                      # Handle Unicode copyright symbol
                                      (?: &copy)                                                                          # Handle HTML copyright symbol

                                      \\W*
                                    )+                                                                                    # They can combine, e.g. Copyright (c)

                                    ( \\W+ [.\\w\\-,${UnicodeSpaceEscStr}\\t@:;="<>\\\\/()]+ )  (?! \\W* (?: ${CopyrightHolderFilterItemsStr} ))   # Collect years, companies, people, etc.
                                 )
                                 # | (?:^[.\\-\\s*=#+@$$%!"\\/]*$$)"""

  // These tokens must appear on lines after a copyright
  // statement, in its "Extra" part, for the lines to be considered part
  // of the copyright
  val CopyrightAcceptableExtraItems = List(
    "redistributions?",
    "permissions?",
    "disclaimers?",
    "distributions?",
    "(?:neither|nor)",
    "endorse",
    "developed",
    "promote",
    "conditions?",
    "advertising",
    "acknowledgement",
    "substantial",
    "documentation"
  )

  val CopyrightAcceptableExtraItemsStr = CopyrightAcceptableExtraItems.mkString(SpacedPipe)
  val CopyrightAcceptableExtraItemsRegex = new Regex("(?x)" + CopyrightAcceptableExtraItemsStr)

  val AuthorBaseRegexStr = s"""( (?: written \\W* by | @author | authors?: | authored \\W* by | copywrited \\W* free \\W* software \\W* by) \\W+ .+? ) $$"""

  def parseForCopyright(source : String) : Array[(String, Int, Int, String)]=
  {
    val matches = new ArrayBuffer[(String, Int, Int, String)]
    logger.debug("About to parse contents:\n%s".format(source))

    val CopyrightPattern = Pattern.compile(CopyrightBaseRegexStr, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE)
    val matcher = CopyrightPattern.matcher(source)

    while (matcher.find()) {
      var m = matcher.group(1)
      val start = matcher.start(1) + m.indexWhere(_ > ' ')
      m = m.trim()	// Remove any spaces at the beginning and end
      val end = start + m.length
      
      if ((MatchFilterMap contains m.toLowerCase()) ||
          specialCaseMatchFilter(m)) {
        logger.debug("*** Filtering match out")
      }
      else {
        matches += ((m, start, end, getExtraMatchData(source, end)))
      }
    }
    return matches.toArray
  }

  def parseForAuthor(source : String) : Array[(String, Int, Int, String)]=
  {
    val matches = new ArrayBuffer[(String, Int, Int, String)]
    logger.debug("About to parse contents for author:\n%s".format(source))

    val AuthorPattern = Pattern.compile(AuthorBaseRegexStr, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE)
    val matcher = AuthorPattern.matcher(source)

    while (matcher.find()) {
      val start = matcher.start()
      var m = matcher.group(1)
      m = m.trim()	// Remove any spaces at the beginning and end
      val end = start + m.length
      
      matches += ((m, start, end, getExtraMatchData(source, end)))
    }

    return matches.toArray
  }

  def containsAcceptableToken(line: String): Boolean = {
		val m = CopyrightAcceptableExtraItemsRegex.findFirstMatchIn(line.toLowerCase())		
		var mStr = ""
		if (m.nonEmpty) {
		  mStr = m.get.group(0) 		
		}
		return m.nonEmpty
  }

  // Resolve the ending indexes for copyrights where they can spread to
  // multiple lines.
  //
  // Return value is an array of tuples possibly with new endings:
  //
  //     (matchedStr, start, origEnd, extraSpacesStr, newEnd, extraCopyrightStr, delimStr)
  def resolveCopyrightEnds(source: String,
    copyrightsFoundArr: Array[(String, Int, Int, String)],
    numBlankOrNonWordLinesAllowed: Int): Array[(String, Int, Int, String, Int, String, String)] = {

    val resolvedCopyrightsFound = new ArrayBuffer[(String, Int, Int, String, Int, String, String)]
    
    // Use regex to find lines that are "empty" (which includes non-word characters)
		val NonWordRegex = "^\\W+$".r // Only non-word characters
		
    // Nothing to resolve for an empty array
    if (copyrightsFoundArr.nonEmpty) {
      val maxIndex = copyrightsFoundArr.size - 1
      for (idx <- (0 to maxIndex)) {
        val extraCopyrightStrBuf = new StringBuffer()
        var numBlankOrNonWordLines = 0
        var numOkTokenSkippedLines = 0
        var hitLineEndingColon = false
        val start = copyrightsFoundArr(idx)._2
        val origEnd = copyrightsFoundArr(idx)._3
        var foundEnd = copyrightsFoundArr(idx)._3

        // Calculate substring starting after copyright statement and going to next match
        var nextStart = -1
        if (idx < maxIndex) {
          // Not last copyright in list so go until next copyright
          nextStart = copyrightsFoundArr(idx + 1)._2
        }
        else {
          // Is last copyright in list so go until end of file
          nextStart = source.size - 1
        }
        
        val substrSlice = source.slice(foundEnd, nextStart+1)
				var substrSplitArr = substrSlice.split("\n\r|\r\n|\n|\r")
				
				var delimArrRegex = """(?m)(\n\r|\r\n|\n|\r)""".r
				var delimArr = (delimArrRegex findAllMatchIn substrSlice).toArray
				  
				var firstDelim : String = null
				if (delimArr.size > 0) {
				  firstDelim = delimArr(0).toString
				  
				  // Skip to rest of lines after copyright statement
				  substrSplitArr = substrSplitArr.slice(1, if (idx < maxIndex) substrSplitArr.size - 1 else substrSplitArr.size)
				  delimArr = delimArr.slice(1, delimArr.size)
			  
				  try {
  				  for (i <- 0 to substrSplitArr.size - 1) {
  					  val curLineIsBlank = substrSplitArr(i) == ""
    		      val curLineHasOkExtraToken = containsAcceptableToken(substrSplitArr(i))	  
    		      var prevLineEndsWithColon = false
    		      var prevLineHasOkExtraToken = false
    		      if (i > 0) {
      		      prevLineEndsWithColon = substrSplitArr(i-1).endsWith(":")
      		      prevLineHasOkExtraToken = containsAcceptableToken(substrSplitArr(i-1))	  
    		      }
    		      
    		      if (prevLineEndsWithColon) {
    		        hitLineEndingColon = true
    		      }
    		      
  				    val nonWordRegexMatch = NonWordRegex.findFirstMatchIn(substrSplitArr(i)) != None
    		      
  					  // Non-word chars allowed only if the previous line didn't end with a colon
    		      if ((nonWordRegexMatch || curLineIsBlank) && 
    		        (!prevLineEndsWithColon && (!hitLineEndingColon || !prevLineHasOkExtraToken))) {
  						  numBlankOrNonWordLines += 1
  					  }
    		      
    		      // Stop if we've run into a number of lines that don't contain copyright contents
  					  if (numBlankOrNonWordLines > numBlankOrNonWordLinesAllowed) {
  						  throw new CopyrightExtraLinesDone()
  					  }
  					  
  					  // Stop if we previously hit a line ending with a colon and the current line 
  					  // has no acceptable token and is neither blank nor non-word only
  					  if (hitLineEndingColon && !curLineHasOkExtraToken && 
  					    !nonWordRegexMatch && !curLineIsBlank) {
  					  	  throw new CopyrightExtraLinesDone()
  					  }

  					  extraCopyrightStrBuf.append(substrSplitArr(i))
  					  if (delimArr.isDefinedAt(i)) {
  					    extraCopyrightStrBuf.append(delimArr(i).group(1))
  					  }					
  				  }
				  }
				  catch {	
				    case et: CopyrightExtraLinesDone => 
				      // Stop collecting extra lines
				  }
				}

        var extraCopyrightStr = extraCopyrightStrBuf.toString
        val extraCopyrightStrLen = extraCopyrightStr.size
        val extraCopyrightVslFilteredStr = ParserCommon.doVslFiltering(extraCopyrightStr)
        val LicenseSnippetApacheResMatchVslFilteredStr = ParserCommon.doVslFiltering(Utils.LicenseSnippetApacheResMatch)
        if (extraCopyrightVslFilteredStr.endsWith(LicenseSnippetApacheResMatchVslFilteredStr)) {
          val LicenseSnippetApacheAddToUse = if (Utils.LicenseSnippetApacheAdd.contains("*")) Utils.LicenseSnippetApacheAdd else Utils.LicenseSnippetApacheAdd.replaceAll("\\*", "")
          extraCopyrightStr = extraCopyrightStr + Utils.LicenseSnippetApacheAdd
        }

  			foundEnd += extraCopyrightStrLen
  			if (idx < maxIndex && foundEnd >= nextStart) {
  				foundEnd = nextStart - 1
  			}
  			
  			resolvedCopyrightsFound += (
  			  (copyrightsFoundArr(idx)._1,
  			   start, origEnd,
  			   "",		// Cannot get extra spaces from this function
  			   foundEnd, extraCopyrightStr,
  			   firstDelim))
      }
    }
    
    return resolvedCopyrightsFound.toArray
  }
  
  def getExtraMatchData(text : String, end : Int) : String =
  {
    val ExtraMatchData = new String("")
    
    return ExtraMatchData
  }

  // Filter out certain special cases
  def specialCaseMatchFilter(m : String) : Boolean =
  {
    val mLower = m.toLowerCase()
  
    if (mLower.contains("&copy")) {
      if (mLower.contains("menutrans") || mLower.contains("<tab>\"")) {
        return true
      }
    }
    else {
      if (mLower.contains("zoomoutTitle:".toLowerCase()) || mLower.contains("this.") ||
          (mLower.matches(".*?\\}\\W*else.*?")) ||
          (mLower.matches(".*?\\),t.*?")))
      {
        return true
      } 
    }
  
    return false
  }

}
