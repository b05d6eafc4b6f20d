package com.garnorio.kb.hadoop.dld.spark

//These get persisted to HBase
case class HBaseRecordTestWrite (
   rk: String,
   example_file_uri: String,
   is_binary: Boolean,
   basename: String,
   contents: String,
   extn: String,
   is_compressed:Boolean,
   md5: String,
   sha1: String,
   size: Int,
   test_number: Int,
   full_name: String,
   uncompressed_contents: String
)
