/*
 * Copies rows between two HBase tables with Spark SQL, describing both with the same
 * catalogMitLicResults layout. main loads the source table into a temp view and splits each
 * file_uri with a registered UDF into archive_ctx and path. It keeps only rows whose path has at
 * most one forward slash, adds an rk column and saves the result to the destination table. The
 * UDFs and the view must exist before the query runs, because the query calls them by name.
 */
package com.garnorio.kb.hadoop.dld.spark.etl

import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog
import org.apache.spark.sql.functions._
import org.apache.spark.sql.SparkSession

import com.garnorio.kb.hadoop.dld.spark.Config._
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon._
import com.garnorio.kb.hadoop.dld.spark.Utils._

/**
  *  Get identification match licenses from hbase mit_license_results table
 */
class MitLicenseResultsEtl
object MitLicenseResultsEtl {
  val SrcReadTableName = "test_mit_license_results_full_no_arch_ctx3"

  val DestWriteTableName = "test_mit_license_results_full_2_by_kbr_crfti_4"

  /**
   * Column family given to both catalogs, so the read and the write use the same family.
   */
  val secondColFam = "m"

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder
      .appName("MitLicResultsEtl")
      .config("hbase.zookeeper.quorum", ZookeeperQuorum)
      .getOrCreate()

    val sc = spark.sparkContext
    import spark.implicits._
    val sqlContext = spark.sqlContext
    registerHbaseConversionUdfs(spark)

    // The query splits this wrapper's output on a five-pipe separator and reads index 0 as
    // archive_ctx and index 1 as path.
    spark.udf.register("convertFileUriToIscanComponentsWrapper", (fileUri: String) => convertFileUriToIscanComponentsWrapper(fileUri))
    spark.udf.register("getNumFwdSlashes", (str: String) => getNumFwdSlashes(str))

    // Loads the source table through the catalog built for SrcReadTableName.
    val dfMitLicRes = withCatalogShc(sqlContext, catalogMitLicResults(SrcReadTableName, secondColFam))

    dfMitLicRes.createOrReplaceTempView("mit_lic_results")

    // In the split pattern, the SQL literal turns each \\| into an escaped pipe, so split cuts on
    // five literal pipes. A path such as a/b has one slash and is kept, while a/b/c has two and is
    // dropped.
    val sqlRes = sqlContext.sql("""|
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |        drel_uuid, dl_id,
                              |        basename, coalesce(extn, '') as extn, sha1,
                              |        download_sha1,
                              |        file_uri, file_uri_sha1, file_size,
                              |        license_file_rank,
                              |        license_uuid,
                              |        split(convertFileUriToIscanComponentsWrapper(file_uri), '\\|\\|\\|\\|\\|')[0] as archive_ctx,
                              |        split(convertFileUriToIscanComponentsWrapper(file_uri), '\\|\\|\\|\\|\\|')[1] as path
                              |from mit_lic_results
                              |-- ensure that we don't look in nested archives
                              |-- where (split(convertFileUriToIscanComponentsWrapper(file_uri), '\\|\\|\\|\\|\\|')[0] is null or
                              |--        split(convertFileUriToIscanComponentsWrapper(file_uri), '\\|\\|\\|\\|\\|')[0] = ''
                              |--       )
                              |
                              |  -- filter out licenses from dependencies
                              |  where getNumFwdSlashes( split(convertFileUriToIscanComponentsWrapper(file_uri), '\\|\\|\\|\\|\\|')[1] ) <= 1
                              |order by cr_rel_id, license_file_rank, dl_id
                              |""".stripMargin)
      .withColumn("rk", expr("concat_ws('-', cr_uuid, license_uuid)"))

    // rk joins cr_uuid and license_uuid with a hyphen, so a and b give a-b. The newTable option
    // passes HbaseNumRegionsDefault to the HBase connector for the destination table.
    sqlRes.write.options(
      Map(HBaseTableCatalog.tableCatalog -> catalogMitLicResults(DestWriteTableName, secondColFam), HBaseTableCatalog.newTable -> HbaseNumRegionsDefault))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()

    // Runs only after save has returned.
    spark.stop
  }
}
