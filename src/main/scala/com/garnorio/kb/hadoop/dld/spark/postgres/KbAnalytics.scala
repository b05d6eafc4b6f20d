/*
 * Loads the projects with the highest total release usage from a Postgres analytics database into
 * a Spark DataFrame over JDBC. The URL and connection properties are built once, when the object
 * is first used, and getTopXProjects reuses them for every read.
 */
package com.garnorio.kb.hadoop.dld.spark.postgres

import java.util.Properties

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.Utils

object KbAnalytics {

  val log = LogManager.getRootLogger
  log.setLevel(Level.INFO)
  
  val HdfsPasswordFileIntstg = "hdfs://intstg/hub/pw/pass_kbanalytics.dat"
  val HdfsPasswordFileIntprd = "hdfs://intprd/hub/pw/pass_kbanalytics.dat"
  val LocalPasswordFilePathRel = "pass_kbanalytics.dat"

  val KbAnalyticsPassword = Utils.getDbPassword(HdfsPasswordFileIntstg, HdfsPasswordFileIntprd, LocalPasswordFilePathRel)

  val Url = s"jdbc:postgresql://${Config.PostgresHostKbAnalytics}:${Config.PostgresDbPort}/${Config.PostgresDbKbAnalytics}"

  val connectionProperties = new Properties();
  connectionProperties.put("user", Config.PostgresDbUser)
  // Calls get on the password lookup result, so setting up the object fails here if the lookup
  // yields no value.
  connectionProperties.put("password", KbAnalyticsPassword.get)
  connectionProperties.put("driver", "org.postgresql.Driver")
  
  def getTopXProjects(sqlContext: SQLContext, numProjects: Int): DataFrame = {
    // The query is parenthesised and aliased so read.jdbc accepts it as a table; numProjects is
    // spliced in as text, so 10 gives LIMIT 10 and at most ten project_id rows.
    val query = s"""
         | (
         | SELECT kbr.project_id
         | FROM kb_release_usage AS kbru
         | JOIN kb_release AS kbr ON (kbr.uuid = kbru.uuid)
         | GROUP BY kbr.project_id
         | ORDER BY sum(kbru.usagecount) DESC
         | LIMIT $numProjects
         | ) as x
         |""".stripMargin

    sqlContext.read.jdbc(Url, query, connectionProperties)
  }
  
}
