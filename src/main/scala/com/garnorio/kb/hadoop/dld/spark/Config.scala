/*
 * Loads a Java properties file named by the PROPS_FILE environment variable once, on first access
 * to the object, and exposes Postgres and ZooKeeper settings read from it as string fields.
 */
package com.garnorio.kb.hadoop.dld.spark

import scala.io.Source

object Config {
  val PropertiesFilePath = sys.env.get("PROPS_FILE")
  /**
   * Must stay above the fields below, because vals initialize in order and reading Properties
   * earlier would see null.
   */
  val Properties = loadProperties(PropertiesFilePath)

  /**
   * getProperty returns null for an absent key, so any of these fields may be null.
   */
  val PostgresDbKbAnalytics = Properties.getProperty("postgres.db.kb.analytics")
  val PostgresDbKbSpider = Properties.getProperty("postgres.db.kb.spider")
  val PostgresDbUser = Properties.getProperty("postgres.db.user")
  val PostgresDbPort = Properties.getProperty("postgres.db.port")
  val PostgresHostBrutus = Properties.getProperty("postgres.host.brutus")
  val PostgresHostCassius = Properties.getProperty("postgres.host.cassius")
  val PostgresHostProspero = Properties.getProperty("postgres.host.prospero")
  val PostgresHostKbTest = Properties.getProperty("postgres.host.kbtest")
  val PostgresHostKbAnalytics = Properties.getProperty("postgres.host.kbanalytics")

  val ZookeeperQuorum = Properties.getProperty("zookeeper.quorum")

  def loadProperties(propsPath: Option[String]): java.util.Properties = {
    val properties = new java.util.Properties()
    try {
      // With PROPS_FILE unset, get throws, and the catch below wraps that error.
      val propsFile = Source.fromFile(propsPath.get)
      try properties.load(propsFile.bufferedReader()) finally propsFile.close()
      return properties
    } catch {
      case ex: Exception => throw new RuntimeException(s"Properties file not found! $propsPath", ex)
    }
  }

}
