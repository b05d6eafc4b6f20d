/*
 * Reads project, channel, channel release, download release and download tables over JDBC, plus an
 * HBase files table, and registers each as a temp view so the SQL below can join them by name.
 * Symlink file records with a positive size are traced through download and release links to the
 * channels of the selected projects and counted per channel. Per-forge-type channel counts are
 * printed, and each channel's uuid with its set of channel release uuids is written to Postgres.
 * The per-channel aggregate is persisted because two later queries read it.
 */
package com.garnorio.kb.hadoop.dld.spark.analysis

import java.util.Properties

import org.apache.log4j.Level
import org.apache.log4j.LogManager
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon
import com.garnorio.kb.hadoop.dld.spark.postgres.KbSpider

object CalcNonZeroSymlinkPrevalence {

  val FilesTable = "files"
  val Sha1ContentsTable = "sha1_contents"
  val TargetUnpackerVersion = HbaseCommon.UnpackerVersion4
  /**
   * Passed as the count to KbSpider.getTopXProjects, so only channels whose project comes back in
   * that result can reach the final join.
   */
  val TopProjectsNum = 250000
  /**
   * Spark's default JDBC save mode is ErrorIfExists, so the write at the end fails if this table
   * already exists.
   */
  val DestWriteTableName = "analyst.nonzero_sized_symlink_channels2"

  def main(args: Array[String]) {
    val log = LogManager.getRootLogger
    log.setLevel(Level.INFO)

    val spark = SparkSession
      .builder()
      .appName("Calculate Non-zero Symlink Prevalence")
      .getOrCreate()

    val sc = spark.sparkContext

    val sqlContext = spark.sqlContext
    import sqlContext.implicits._

    // get JDBC DataFrames for relevant Tables
    val url = KbSpider.Url

    // Each JDBC frame is cached in serialized form in memory; the SQL reaches it only through the
    // view name registered on the next line, so views must exist before the queries run.
    val JdbcProjectDF = KbSpider.getTopXProjects(sqlContext, url, TopProjectsNum)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    JdbcProjectDF.createOrReplaceTempView("tmp_project")

    val JdbcChannelDF = KbSpider.getChannels(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    JdbcChannelDF.createOrReplaceTempView("tmp_channel")

    val JdbcChannelReleaseDF = KbSpider.getChannelReleases(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    JdbcChannelReleaseDF.createOrReplaceTempView("tmp_channel_release")

    val DownloadRelTableDF = KbSpider.getDownloadReleases(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    DownloadRelTableDF.createOrReplaceTempView("tmp_download_release")

    val DownloadTableDF = KbSpider.getDownload(sqlContext, url)
      .persist(StorageLevel.MEMORY_ONLY_SER)
    DownloadTableDF.createOrReplaceTempView("tmp_download")

    // get the HBase DataFrame for the files table
    val dfFiles = HbaseCommon.withCatalog(sqlContext, HbaseCommon.catalogFiles(FilesTable, TargetUnpackerVersion))
    dfFiles.createOrReplaceTempView("tmp_hbase_files")

    // select the non-zero sized symlinks in the channels of the top projects
    val dfFilesNonZeroSymlinks =
      // Inner joins drop any file whose download has no release, channel or selected project. One
      // file in a download linked to several channel releases yields one row per release, because
      // the download release join fans out.
      sqlContext.sql(s"""|select f.sha1, f.basename, f.extn, f.download_sha1, f.is_symlink, f.size, f.rowkey,
                               |       dr.uuid as dr_uuid, cr.uuid as cr_uuid, cr.forge_type_id as cr_forge_type_id,
                               |       c.uuid as c_uuid,  c.forge_type_id as c_forge_type_id,
                               |       p.project_id
                               |from tmp_hbase_files as f
                               |join tmp_download as d on (f.download_sha1 = d.sha1sum)
                               |join tmp_download_release as dr on (d.download_id = dr.download_id)
                               |join tmp_channel_release as cr on (dr.channel_release_id = cr.channel_release_id)
                               |join tmp_channel as c on (cr.channel_id = c.channel_id)
                               |join tmp_project as p on (c.project_id = p.project_id)
                               |where f.file_uri is not null
                               |  and f.is_symlink
                               |  and f.size > 0
                               |-- limit 1000
                               |""".stripMargin)
    dfFilesNonZeroSymlinks.createOrReplaceTempView("tmp_nonzero_symlinks")

    // count the number of non-zero symlinks in each channel
    val dfFilesNonZeroSymlinksCountsByForgeId =
      // count(*) counts joined rows, not distinct files. For example, one symlink in a download
      // attached to releases A and B of the same channel gives a count of 2 and a release set of
      // {A, B}.
      sqlContext.sql(s"""|-- select project_id, c_uuid, c_forge_type_id, num_nonzero_symlinks_in_channel, explode(extn_set) as extn
                               |-- from
                               |-- (
                               |  select project_id, c_uuid, c_forge_type_id, count(*) as num_nonzero_symlinks_in_channel,
                               |         collect_set(cr_uuid) as channel_release_uuid_set
                               |  --       , collect_set(t.extn) as extn_set
                               |  from tmp_nonzero_symlinks as t
                               |  group by project_id, c_uuid, c_forge_type_id  -- , extn
                               |-- ) as x
                               |""".stripMargin)
        .persist(StorageLevel.MEMORY_ONLY_SER)
    dfFilesNonZeroSymlinksCountsByForgeId.createOrReplaceTempView("tmp_nonzero_symlinks_counts_by_forge_id")

    val dfFilesNonZeroSymlinksCountsByForgeType =
      // Counts channel groups per channel forge type, sorted by forge type id.
      sqlContext.sql(s"""|select c_forge_type_id, count(*) as num_forges_with_nonzero_symlinks_in_channel
                               |--       , collect_set(extn_set) as extn_sets
                               |from tmp_nonzero_symlinks_counts_by_forge_id as t
                               |where num_nonzero_symlinks_in_channel > 0
                               |-- group by c_forge_type_id, extn_set
                               |group by c_forge_type_id
                               |order by c_forge_type_id
                               |""".stripMargin)
    log.info("Number of Forges with Non-Zero Symlinks by Forge Type:")
    // Prints up to 100 forge type rows with untruncated cells to standard output, not through the
    // logger.
    dfFilesNonZeroSymlinksCountsByForgeType.show(100, false)

    val dfFilesNonZeroSymlinksChannels =
      // A channel can appear in more than one group if its rows differ in project or forge type,
      // so it can produce several output rows with different release sets.
      sqlContext.sql(s"""|select distinct c_uuid, channel_release_uuid_set
                               |from tmp_nonzero_symlinks_counts_by_forge_id as t
                               |where num_nonzero_symlinks_in_channel > 0
                               |order by c_uuid
                               |""".stripMargin)
    val pgProperties = new Properties
    pgProperties.put("driver", "org.postgresql.Driver")
    pgProperties.put("user", Config.PostgresDbUser)
    pgProperties.put("password", KbSpider.KbSpiderPassword.get)
    // Writes to KbSpider.UrlBrutus, a different URL from the one the input tables were read from.
    dfFilesNonZeroSymlinksChannels.write.jdbc(KbSpider.UrlBrutus, DestWriteTableName, pgProperties)
    spark.stop
  }

}
