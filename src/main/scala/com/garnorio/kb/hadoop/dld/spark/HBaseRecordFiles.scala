package com.garnorio.kb.hadoop.dld.spark

//These get persisted to HBase
case class HBaseRecordFiles(
   rowkey: String,
   file_uri: String,
   is_binary: Boolean,
   is_directory: Boolean,
   is_other: Boolean,
   is_symlink: Boolean,
   last_mod_time_ms: Double,
   basename: String,
   download_sha1: String,
   extn: String,
   md5: String,
   sha1: String,
   size:Int
)
