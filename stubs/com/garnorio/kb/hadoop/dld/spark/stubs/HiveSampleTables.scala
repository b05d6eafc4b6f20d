/*
 * Loader (not a stand-in): creates the two Hive tables that analysis.IscanDlAuditor reads,
 * <schema>.project_metadata and <schema>.iscan_dws (schema = first argument, default "iscan"), in
 * the local Hive metastore, from src/test/resources/spark/hive/<table>.json. Their data goes under
 * the job's warehouse directory on the mini HDFS that HBaseMiniCluster starts with "yarn" (host
 * "intprd", see src/test/resources/spark/hosts-yarn).
 */
package com.garnorio.kb.hadoop.dld.spark.stubs

import org.apache.spark.sql.SparkSession

object HiveSampleTables {

  def main(args: Array[String]): Unit = {
    val schema = args.headOption.getOrElse("iscan")
    val spark = SparkSession.builder().appName("HiveSampleTables")
      .config("spark.sql.warehouse.dir", "hdfs://intprd/user/hive/warehouse")
      .enableHiveSupport().getOrCreate()
    spark.sql(s"create database if not exists $schema")
    for (table <- Seq("project_metadata", "iscan_dws")) {
      val df = spark.read.json(s"src/test/resources/spark/hive/$table.json")
      df.write.mode("overwrite").saveAsTable(s"$schema.$table")
      println(s"$table.json -> $schema.$table: ${df.count()} rows")
    }
    spark.stop()
  }
}
