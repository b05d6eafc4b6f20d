/*
 * A Spark job that pulls several release and discovery tables over JDBC and a files table from
 * HBase, registers each as a temporary view, and joins them in one SQL query. The query keeps Go
 * source files from top-level archives, together with their channel release, decoded forge id, Go
 * data prefix and transformed path, and the result is written back over JDBC. The UDFs and views
 * must be registered before the query runs, because the SQL refers to them by name.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import java.util.Properties

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon.UnpackerVersion4
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon.catalogFiles
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon.withCatalog
import com.garnorio.kb.hadoop.dld.spark.Utils
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider.Url
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider.getChannelReleasesWithForgeId
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider.getDiscoveryDownload
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider.getDiscoveryGodata
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider.getDiscoveryRelease
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider.getDownload
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider.getDownloadReleases

/**
 * Get a list of channelRelease, forge_ids, and prefixes for golang
 */
object GetGolangImportPaths {
    /**
     * The HBase table read through catalogFiles, together with TargetUnpackerVersion.
     */
    val FilesTable = "test_alt_forge_id_files"
    val DestWriteTableName = "temp.golang_import_paths_test"
    /**
     * Compared with lower(f.extn) in the query, so it must stay lower case to match anything.
     */
    val GoExtn = "go"
    val TargetUnpackerVersion = UnpackerVersion4

    def main(args: Array[String]) {
        val log = LogManager.getRootLogger
        log.setLevel(Level.INFO)

        // The same connection URL is used for every read and for the final write.
        val url = Url

        val spark = SparkSession.builder().appName("GetGolangImportPaths")
                .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
                .getOrCreate()
        val sc = spark.sparkContext
        val sqlContext = spark.sqlContext
        import sqlContext.implicits._

        // Define UDF
        spark.udf.register("convertFileUriToIscanComponents", (fileUri: String) => Utils.convertFileUriToIscanComponents(fileUri))
        // These registered names must match the function names used in the SQL below; a mismatch
        // fails only when the query is analysed.
        spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))
        // The method is eta-expanded into a two-argument function, called with the file path and
        // the go_data_prefix.
        spark.udf.register("goLangAltForgeIdPathTransform", Utils.goLangAltForgeIdPathTransform _)

        // Get the KbSpider data.
        val downloadRelTableDf = getDownloadReleases(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
        // Each frame is cached as serialized bytes in memory so that the show calls and the join
        // reuse it instead of querying the database again.
        downloadRelTableDf.createOrReplaceTempView("tmp_download_release")

        val downloadTableDf = getDownload(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
        downloadTableDf.createOrReplaceTempView("tmp_download")

        val jdbcChannelReleaseDf = getChannelReleasesWithForgeId(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
        jdbcChannelReleaseDf.createOrReplaceTempView("tmp_channel_release")

        val jdbcDiscoveryDownloadDf = getDiscoveryDownload(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
        jdbcDiscoveryDownloadDf.createOrReplaceTempView("tmp_discovery_download")
        // show(false) prints up to 20 rows without truncating columns, and as an action it also
        // fills the cache.
        jdbcDiscoveryDownloadDf.show(false)

        val jdbcDiscoveryReleaseDf = getDiscoveryRelease(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
        jdbcDiscoveryReleaseDf.createOrReplaceTempView("tmp_discovery_release")
        jdbcDiscoveryReleaseDf.show(false)

        val jdbcDiscoveryGodataDf = getDiscoveryGodata(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
        jdbcDiscoveryGodataDf.createOrReplaceTempView("tmp_discovery_go_data")
        jdbcDiscoveryGodataDf.show(false)

        // Get the hbase data
        val dfFiles = withCatalog(sqlContext, catalogFiles(FilesTable, TargetUnpackerVersion))
        // Unlike the JDBC frames, the HBase view is not persisted, so it is scanned again by each
        // action on the query.
        dfFiles.createOrReplaceTempView("tmp_hbase_files")

        // All joins are inner joins, so a file with no matching download, release link, discovery
        // release or Go data row is dropped. iscan_comp is a struct whose fields _1, _2 and _3
        // hold the archive context, path and depth. distinct collapses repeats, for example one
        // file reached through two download_release rows that carry the same channel release. The
        // outer filter keeps only rows whose archive context is null or empty.
        val dfFilteredFiles = sqlContext.sql(s"""|select distinct basename, extn, channel_release_id, channel_id, forge_id,
                               |       iscan_comp['_1'] as archive_ctx, iscan_comp['_2'] as path, iscan_comp['_3'] as ac_depth,
                               |       getNumFwdSlashes(iscan_comp['_2']) as num_fwd_slashes, go_data_prefix,
                               |       goLangAltForgeIdPathTransform(iscan_comp['_2'], go_data_prefix) as mod_path
                               |from
                               |(
                               |	select f.basename, f.extn, cr.channel_release_id, cr.channel_id, decode(unbase64(cr.forge_id_base64), 'UTF-8') as forge_id,
                               |		   convertFileUriToIscanComponents(file_uri) as iscan_comp, g.prefix as go_data_prefix
                               |	from tmp_hbase_files as f
							   |	join tmp_download as d on (f.download_sha1 = d.sha1sum)
							   |	join tmp_download_release as dr on (d.download_id = dr.download_id)
							   |	join tmp_channel_release as cr on (dr.channel_release_id = cr.channel_release_id)
							   |	join tmp_discovery_download as dd on (d.download_id = dd.download_id)
							   |	join tmp_discovery_release as disr on (dd.release_id = disr.release_id)
							   |	join tmp_discovery_go_data as g on (disr.project_id = g.associated_id)
                               |	where f.file_uri is not null
							   |  	  and lower(f.extn) = '${GoExtn}'
							   |) as x
							   |
							   |-- we only want top-level archives
                               |where iscan_comp['_1'] is null
                               |   or iscan_comp['_1'] = ''
                               |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)

        // Running this action caches the query result, so the write reuses the same rows.
        dfFilteredFiles.show(false)

        // Connection properties for the JDBC write into DestWriteTableName.
        val pgProperties = KbSpider.connectionProperties
        // Spark's default save mode for write.jdbc is ErrorIfExists, so this fails if the
        // destination table already exists.
        dfFilteredFiles.write.jdbc(KbSpider.Url, DestWriteTableName, pgProperties)

        // Stopping the session also releases the cached frames.
        spark.stop()
    }

}
