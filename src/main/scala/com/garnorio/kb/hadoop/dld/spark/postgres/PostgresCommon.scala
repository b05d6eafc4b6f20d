/*
 * Runs SQL on Postgres through Spark's JDBC reader: runTmp wraps any statement as a derived table
 * named tmp, and getBounds uses it to fetch a column's min and max.
 */
package com.garnorio.kb.hadoop.dld.spark.postgres

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext

class PostgresCommon {
   
}

object PostgresCommon {

  /** Running a query on Postgres, wrapped as a 'tmp' subquery table */
  def runTmp(sqlContext: SQLContext, url: String, sqlQuery: String, connectionProperties: java.util.Properties): DataFrame = {
    val tmp = sqlContext.read.jdbc(url, s"($sqlQuery) as tmp", connectionProperties)
    tmp
  }

  /** Get min/max of a table/column */
  def getBounds(sqlContext: SQLContext, url: String, table: String, whereClause: String /*no where*/ , partitionColumn: String, connectionProperties: java.util.Properties): Array[Long] = {
    // A null or blank filter gives no clause; otherwise pass only the condition, since "where" is
    // prepended here.
    val where = if (whereClause == null || whereClause.trim.isEmpty) "" else s"where $whereClause"
    val sql = s"""|
                      |select min($partitionColumn) as min, max($partitionColumn) as max
                      |from $table
                      |$where""".stripMargin
    val df = runTmp(sqlContext, url, sql, connectionProperties).collect()(0)
    // A null min or max, as from an empty table, unboxes to 0, so no matching rows yields [0, 0];
    // values that are not Long fail the cast.
    val arr = Array(df.get(0).asInstanceOf[Long], df.get(1).asInstanceOf[Long])
    arr
  }

}
