/*
 * Checks each license match stored in HBase against the license list the KB holds for its channel
 * release, printing counts and rows of agreement and disagreement. main loads the HBase results
 * through an SHC catalog and two KB tables over JDBC via KbSpider, caching each and registering it
 * as a temp view. Each comparison query maps match_lic_uuid to a license_id through the license
 * view, finds the release by cr_rel_id, and tests whether that id is in the release's license_ids
 * array.
 */
package com.garnorio.kb.hadoop.dld.spark

import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider

import org.apache.spark.sql._

import org.apache.spark.storage.StorageLevel

class CentosRedhatResultsAnalysis

object CentosRedhatResultsAnalysis {
  
  val SrcReadTableName = "centos_rh_lic_results_full_by_kbr_crfti"
  val DestWriteTableName = "centos_rh_lic_results_full_by_kbr_crfti_analysis"  // Choose an HBase table name that does NOT already exist.
  val secondColFam = "m"

  def main(args: Array[String]) = {

    val spark = SparkSession.builder()
        .appName("CentosRedhatLicResultsAnalysis")
        .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
        .getOrCreate()
    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext
    import sqlContext.implicits._

    HbaseCommon.registerHbaseConversionUdfs(spark);
    
    // Register UDFs to convert 'file_uri' into Iscan join components.
    spark.udf.register("convertFileUriToIscanComponentsWrapper", (fileUri: String) => Utils.convertFileUriToIscanComponentsWrapper(fileUri))
    
    spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))
    
    // Load the Centos Redhat license results into a dataframe.
    var dfCentosRedhatLicData = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogCentosRedhatLicResults(SrcReadTableName, secondColFam))
        .persist(StorageLevel.MEMORY_ONLY)
    // Persisted MEMORY_ONLY because several queries below scan it; partitions that don't fit in
    // memory are recomputed from the source rather than spilled.
    dfCentosRedhatLicData.createOrReplaceTempView("centos_rh_lic_data")
    
    // Load KB data
    val jdbcChannelReleaseDF = KbSpider.getChannelReleasesWithLicenseArrayCentosRedhat(sqlContext, KbSpider.Url)
        .persist(StorageLevel.MEMORY_ONLY)
    jdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release_centos_rh")

    val jdbcLicenseDF = KbSpider.getLicenseTable(sqlContext, KbSpider.Url)
        .persist(StorageLevel.MEMORY_ONLY)
    jdbcLicenseDF.createOrReplaceTempView("tmp_license_license")

    // The inner joins drop any result whose match_lic_uuid has no license row or whose cr_rel_id
    // has no KB release. So num_matches plus num_wrong_matches can be smaller than the number of
    // rows in centos_rh_lic_data.
    sqlContext.sql("""|
                              |select count(*) as num_matches
                              |from centos_rh_lic_data as c
                              |join tmp_license_license as res_l on (c.match_lic_uuid = res_l.uuid)
                              |join tmp_channel_release_centos_rh as cr on (c.cr_rel_id = cr.channel_release_id)
                              |where array_contains(cr.license_ids, res_l.license_id)
                              |""".stripMargin).show(false)
    // Prints the matching rows with every column of all three joined views, tagged with the
    // literal 'matches'.
    sqlContext.sql("""|
                              |select *, cr.license_ids, 'matches'
                              |from centos_rh_lic_data as c
                              |join tmp_license_license as res_l on (c.match_lic_uuid = res_l.uuid)
                              |join tmp_channel_release_centos_rh as cr on (c.cr_rel_id = cr.channel_release_id)
                              |where array_contains(cr.license_ids, res_l.license_id)
                              |""".stripMargin).show(false)
    
    // If license_ids is null, array_contains yields null and so does its negation, so that row
    // counts in neither this query nor the one above.
    sqlContext.sql("""|
                              |select count(*) as num_wrong_matches
                              |from centos_rh_lic_data as c
                              |join tmp_license_license as res_l on (c.match_lic_uuid = res_l.uuid)
                              |join tmp_channel_release_centos_rh as cr on (c.cr_rel_id = cr.channel_release_id)
                              |where not array_contains(cr.license_ids, res_l.license_id)
                              |""".stripMargin).show(false)
    // Keeps only the result columns plus the release's license_ids, so each wrong match can be
    // read against the licenses the KB expects.
    sqlContext.sql("""|
                              |select c.*, cr.license_ids, 'wrong_matches'
                              |from centos_rh_lic_data as c
                              |join tmp_license_license as res_l on (c.match_lic_uuid = res_l.uuid)
                              |join tmp_channel_release_centos_rh as cr on (c.cr_rel_id = cr.channel_release_id)
                              |where not array_contains(cr.license_ids, res_l.license_id)
                              |""".stripMargin).show(false)
          
    // Counts distinct release uuids across the whole KB view, including releases with no rows in
    // the HBase results.
    sqlContext.sql("""|
                              |select count(distinct cr.uuid) as num_dist_cr_uuid
                              |from tmp_channel_release_centos_rh as cr
                              |""".stripMargin).show(false)

    spark.stop()
  }

}
