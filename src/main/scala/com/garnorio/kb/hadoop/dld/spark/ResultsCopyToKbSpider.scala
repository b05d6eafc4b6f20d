/*
 * Copies rows from an HBase table into a relational table over JDBC as a one-shot Spark job. main
 * requires source and destination names, builds a session pointed at the configured ZooKeeper
 * quorum, reads the source through an HBase catalog using column family "m", then writes the
 * DataFrame with KbSpider's URL and connection properties.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.sql.SparkSession
import org.apache.log4j.LogManager
import org.apache.log4j.Level
import java.util.Properties
import org.apache.spark.storage.StorageLevel
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider

object ResultsCopyToKbSpider {

   val secondColFam = "m"
  def main(args: Array[String]): Unit = {
		  val log = LogManager.getRootLogger
			log.setLevel(Level.INFO)
        
        // Both table names are positional and required; a missing one fails before any Spark
        // session is created.
        if (!(args.isDefinedAt(0))) {
      throw new RuntimeException("No source table specified.")
    }

    if (!(args.isDefinedAt(1))) {
      throw new RuntimeException("No destination table specified.")
    }

    val SrcReadTableName = args(0)
    val DestWriteTableName = args(1)

    log.info(s"src: $SrcReadTableName, dest: $DestWriteTableName")

    val spark = SparkSession.builder()
      .appName("ResultsCopyToKbSpider")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    val sc = spark.sparkContext
    
    import spark.sqlContext.implicits._
    
    val sqlContext = spark.sqlContext    
    
		val prop = new Properties()	
		/**
		 * MEMORY_ONLY means partitions that don't fit are recomputed from HBase rather than
		 * spilled to disk.
		 */
		val LicData = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogAltResultData(SrcReadTableName,secondColFam)).persist(StorageLevel.MEMORY_ONLY)		
    
		// The default save mode is ErrorIfExists, so the write fails if the destination table
		// already exists.
		LicData.write.jdbc(KbSpider.UrlBrutus, DestWriteTableName, KbSpider.connectionProperties)
		
		spark.stop(); //End the context
  }
    
}
