/*
 * Measures how MIT license search results from an HBase table spread across knowledge-base
 * releases. It loads that table and several release tables over JDBC, caches each in memory and
 * registers it as a temp view. SQL over these views then prints a distinct kr_id count and, for
 * each kb release, the pairs found against an overall templated total.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import org.apache.spark.storage.StorageLevel

class MitResultsAnalysis {

}

object MitResultsAnalysis{

  val SrcReadTableName = "mit_license_results_top_1000_2"
  val DestWriteTableName = "mit_license_results_top_1000_2_analysis"

  val secondColFam = "m"


  def main(args: Array[String]){

    val spark = SparkSession.builder
      .appName("MitResultsAnalysis")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()
    val sc = spark.sparkContext
    import spark.implicits._
    val sqlContext: org.apache.spark.sql.SQLContext = spark.sqlContext
    val url = KbSpider.UrlBrutus
    HbaseCommon.registerHbaseConversionUdfs(spark)
    spark.udf.register("convertFileUriToIscanComponentsWrapper", (fileUri: String) => Utils.convertFileUriToIscanComponentsWrapper(fileUri))
    spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))

    val LicData = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogAltResultData(SrcReadTableName, secondColFam)).persist(StorageLevel.MEMORY_ONLY)
    LicData.createOrReplaceTempView("lic_data")

    val jdbcKbReleaseDF = KbSpider.getKbReleases(sqlContext, url).persist(StorageLevel.MEMORY_ONLY)
    jdbcKbReleaseDF.createOrReplaceTempView("tmp_kb_release")

    val jdbcChannelReleaseDF = KbSpider.getChannelReleases(sqlContext, url).persist(StorageLevel.MEMORY_ONLY)
    jdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release")

    val jdbcKbRelTemplatedDF = KbSpider.getKbReleasesWithTemplatedLicenses(sqlContext, url).persist(StorageLevel.MEMORY_ONLY)
    jdbcKbRelTemplatedDF.createOrReplaceTempView("tmp_kb_rel_tl")
    // The count runs the first scan, which fills the cache, and yields one driver-side number that
    // is later stamped on every kb release row as the same overall total.
    val numKbRelTemplated = jdbcKbRelTemplatedDF.count()

    // Prints the number of distinct kr_id values in the HBase results, and show(false) keeps cell
    // values untruncated.
    sqlContext.sql("""|
                              |select count(distinct kr_id)
                              |from lic_data
                              |""".stripMargin).show(false)

    // number of kb releases with templated licenses found via mit iscan search
    val sqlResKbrTemplateLicCountInt = sqlContext.sql("""|
                              |select cr.kb_release_id, count(*) as num_cr_tl_pairs_found_in_kbr
                              |from lic_data as ld
                              |join tmp_channel_release as cr on (ld.cr_rel_id = cr.channel_release_id)
                              |group by cr.kb_release_id
                              |""".stripMargin)
                              .withColumn("total_num_kbr_tl_pairs", lit(numKbRelTemplated))
                              .persist(StorageLevel.MEMORY_ONLY)
    // Each row holds one kb_release_id with the number of result rows whose cr_rel_id matched one
    // of its channel releases, so three matching results give 3.
    sqlResKbrTemplateLicCountInt.createOrReplaceTempView("kbr_template_lic_count_int")

    // The join repeats each count once per channel release of that kb release, and grouping on
    // kb_release_id plus both count columns collapses the repeats to one printed row per kb
    // release.
    sqlContext.sql("""|
                              |select num_cr_tl_pairs_found_in_kbr, total_num_kbr_tl_pairs
                              |from kbr_template_lic_count_int as c
                              |join tmp_channel_release as cr on (c.kb_release_id = cr.kb_release_id)
                              |group by cr.kb_release_id, num_cr_tl_pairs_found_in_kbr, total_num_kbr_tl_pairs
                              |""".stripMargin).show(false)




    // Stopping the session comes after every show has run, because each query reads views
    // registered on it.
    spark.stop()

  }

}
