/*
 * A Spark batch job that finds files with a podspec extension in npmjs releases and writes them to
 * a Postgres table. It loads three Postgres tables through KbSpider and an HBase files table
 * through HbaseCommon, and registers each one as a temp view. A single SQL query then joins file
 * SHA-1 to download, download to release, and release to channel release. Registered UDFs split
 * each file URI into archive context, path and depth. Every view and UDF must be registered before
 * the query runs, because the query refers to them by name.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import com.garnorio.kb.hadoop.dld.spark.{ Config, HbaseCommon, Utils }
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider
import org.apache.log4j.LogManager
import org.apache.log4j.Level
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel

object GetNestedCocoaPodsInNpmjs {

  val FilesTable = "files"
  val DestWriteTableName = "temp.cocoapods_in_npmjs_test"

  /**
   * This value is compared with cr.forge_type_id in the query to keep only the matching channel
   * releases.
   */
  val NpmjsForgeType = 34
  /**
   * The query compares this with lower(f.extn), so it must stay lowercase; an extension such as
   * "PODSPEC" still matches.
   */
  val PodspecExtn = "podspec"

  /**
   * This version is passed to catalogFiles and decides which HBase files catalog the job reads.
   */
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4

  def main(args: Array[String]): Unit = {
    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)

    val url = KbSpider.Url

    val spark = SparkSession.builder().appName("GetNestedCocoaPodsInNpmjs")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum).getOrCreate()
    val sc = spark.sparkContext
    import spark.implicits._

    val sqlContext = spark.sqlContext

    // register our scala functions for use with spark sql
    spark.udf.register("convertFileUriToIscanComponents", (fileUri: String) => Utils.convertFileUriToIscanComponents(fileUri))
    // These registered names must match the function calls written in the query text; a mismatch
    // only fails when the query is analyzed.
    spark.udf.register("getNumFwdSlashes", (str: String) => Utils.getNumFwdSlashes(str))
    spark.udf.register("pathHasBadSubpath", (path: String) => Utils.pathHasBadSubpath(path))

    // MEMORY_ONLY_SER keeps partitions serialized in memory, and any partition that doesn't fit is
    // recomputed rather than spilled to disk.
    val downloadRelTableDf = KbSpider.getDownloadReleases(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
    downloadRelTableDf.createOrReplaceTempView("tmp_download_release")

    val downloadTableDf = KbSpider.getDownload(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
    downloadTableDf.createOrReplaceTempView("tmp_download")

    // These rows carry forge_id in base64, which the query decodes to a UTF-8 string.
    val jdbcChannelReleaseDf = KbSpider.getChannelReleasesWithForgeId(sqlContext, url).persist(StorageLevel.MEMORY_ONLY_SER)
    jdbcChannelReleaseDf.createOrReplaceTempView("tmp_channel_release")

    // get a dataframe for the hbase table
    val dfFiles = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogFiles(FilesTable, TargetUnpackerVersion))
    // The query joins this view to tmp_download on download_sha1 = sha1sum.
    dfFiles.createOrReplaceTempView("tmp_hbase_files")

    // filter hbase files dataframe to only include rows regarding npmjs, with extension 'podspec'
    //   * combine with downloads, download_releases, and channel_release dataframes
    val dfFilteredFiles = sqlContext.sql(s"""|select distinct basename, extn, channel_release_id, channel_id, forge_id,
                               |       iscan_comp['_1'] as archive_ctx, iscan_comp['_2'] as path, iscan_comp['_3'] as ac_depth,
                               |       getNumFwdSlashes(iscan_comp['_2']) as num_fwd_slashes
                               |from
                               |(
                               |	select f.basename, f.extn, cr.channel_release_id, cr.channel_id, decode(unbase64(cr.forge_id_base64), 'UTF-8') as forge_id,
                               |		   convertFileUriToIscanComponents(file_uri) as iscan_comp
                               |	from tmp_hbase_files as f
							   |	join tmp_download as d on (f.download_sha1 = d.sha1sum)
							   |	join tmp_download_release as dr on (d.download_id = dr.download_id)
							   |	join tmp_channel_release as cr on (dr.channel_release_id = cr.channel_release_id)
                               |	where f.file_uri is not null
							   |  	  and cr.forge_type_id = ${NpmjsForgeType}
							   |  	  and lower(f.extn) = '${PodspecExtn}'
							   |) as x
							   |
							   |-- we only want top-level archives
                               |where iscan_comp['_1'] is null
                               |   or iscan_comp['_1'] = ''
                               |""".stripMargin).persist(StorageLevel.MEMORY_ONLY_SER)

    // write resulting dataframe to postgres database
    val pgProperties = KbSpider.connectionProperties
    // With no save mode set, Spark's default ErrorIfExists makes this write fail when the
    // destination table already exists, so a rerun needs that table dropped first.
    dfFilteredFiles.write.jdbc(KbSpider.Url, DestWriteTableName, pgProperties)

    // Stopping the session ends the SparkContext, which releases the persisted DataFrames.
    spark.stop()
  }

}
