/*
 * Reads CentOS/Red Hat license match rows from one HBase table and writes one row per component
 * release and license to another. `main` registers the SQL UDFs first, then loads the source
 * through an SHC catalog. It chains three queries, each persisted in memory and exposed as a temp
 * view for the next: `centos_rh_lic_data`, then `pre_collect_res`, then `intermediate_res`. The
 * first splits each `file_uri` into archive context, path and depth; the second gathers per-file
 * details into an array per grouping key; the third keeps the array element at the index a UDF
 * returns.
 */
package com.garnorio.kb.hadoop.dld.spark.etl

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog
import org.apache.spark.storage.StorageLevel

import com.garnorio.kb.hadoop.dld.spark.{ Config, HbaseCommon, Utils }

/**
 * Companion class with no members; all of the job's logic lives in the object below.
 */
class CentosRedhatResultsEtl

object CentosRedhatResultsEtl {

  val SrcReadTableName = "centos_rh_license_results_full6"
  val DestWriteTableName = "centos_rh_lic_results_full6_by_cr_lic"
  /**
   * Column family name handed to both the source and destination catalog builders, so both tables
   * use the same family.
   */
  val secondColFam = "m"

  /**
   * Takes no command-line input; table names are fixed constants, and the HBase connection comes
   * from `Config.ZookeeperQuorum` set on the session.
   */
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .appName("CentosRedhatLicResultsEtl")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
      .getOrCreate()

    import spark.implicits._
    val sc = spark.sparkContext
    // Both the SHC read and all three SQL queries go through this context, so they share the UDFs
    // registered on the session.
    val sqlContext = spark.sqlContext

    // Must run before any query, along with the registrations below, because the SQL strings
    // resolve UDFs by name when parsed.
    HbaseCommon.registerHbaseConversionUdfs(spark)

