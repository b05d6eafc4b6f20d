package com.garnorio.kb.hadoop.dld.spark.parsers

object ParserCommon {
  val NonWordCharRegex = """\W""".r

  // Lowercases the text and strips every non-word character
  def doVslFiltering(item: String) = {
    if (item == null)
      null
    else
      // Java's \W is ASCII-only here, so accented letters are removed too.
      NonWordCharRegex.replaceAllIn(item.toLowerCase(), "")
  }
}
