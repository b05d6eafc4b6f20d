/*
 * Exception type whose message defaults to empty and cause to null, both passed to Exception.
 */
package com.garnorio.kb.hadoop.dld.spark

case class FileUriIscanConvDoneException(message: String = "",
                                         cause: Throwable = null) extends Exception(message, cause)
