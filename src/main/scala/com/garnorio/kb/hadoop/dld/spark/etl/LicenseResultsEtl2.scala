/*
 * Reads license-match rows from the HBase table named by the first argument, keeps one chosen file
 * row for each group of project, kr, cr and license keys, and writes the result to a new HBase
 * table. Three Spark SQL stages chained through temp views carry the data. The first splits each
 * file_uri into archive context, path and depth, counts slashes, drops rows whose path fails
 * pathHasBadSubpath and tags each row with a UUID. The second groups rows and collects their
 * per-file fields into an array, with a UDF picking an index into it. The third takes the fields
 * at that index and adds the row key rk.
 */
package com.garnorio.kb.hadoop.dld.spark.etl

import com.garnorio.kb.hadoop.dld.spark.Config
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog
import org.apache.spark.sql.functions
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon
import org.apache.spark.sql.Row
import com.garnorio.kb.hadoop.dld.spark.Utils
import org.apache.spark.storage.StorageLevel

object LicenseResultsEtl2 {
    /**
     * Column family name passed to both the read catalog and the write catalog, so source and
     * destination use the same family.
     */
    val secondColFam = "m"

    def main(args: Array[String]): Unit = {
        // isDefinedAt(0) is false only for an empty argument array, so the job fails here before a
        // Spark session is started; any arguments after the first are ignored.
        if (!args.isDefinedAt(0))
            throw new RuntimeException("No source table specified.")

        val SrcReadTableName = args(0)
        // The destination name is the source name plus a fixed suffix, e.g. source "licdata" gives
        // "licdata_by_cr_lic".
        val DestWriteTableName = SrcReadTableName + "_by_cr_lic"

        // getOrCreate reuses a session that is already active. The ZooKeeper quorum from Config is
        // how the HBase connector finds the cluster for both the read and the write.
        val Spark = SparkSession
            .builder()
            .appName("LicenseResultsEtl2")
            .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
            .getOrCreate()
        val Sc = Spark.sparkContext
        // This context runs the source read and all three SQL stages below.
        val SqlContext = Spark.sqlContext

        import Spark.implicits._

        // Every UDF must be registered before the sql calls below, because Spark resolves function
        // names when each query is analyzed at sql() time, not when it runs.
        HbaseCommon.registerHbaseConversionUdfs(Spark)
        Spark.udf.register("convertFileUriToIscanComponents", (fileUri: String) => Utils.convertFileUriToIscanComponents(fileUri))

        Spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))

        // Zero-argument UDF, evaluated once per row in the first query's inner select, giving each
        // file row its collect_uuid.
        Spark.udf.register("getUUID", () => Utils.getUUID())

        Spark.udf.register("pathHasBadSubpath", (path: String) => Utils.pathHasBadSubpath(path))

        // Spark hands an array-of-struct column to a Scala UDF as Seq[Row], which is why the
        // parameter has this type. The returned value is used as an array index into info_struct
        // in the third stage.
        Spark.udf.register("getUuidIndexFromSortedInfoStructArray", (structArr: Seq[Row]) => Utils.getUuidIndexFromSortedInfoStructArray(structArr))

        // Builds the source DataFrame through the HBase connector from a catalog for the source
        // table and family "m".
        val dfLicData = HbaseCommon.withCatalogShc(SqlContext, HbaseCommon.catalogAltResultData(SrcReadTableName, secondColFam))
        // The view name lic_data is the name the first query selects from.
        dfLicData.createOrReplaceTempView("lic_data")

        // The inner select computes the URI components once as iscan_comp. The outer select
        // unpacks _1, _2 and _3 as archive_ctx, path and ac_depth, and filters on the same path. A
        // null extn becomes an empty string before it is used. file_name joins basename and extn
        // with a dot, e.g. "COPYING" and "txt" give "COPYING.txt". Rows are ordered by cr_uuid,
        // then archive depth, slash count, license_file_rank, dl_id and match_lic_uuid.
        val preCollectResDf = SqlContext.sql("""
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |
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
                              |        match_lic_matched_preamble,
                              |
                              |        num_lic_matches,
                              |
                              |        iscan_comp['_1'] as archive_ctx, iscan_comp['_2'] as path, iscan_comp['_3'] as ac_depth,
                              |
                              |        getNumFwdSlashes(iscan_comp['_2']) as num_fwd_slashes,
                              |        collect_uuid,
                              |        file_name
                              |from
                              |(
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
                              |
                              |            match_lic_uuid,
                              |            match_lic_start,
                              |            match_lic_end,
                              |            match_lic_matched,
                              |            match_lic_matched_preamble,
                              |
                              |            num_lic_matches,
                              |
                              |            convertFileUriToIscanComponents(file_uri) as iscan_comp,
                              |            getUUID() as collect_uuid,
                              |            concat_ws('.', basename, coalesce(extn, '')) as file_name
                              |            -- getNumFwdSlashes( split(convertFileUriToIscanComponentsWrapper(file_uri), '\\|\\|\\|\\|\\|')[1] ) as num_fwd_slashes
                              |    from lic_data as c
                              |) as x
                              |
                              |where not pathHasBadSubpath(iscan_comp['_2'])
                              |
                              |-- where cr_rel_id = 18154389
                              |
                              |order by cr_uuid, ac_depth, num_fwd_slashes, license_file_rank, dl_id, match_lic_uuid
                              |
                              |
                              |""".stripMargin)
                              .persist(StorageLevel.MEMORY_ONLY)
        // pre_collect_res is the view name the second stage reads.
        preCollectResDf.createOrReplaceTempView("pre_collect_res")

        // Groups by the nine key columns, including match_lic_uuid, so each output row holds one
        // license for one cr. All per-file fields of the group go into info_struct as an array of
        // structs. The UDF then returns first_uuid_idx, the position of the struct the third stage
        // keeps.
        val intermediateResDf = SqlContext.sql("""
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |        match_lic_uuid,
                              |        info_struct,
                              |        getUuidIndexFromSortedInfoStructArray(info_struct) as first_uuid_idx
                              |from
                              |(
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |
                              |        match_lic_uuid,
                              |
                              |     -- sortInfoStructArray(
                              |        collect_list(struct(drel_uuid, dl_id,
                              |                            basename, extn, sha1,
                              |                            download_sha1,
                              |                            file_uri, file_uri_sha1, file_size,
                              |                            license_file_rank,
                              |
                              |                            match_lic_uuid,
                              |                            match_lic_start,
                              |                            match_lic_end,
                              |                            match_lic_matched,
                              |                            match_lic_matched_preamble,
                              |
                              |                            num_lic_matches,
                              |
                              |                            archive_ctx, path, ac_depth,
                              |                            num_fwd_slashes,
                              |                            collect_uuid,
                              |                            file_name
                              |                           )
                              |     --               )
                              |                        ) as info_struct
                              |from pre_collect_res
                              |
                              |group by project_id, project_rank,
                              |         kr_id, kr_uuid,
                              |         cr_rel_id, cr_uuid, cr_forge_type_id,
                              |         cr_license_set_id,
                              |         match_lic_uuid
                              |-- NOTE: Need to order by dl_id to keep consistent ordering
                              |) as x
                              |
                              |-- where cr_rel_id = 18154389
                              |
                              |-- order by cr_uuid, info_struct.ac_depth, info_struct.num_fwd_slashes, info_struct.license_file_rank,
                              |--          length(info_struct.file_name), info_struct.dl_id, info_struct.match_lic_uuid
                              |""".stripMargin)
                              .persist(StorageLevel.MEMORY_ONLY)
        // Releases the first stage's cache once the second stage is defined. Persist is lazy, so
        // this call comes before the second stage has been computed.
        preCollectResDf.unpersist()
        // intermediate_res is the view name the third stage reads.
        intermediateResDf.createOrReplaceTempView("intermediate_res")

        // Copies each field from the struct at first_uuid_idx, giving one flat row per group.
        // match_lic_uuid comes from the group key instead of the struct. With Spark's default
        // non-ANSI settings, an index past the end of the array yields nulls rather than an error.
        // The order adds length(file_name) between license_file_rank and dl_id. rk joins cr_uuid
        // and match_lic_uuid with a dash, e.g. "c1" and "l9" give "c1-l9". concat_ws skips nulls,
        // so a null match_lic_uuid leaves rk equal to cr_uuid. Rows that share both values get the
        // same HBase row key.
        val resDf = SqlContext.sql("""
                              |select  project_id, project_rank,
                              |        kr_id, kr_uuid,
                              |        cr_rel_id, cr_uuid, cr_forge_type_id,
                              |        cr_license_set_id,
                              |        match_lic_uuid,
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
                              |
                              |        -- info_struct[first_uuid_idx].match_lic_uuid as match_lic_uuid,
                              |
                              |        info_struct[first_uuid_idx].match_lic_start as match_lic_start,
                              |        info_struct[first_uuid_idx].match_lic_end as match_lic_end,
                              |        info_struct[first_uuid_idx].match_lic_matched as match_lic_matched,
                              |        info_struct[first_uuid_idx].match_lic_matched_preamble as match_lic_matched_preamble,
                              |
                              |        info_struct[first_uuid_idx].num_lic_matches as num_lic_matches,
                              |
                              |        info_struct[first_uuid_idx].archive_ctx as archive_ctx,
                              |        info_struct[first_uuid_idx].path as path,
                              |        info_struct[first_uuid_idx].ac_depth as ac_depth,
                              |
                              |        info_struct[first_uuid_idx].num_fwd_slashes as num_fwd_slashes
                              |
                              |from intermediate_res as i
                              |-- order by cr_uuid, info_struct[first_uuid_idx].num_fwd_slashes, info_struct[first_uuid_idx].license_file_rank, info_struct[first_uuid_idx].dl_id, info_struct[first_uuid_idx].match_lic_uuid
                              |
                              |order by cr_uuid, info_struct[first_uuid_idx].ac_depth, info_struct[first_uuid_idx].num_fwd_slashes,
                              |         info_struct[first_uuid_idx].license_file_rank, length(info_struct[first_uuid_idx].file_name),
                              |         info_struct[first_uuid_idx].dl_id, info_struct[first_uuid_idx].match_lic_uuid
                              |""".stripMargin).withColumn("rk", functions.expr("concat_ws('-', cr_uuid, match_lic_uuid)")).persist(StorageLevel.MEMORY_ONLY)
        // Drops the second stage's cache, again before resDf is computed by the write below.
        intermediateResDf.unpersist()

        // Writes through the HBase connector using the results catalog for the destination table
        // and family "m". The newTable option asks the connector to create the table with the
        // default region count from HbaseCommon.
        resDf.write.options(
            Map(HBaseTableCatalog.tableCatalog -> HbaseCommon.catalogAtlLicResults(DestWriteTableName, secondColFam), HBaseTableCatalog.newTable -> HbaseCommon.HbaseNumRegionsDefault))
            .format("org.apache.spark.sql.execution.datasources.hbase")
            .save()

        // Stopping the session ends the job once the save has returned.
        Spark.stop()
    }
}
