/*
 * Runs a Spark job that reads license match results from an HBase table through an SHC catalog and
 * prints the raw rows for one channel release. main builds a session pointed at the configured
 * ZooKeeper quorum and registers the HBase conversion UDFs and two path UDFs. It then exposes the
 * loaded dataframe as the temp view centos_rh_lic_data, runs one SQL query against it and stops
 * the session.
 */
package com.garnorio.kb.hadoop.dld.spark

import org.apache.spark.sql._

class CentosRedhatRawResultsAnalysis

object CentosRedhatRawResultsAnalysis {
  
  val SrcReadTableName = "centos_rh_license_results_full4"
  val DestWriteTableName = "centos_rh_lic_results_full4_raw_analysis"  // Choose an HBase table name that does NOT already exist.
  /**
   * Column family passed with the source table name to build the SHC read catalog.
   */
  val secondColFam = "m"

  def main(args: Array[String]) = {

    val spark = SparkSession.builder()
        .appName("CentosRedhatRawLicResultsAnalysis")
        .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
        .getOrCreate()
    val sc = spark.sparkContext
    val sqlContext = spark.sqlContext
    import sqlContext.implicits._

    HbaseCommon.registerHbaseConversionUdfs(spark);
    
    // Register UDFs to convert 'file_uri' into Iscan join components.
    spark.udf.register("convertFileUriToIscanComponents", (fileUri: String) => Utils.convertFileUriToIscanComponents(fileUri))
    
    // Each registered UDF wraps the Utils method of the same name, so SQL run in this session can
    // call it by that name.
    spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))
    
    // Load the Centos Redhat license results into a dataframe.
    var dfCentosRedhatLicData = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogCentosRedhatLicResults(SrcReadTableName, secondColFam))
    // The query below selects from this view name, so the two must stay in step. It keeps only
    // rows with cr_rel_id 18154389 and turns a null extn into an empty string. show(false) prints
    // values untruncated but lists only the first 20 rows.
    dfCentosRedhatLicData.createOrReplaceTempView("centos_rh_lic_data")
    
    // Raw data analysis.
    sqlContext.sql("""|
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |        drel_uuid, dl_id,
                              |        basename, coalesce(extn, '') as extn, sha1,
                              |        download_sha1,
                              |        file_uri, file_uri_sha1, file_size,
                              |        license_file_rank,
                              |
                              |        match_lic_uuid,
                              |        match_lic_start,
                              |        match_lic_end,
                              |        match_lic_matched,
                              |        -- num_lic_matches,
                              |
                              |        archive_ctx,
                              |        path
                              |from centos_rh_lic_data as c
                              |-- where rk rlike '^56b1f776804aa874b9a17c85e6353b255cbe2951'
                              |
                              |where cr_rel_id = 18154389
                              |
                              |-- NOTE: Need to order by dl_id to keep consistent ordering
                              |order by cr_uuid, license_file_rank, dl_id
                              |""".stripMargin).show(false)

    spark.stop()
  }

}
