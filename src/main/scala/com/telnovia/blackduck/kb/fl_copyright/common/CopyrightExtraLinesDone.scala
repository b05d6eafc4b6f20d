package com.telnovia.blackduck.kb.fl_copyright.common

/**
 * Defaults: empty message, null cause.
 */
case class CopyrightExtraLinesDone(
  message: String = "",
  cause: Throwable = None.orNull
) extends Exception(message, cause)
