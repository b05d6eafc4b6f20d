package com.garnorio.kb.flld.common

object HbaseCommon {

  /** Type string of a fingerprint match (licensescanner BucketMatch) among the license scan results. */
  val PrefixBucketMatch = "BucketMatch"
}
