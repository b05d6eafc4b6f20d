package org.apache.spark.sql.execution.datasources.hbase

import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.spark.{HBaseContext, LatestHBaseContextCache}
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}
import org.apache.spark.sql.sources.BaseRelation

/** The HBase data source under the name the jobs use; hbase-spark's connector does the work. */
object HBaseTableCatalog {
  val tableCatalog = "catalog"
  val newTable = "newtable"
}

/** Resolved by Spark from the format "org.apache.spark.sql.execution.datasources.hbase". */
class DefaultSource extends org.apache.hadoop.hbase.spark.DefaultSource {

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    ensureContext(sqlContext)
    super.createRelation(sqlContext, parameters)
  }

  override def createRelation(sqlContext: SQLContext, mode: SaveMode, parameters: Map[String, String],
                              data: DataFrame): BaseRelation = {
    ensureContext(sqlContext)
    super.createRelation(sqlContext, mode, parameters, data)
  }

  /** hbase-spark reads its connection from the latest HBaseContext: build one from the hbase.* Spark settings. */
  private def ensureContext(sqlContext: SQLContext): Unit = synchronized {
    if (LatestHBaseContextCache.latest == null) {
      val conf = HBaseConfiguration.create()
      sqlContext.sparkContext.getConf.getAll.filter(_._1.startsWith("hbase.")).foreach { case (k, v) => conf.set(k, v) }
      new HBaseContext(sqlContext.sparkContext, conf)
    }
  }
}