    // UDFs used by the SQL queries below
    spark.udf.register("convertFileUriToIscanComponents", (file_uri: String) => Utils.convertFileUriToIscanComponents(file_uri))
    // Applied to the path component of the decomposed URI; its result becomes `num_fwd_slashes`,
    // one of the sort keys.
    spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))
    // Takes no arguments and is called once per source row, giving each collected struct its own
    // `collect_uuid` tag.
    spark.udf.register("getUUID", () => Utils.getUUID())
    // Receives the whole collected `info_struct` array of a group as `Seq[Row]`; its result is
    // used directly as an array index in the final query.
    spark.udf.register("getUuidIndexFromSortedInfoStructArray",
      (structArr: Seq[org.apache.spark.sql.Row]) => Utils.getUuidIndexFromSortedInfoStructArray(structArr))

    // SHC maps the source table's cells to typed columns using the catalog built from the table
    // name and column family.
    val dfCentosRedhatLicData = HbaseCommon.withCatalogShc(sqlContext, HbaseCommon.catalogAltResultData(SrcReadTableName, secondColFam))
    dfCentosRedhatLicData.createOrReplaceTempView("centos_rh_lic_data")

    // The inner select calls `convertFileUriToIscanComponents` once per row and keeps the result
    // as `iscan_comp`. The outer select then reads its `_1`, `_2` and `_3` fields as
    // `archive_ctx`, `path` and `ac_depth` without calling the UDF again. A null `extn` becomes an
    // empty string. Rows are ordered by `cr_uuid`, then depth, slash count, `license_file_rank`,
    // `dl_id` and `match_lic_uuid`.
    val preCollectResDf = sqlContext.sql("""|
                              |    select  project_id, project_rank,
                              |            kr_id, kr_uuid,
                              |            cr_rel_id, cr_uuid, cr_forge_type_id,
                              |            cr_license_set_id,
                              |
                              |            drel_uuid, dl_id,
                              |            basename, coalesce(extn, '') as extn, sha1,
                              |            download_sha1,
                              |            file_uri, file_uri_sha1, file_size,
                              |            license_file_rank,
                              |            match_lic_uuid,
                              |            iscan_comp['_1'] as archive_ctx, iscan_comp['_2'] as path, iscan_comp['_3'] as ac_depth,
                              |
                              |            getNumFwdSlashes(iscan_comp['_2']) as num_fwd_slashes,
                              |            collect_uuid
                              |    from
                              |    (
                              |        select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |
                              |        drel_uuid, dl_id,
                              |        basename, coalesce(extn, '') as extn, sha1,
                              |        download_sha1,
                              |        file_uri, file_uri_sha1, file_size,
                              |        license_file_rank,
                              |        match_lic_uuid,
                              |        convertFileUriToIscanComponents(file_uri) as iscan_comp,
                              |        getUUID() as collect_uuid
                              |        -- getNumFwdSlashes( split(convertFileUriToIscanComponentsWrapper(file_uri), '\\|\\|\\|\\|\\|')[1] ) as num_fwd_slashes
                              |        from centos_rh_lic_data as c
                              |    ) as x
                              |
                              |    -- where cr_rel_id = 18154389
                              |
                              |    order by cr_uuid, ac_depth, num_fwd_slashes, license_file_rank, dl_id, match_lic_uuid
                              |
                              |
                              |""".stripMargin).persist(StorageLevel.MEMORY_ONLY)
    // Registered under the name the grouping query reads from.
    preCollectResDf.createOrReplaceTempView("pre_collect_res")

    // Grouping on the eight release and project columns yields one row per combination. The
    // per-file columns of every row in that group are folded into the `info_struct` array of
    // structs. Referencing `info_struct.ac_depth` on that array yields an array of the field's
    // values, so the outer ordering compares those arrays element by element.
    val intermediateResDf = sqlContext.sql("""|
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |        info_struct,
                              |        getUuidIndexFromSortedInfoStructArray(info_struct) as first_uuid_idx
                              |from
                              |(
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |
                              |     -- sortInfoStructArray(
                              |        collect_list(struct(drel_uuid, dl_id,
                              |                            basename, extn, sha1,
                              |                            download_sha1,
                              |                            file_uri, file_uri_sha1, file_size,
                              |                            license_file_rank,
                              |                            match_lic_uuid,
                              |                            archive_ctx, path, ac_depth,
                              |                            num_fwd_slashes,
                              |                            collect_uuid
                              |                           )
                              |     --               )
                              |                        ) as info_struct
                              |from pre_collect_res
                              |
                              |group by project_id, project_rank,
                              |         kr_id, kr_uuid,
                              |         cr_rel_id, cr_uuid, cr_forge_type_id,
                              |         cr_license_set_id
                              |-- NOTE: Need to order by dl_id to keep consistent ordering
                              |) as x
                              |
                              |-- where cr_rel_id = 18154389
                              |
                              |order by cr_uuid, info_struct.ac_depth, info_struct.num_fwd_slashes, info_struct.license_file_rank, info_struct.dl_id, info_struct.match_lic_uuid
                              |""".stripMargin).persist(StorageLevel.MEMORY_ONLY)
    // Prints the nested schema, including the struct fields inside `info_struct`, to the driver's
    // standard output.
    intermediateResDf.printSchema()
    // Registered under the name the final query reads from.
    intermediateResDf.createOrReplaceTempView("intermediate_res")

    // Emits one row per group, taking every per-file field from the single element at
    // `first_uuid_idx`; Spark's `[]` on arrays is zero-based, so the UDF's index must be too.
    // `collect_uuid` is not carried forward. The added `rk` joins `cr_uuid` and `match_lic_uuid`
    // with a dash, so "a1" and "b2" give "a1-b2". `concat_ws` skips nulls, so a null
    // `match_lic_uuid` gives just "a1". The frame, with `rk`, is then saved through the
    // destination catalog, with `HbaseNumRegionsDefault` passed as the SHC `newTable` option.
    val resDf = sqlContext.sql("""|
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |
                              |        info_struct[first_uuid_idx].drel_uuid as drel_uuid, info_struct[first_uuid_idx].dl_id as dl_id,
                              |
                              |        info_struct[first_uuid_idx].basename as basename, info_struct[first_uuid_idx].extn as extn, info_struct[first_uuid_idx].sha1 as sha1,
                              |
                              |        info_struct[first_uuid_idx].download_sha1 as download_sha1,
                              |
                              |        info_struct[first_uuid_idx].file_uri as file_uri, info_struct[first_uuid_idx].file_uri_sha1 as file_uri_sha1, info_struct[first_uuid_idx].file_size as file_size,
                              |
                              |        info_struct[first_uuid_idx].license_file_rank as license_file_rank,
                              |        info_struct[first_uuid_idx].match_lic_uuid as match_lic_uuid,
                              |
                              |        info_struct[first_uuid_idx].archive_ctx as archive_ctx,
                              |        info_struct[first_uuid_idx].path as path,
                              |        info_struct[first_uuid_idx].ac_depth as ac_depth,
                              |
                              |        info_struct[first_uuid_idx].num_fwd_slashes as num_fwd_slashes
                              |
                              |from intermediate_res as i
                              |-- order by cr_uuid, info_struct[first_uuid_idx].num_fwd_slashes, info_struct[first_uuid_idx].license_file_rank, info_struct[first_uuid_idx].dl_id, info_struct[first_uuid_idx].match_lic_uuid
                              |""".stripMargin).withColumn("rk", expr("concat_ws('-', cr_uuid, match_lic_uuid)")).persist(StorageLevel.MEMORY_ONLY)

    // Write the results to HBase, creating the table if needed
    resDf
      .write
      .options(Map(HBaseTableCatalog.tableCatalog -> HbaseCommon.catalogCentosRedhatLicResults(DestWriteTableName, secondColFam), HBaseTableCatalog.newTable -> HbaseCommon.HbaseNumRegionsDefault))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()

    // Runs only after `save()` returns, since the write is the action that executes the whole
    // chain of persisted queries.
    spark.stop()
  }
}

// vim: set et ts=2 sw=2 cindent fileencoding=utf-8 :
