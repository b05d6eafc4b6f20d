/*
 * Smoke-tests configuration as a runnable App: logs the ZooKeeper quorum and the Postgres host,
 * user and port, then reads test candidates through KbSpider and prints up to 100 untruncated
 * rows.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.log4j.LogManager
import org.apache.spark.sql.SparkSession
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider

object TestConfig extends App { 

  val logger = LogManager.getRootLogger
  
  val spark = SparkSession.builder()
    .appName("TestConfig")
    .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
    .getOrCreate()
    

  logger.info(s"[CONFIG] Zookeeper Quorum ${Config.ZookeeperQuorum}")
  logger.info(s"[CONFIG] Postgres Host Brutus ${Config.PostgresHostBrutus}")
  logger.info(s"[CONFIG] Postgres DB User ${Config.PostgresDbUser}")
  logger.info(s"[CONFIG] Postgres DB Port ${Config.PostgresDbPort}")
  
  logger.info ("[TEST] Attempting to read from KB Spider...")
  /**
   * Reads via KbSpider.Url, not the UrlBrutus target used by the copy job.
   */
  val dfTestRead = KbSpider.getSlsTestCandidates(spark.sqlContext, KbSpider.Url)
  dfTestRead.show(100, false)

  spark.stop()
}
