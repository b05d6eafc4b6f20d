/*
 * Immutable row of thirteen fields describing one test file: key, location, contents, compression,
 * hashes, size.
 */
package com.garnorio.kb.hadoop.dld.spark

case class HBaseRecordTestWrite3(
  rk: String,
  example_file_uri: String,
  is_binary: Boolean,
  basename: String,
  contents: String,
  extn: String,
  is_compressed: Boolean,
  md5: String,
  sha1: String,
  size: Int,
  test_number: Int,
  full_name: String,
  uncompressed_contents: String
  )
