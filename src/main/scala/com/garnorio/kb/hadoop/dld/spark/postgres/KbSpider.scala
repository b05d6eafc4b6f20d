/*
 * Reads tables and filtered query results from a Postgres knowledge-base database into Spark
 * DataFrames over JDBC, plus two Spark SQL joins over temporary views. When the object is first
 * used, it resolves a password, builds the JDBC URLs and builds one shared Properties object that
 * every read reuses. Most readers wrap a select in "( ... ) as x" so Spark can use it as its
 * dbtable. They then either read it on one connection or split it into
 * NumParallelConnectionsPostgres range partitions on a numeric key, using bounds from
 * PostgresCommon.getBounds. Many readers come in variants that narrow the same select to a fixed
 * project, release, forge type or hash list. getMarshalledPgData and getPgData read nothing from
 * the database; the tmp_ views they join must be registered first.
 */
package com.garnorio.kb.hadoop.dld.spark.postgres

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.DataFrame
import java.util.Properties
import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.Utils
import org.apache.log4j.LogManager
import org.apache.log4j.Level

/**
 * Every field below is computed once, in declaration order, the first time the object is touched.
 * A failure in any of them, such as a missing password, therefore shows up at that first access
 * and not at a later read.
 */
object KbSpider {

  /**
   * This is the root logger, not a class logger, so setting its level on the next line changes the
   * threshold of every log4j logger in the JVM that inherits from root, as soon as this object
   * initializes.
   */
  val log = LogManager.getRootLogger
  log.setLevel(Level.INFO)

  /**
   * Partition count for the range-partitioned reads here; getUnpackerAuditTable takes its own
   * count instead. Spark runs each partition as a separate query on its own JDBC connection. A
   * single read can therefore hold up to 30 connections to the database at once, limited by how
   * many executor tasks run in parallel.
   */
  val NumParallelConnectionsPostgres: Int = 30

  /**
   * Comma-separated id list in the form that the idList parameters of getLicenseMapTableByIdList
   * and getLicenseTableByIds expect. It can be spliced straight into a SQL in (...) clause.
   */
  val MitBsdIscLicenseIds: String = "3, 4, 5, 30, 137"

  /**
   * Candidate locations for the password file handed to Utils.getDbPassword: two HDFS URIs that
   * differ only in their authority, and a path relative to the working directory.
   * Utils.getDbPassword decides which one is used.
   */
  val HdfsKbSpiderPasswordFileUriIntstg: String = "hdfs://intstg/hub/pw/pass_kbspider.dat"
  val HdfsKbSpiderPasswordFileUriIntprd: String = "hdfs://intprd/hub/pw/pass_kbspider.dat"
  val LocalKbSpiderPasswordFilePathRel: String = "pass_kbspider.dat"

  /**
   * Resolved once, at object initialization. The value is an Option, and connectionProperties
   * calls .get on it. A None here therefore makes initialization of the whole object throw, and no
   * method of KbSpider can then be used in that JVM.
   */
  val KbSpiderPassword: Option[String] = Utils.getDbPassword(HdfsKbSpiderPasswordFileUriIntstg, HdfsKbSpiderPasswordFileUriIntprd, LocalKbSpiderPasswordFilePathRel)

  val UrlBrutus: String = "jdbc:postgresql://" + Config.PostgresHostBrutus + ":" + Config.PostgresDbPort + "/" + Config.PostgresDbKbSpider
  val UrlCassius: String = "jdbc:postgresql://" + Config.PostgresHostCassius + ":" + Config.PostgresDbPort + "/" + Config.PostgresDbKbSpider
  val UrlProspero: String = "jdbc:postgresql://" + Config.PostgresHostProspero + ":" + Config.PostgresDbPort + "/" + Config.PostgresDbKbSpider
  val UrlKbtest: String = "jdbc:postgresql://" + Config.PostgresHostKbTest + ":" + Config.PostgresDbPort + "/" + Config.PostgresDbKbSpider

  /**
   * Default target, set to the Cassius URL. Every reader below takes its own url argument, so
   * pointing a job at another host means passing one of the other URLs above.
   */
  val Url: String = UrlCassius

  /**
   * Shared by every JDBC read and every getBounds call in this object. It is a mutable
   * java.util.Properties, so changing an entry affects all later reads in the process. The driver
   * entry names the PostgreSQL driver class that Spark loads, and that class must be on the driver
   * and executor classpath.
   */
  val connectionProperties: Properties = new Properties
  connectionProperties.put("user", Config.PostgresDbUser)
  connectionProperties.put("password", KbSpiderPassword.get)
  connectionProperties.put("driver", "org.postgresql.Driver")

  /**
   * Reads every column and row of kb_release through getWholeTableGeneric, partitioned on
   * kb_release_id.
   */
  def getKbReleaseTable(sqlContext: SQLContext, url: String): DataFrame = {
    getWholeTableGeneric(sqlContext, url, "kb_release", "kb_release_id", NumParallelConnectionsPostgres);
  }

  /**
   * Returns the license_set_map rows whose license_id is 30, one row per license set that holds
   * that license. The inner order by does not fix the row order of the DataFrame, because Spark
   * wraps the subquery in its own select for each partition.
   */
  def getMitLicenseMapTable(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                       |select l.license_set_id, l.license_id
                       |from license.license_set_map as l
                       |where license_id = 30
                       |order by license_set_id
                       |) as x
                       |""".stripMargin

    // The getBounds result is indexed at 0 for Spark's lowerBound and at 1 for its upperBound. The
    // bounds are taken over the whole license.license_set_map table on license_set_id, not over
    // the filtered rows. The partitions therefore span the table's full key range, and some may
    // hold few or no matching rows.
    val mitLicBounds = PostgresCommon.getBounds(sqlContext, url, "license.license_set_map", "", "license_set_id", connectionProperties)
    // Spark only uses the bounds to size the strides, not to filter. Bounds of 1 and 3,000,001
    // over 30 partitions give strides of 100,000. The first partition takes keys below 100,001
    // plus nulls, and the last takes keys from 2,900,001 up, so no row outside the bounds is lost.
    sqlContext.read.jdbc(url, query, "license_set_id", mitLicBounds(0), mitLicBounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Same pairs as getMitLicenseMapTable, joined to kb_release and narrowed to project_id 741. A
   * license set shared by several such releases appears once per release. The read is not
   * partitioned, so the whole result comes through one connection.
   */
  def getMitLicenseMapTableAntlr(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                       |select l.license_set_id, l.license_id
                       |from license.license_set_map as l
                       |join kb_release as kr on (l.license_set_id = kr.license_set_id)
                       |where license_id = 30
                       |  and project_id = 741
                       |order by license_set_id
                       |) as x
                       |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * idList is spliced verbatim into in (...), so it must be a comma-separated list of integer
   * literals such as MitBsdIscLicenseIds; "3, 4, 5" gives where license_id in (3, 4, 5). An empty
   * string gives in (), which Postgres rejects as a syntax error. Any other text becomes part of
   * the SQL.
   */
  def getLicenseMapTableByIdList(sqlContext: SQLContext, url: String, idList: String): DataFrame = {

    val query: String = (
      s"""|(
                        |select l.license_set_id, l.license_id
                        |from license.license_set_map as l
                        |where license_id in (${idList})
                        |order by license_set_id
                        |) as x
                        |""".stripMargin)

    // Partitioned like getMitLicenseMapTable, with bounds over the whole license_set_map table,
    // whatever ids idList keeps.
    val licBounds = PostgresCommon.getBounds(sqlContext, url, "license.license_set_map", "", "license_set_id", connectionProperties)
    sqlContext.read.jdbc(url, query, "license_set_id", licBounds(0), licBounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Fetches license_id and uuid of license 30 from license.license in a single partition over one
   * connection.
   */
  def getMitLicenseTable(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                       |select license_id, uuid /*, spdx_id */
                       |from license.license as l
                       |where license_id = 30
                       |order by l.license_id
                       |) as x
                       |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Same two columns as getMitLicenseTable for every id in idList, which follows the same raw-SQL
   * rules as in getLicenseMapTableByIdList. An id with no license row simply contributes nothing.
   */
  def getLicenseTableByIds(sqlContext: SQLContext, url: String, idList: String): DataFrame = {
    val query: String = (
      s"""|(
                        |select license_id, uuid /*, spdx_id */
                        |from license.license as l
                        |where license_id in (${idList})
                        |order by l.license_id
                        |) as x
                        |""".stripMargin)
    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Returns the set/license pairs of license sets that channel_release rows of forge type 148 or
   * 153 point at. With no distinct, a pair appears once per matching channel release: a set shared
   * by 50 such releases yields 50 copies of each of its license rows.
   */
  def getLicenseTableCentosRedhat(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                       |select l.license_set_id, l.license_id /*, l.discovered_as */
                       |from license.license_set_map as l
                       |join channel_release as cr on (cr.license_set_id = l.license_set_id)
                       |where cr.forge_type_id in (148, 153)
                       |order by l.license_set_id
                       |) as x
                       |""".stripMargin

    val primaryKey: String = "license_set_id"
    // Bounds come from the whole license_set_map table on license_set_id, which is also the
    // partition column of the joined query.
    val licBounds = PostgresCommon.getBounds(sqlContext, url, "license.license_set_map", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, licBounds(0), licBounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Passes the bare table name as dbtable, so Spark reads every column and row of license.license
   * in one partition over one connection.
   */
  def getLicenseTable(sqlContext: SQLContext, url: String): DataFrame = {
    return sqlContext.read.jdbc(url, "license.license", connectionProperties)
  }

  /**
   * tableName is spliced in as raw SQL and may be schema-qualified. The table must have the four
   * listed columns. Spark resolves the schema with a query that returns no rows when the DataFrame
   * is created, so a missing table or column fails here and not at the first action.
   */
  def getKbReleasesWithNoData(sqlContext: SQLContext, url: String, tableName: String): DataFrame = {

    val query: String = (
      s"""|(
                        |select kb_release_id, uuid, usagecount, num_channels
                        |from ${tableName}
                        |order by kb_release_id
                        |) as x
                        |""".stripMargin)

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Whole download_release table, every column, partitioned on download_id. Bounds and data come
   * from the same table, so the strides follow the real key range.
   */
  def getDownloadReleaseTable(sqlContext: SQLContext, url: String): DataFrame = {
    getWholeTableGeneric(sqlContext, url, "download_release", "download_id", NumParallelConnectionsPostgres)
  }

  /**
   * Whole download table, every column, partitioned on its download_id.
   */
  def getDownloadTable(sqlContext: SQLContext, url: String): DataFrame = {
    getWholeTableGeneric(sqlContext, url, "download", "download_id", NumParallelConnectionsPostgres)
  }

  /**
   * Whole channel_release table, partitioned on channel_release_id. Unlike getChannelReleases, it
   * applies no state_code filter.
   */
  def getChannelReleaseTable(sqlContext: SQLContext, url: String): DataFrame = {
    getWholeTableGeneric(sqlContext, url, "channel_release", "channel_release_id", NumParallelConnectionsPostgres)
  }

  /**
   * Shared path for whole-table reads. tableName is both Spark's dbtable and the table that
   * getBounds inspects, and primaryKey is both the bound column and the partition column, so it
   * must be numeric. Spark rejects a lower bound above the upper one. With parallelConnections of
   * 1, or equal bounds, it reads everything in one query.
   */
  def getWholeTableGeneric(sqlContext: SQLContext, url: String, tableName: String, primaryKey: String, parallelConnections: Int): DataFrame = {
    val bounds = PostgresCommon.getBounds(sqlContext, url, tableName, "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, tableName, primaryKey, bounds(0), bounds(1), parallelConnections, connectionProperties)
  }

  /**
   * Reads six columns of every row, unfiltered and unsorted, on one connection.
   * getLicenseRegexesMit and getLicenseRegexesMitBsd read the same columns with a filter on
   * xformed_label.
   */
  def getLicenseRegexes(sqlContext: SQLContext, url: String): DataFrame = {
    // Returns table license.spdx_license_regexes
    val query: String =
      """|(
                        |select label, property, lic_regex, xformed_label, license_id, license_uuid
                        |from license.spdx_license_regexes
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * The ~* operator is Postgres's case-insensitive regular-expression match, and it is unanchored.
   * Any xformed_label that contains mit anywhere, in any letter case, is kept, not only labels
   * equal to it.
   */
  def getLicenseRegexesMit(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select label, property, lic_regex, xformed_label, license_id, license_uuid
                        |from license.spdx_license_regexes
                        |where xformed_label ~* 'mit'
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * The pattern mit|bsd is an alternation: a label is kept if it contains either substring
   * anywhere, case-insensitively. This result is therefore a superset of getLicenseRegexesMit.
   */
  def getLicenseRegexesMitBsd(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select label, property, lic_regex, xformed_label, license_id, license_uuid
                        |from license.spdx_license_regexes
                        |where xformed_label ~* 'mit|bsd'
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  def getLicenseVslsNonSpdxRegex(sqlContext: SQLContext, url: String, firstPartWhereClause: String): DataFrame = {
    // firstPartWhereClause is pasted after where and followed by and, so it must be one complete
    // boolean condition on the alias cr, such as cr.forge_type_id in (148, 153). An empty string
    // leaves "where and", a syntax error. Wrap conditions joined by or in parentheses; otherwise
    // the state_code filter binds only to the last term. The read is not partitioned.
    val query: String = (
      s"""|(
                    |select  l.license_id, l.uuid as license_uuid, /* l.spdx_id, l.name, l.license_text, */
                    |        llv.license_id as classic_license_id, /* llv.vsl, */ llv.filtered_vsl, llv.license_vsls_id, llv.is_deleted
                    |from api.license_suite_id as lsi
                    |join license.license as l on (lsi.license_id = l.uuid)
                    |join license.bds_basic_to_spdx_mapping as b on (lsi.suite_license_id = b.standard_license_id)
                    |join license.lscan_license_vsls as llv on (b.lscan_license_id = llv.license_id)
                    |where l.license_id in
                    |(
                    |    select distinct l.license_id
                    |    from
                    |    (
                    |        select x.*, label, property, lic_regex, xformed_label, license_uuid
                    |        from
                    |        (
                    |            select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                    |                   created, updated, /* version, */ date, site_id, spider_name,
                    |                   forge_type_id, /* forge_id, */ channel_scm_id, license_set_id,
                    |                   unnest(cr.unique_license_ids) as license_id
                    |            from channel_release as cr
                    |            where $firstPartWhereClause
                    |              and cr.state_code not in (1100, 1101)
                    |            order by cr.license_set_id
                    |         ) as x
                    |         left join license.spdx_license_regexes as s on (x.license_id = s.license_id)
                    |         where s.license_id is null
                    |         order by project_id, channel_release_id
                    |    ) as y
                    |    join license.license as l on (y.license_id = l.license_id)
                    |    where y.license_id not in (-4, -1)
                    |    order by l.license_id
                    |)
                    |order by l.license_id
                    |) as x
                    |""".stripMargin)

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Overload chosen by arity. It returns columns with the same names as the three-argument
   * version, but reads them unfiltered from license.licenses_not_in_spdx_regexes, so no channel
   * release selection plays a part.
   */
  def getLicenseVslsNonSpdxRegex(sqlContext: SQLContext, url: String): DataFrame = {
    // This one queries the table license.licenses_not_in_spdx_regexes
    val query: String =
      """|(
                        |select  l.license_id, l.license_uuid, /* l.spdx_id, l.name, l.license_text, */
                        |        l.classic_license_id, /* l.vsl, */ l.filtered_vsl, l.license_vsls_id, l.is_deleted
                        |from license.licenses_not_in_spdx_regexes as l
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Same as the two-argument overload, but only rows whose classic_license_id is 0.
   */
  def getLicenseVslsNonSpdxRegexMit(sqlContext: SQLContext, url: String): DataFrame = {
    // This one queries the table license.licenses_not_in_spdx_regexes
    val query: String =
      """|(
                        |select  l.license_id, l.license_uuid, /* l.spdx_id, l.name, l.license_text, */
                        |        l.classic_license_id, /* l.vsl, */ l.filtered_vsl, l.license_vsls_id, l.is_deleted
                        |from license.licenses_not_in_spdx_regexes as l
                        |where classic_license_id = 0
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  def getLicenseHandCuratedRegexes(sqlContext: SQLContext, url: String): DataFrame = {
    // Returns table license.hand_curated_regexes
    val query: String =
      """|(
                        |select s.license_id, s.license_uuid, h.label, h.regex
                        |from license.hand_curated_regexes as h
                        |join license.spdx_license_regexes as s on (h.label = s.xformed_label)
                        |order by id
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Returns projects that have at least one channel_release and whose state_code is neither 1100
   * nor 1101. distinct collapses the repeats the join creates when a project has many channel
   * releases.
   */
  def getProjects(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |        p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |from project as p
                        |join channel_release as cr on (cr.project_id = p.project_id)
                        |where p.state_code not in (1100, 1101)
                        |order by p.project_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "project_id"
    // Bounds come from the whole project table on project_id, which also partitions the joined
    // query.
    val licBounds = PostgresCommon.getBounds(sqlContext, url, "project", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, licBounds(0), licBounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Same select narrowed to project 741 and read in one partition. It returns nothing if that
   * project has no channel_release row or is in state 1100 or 1101.
   */
  def getProjectsAntlr(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |        p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |from project as p
                        |join channel_release as cr on (cr.project_id = p.project_id)
                        |where p.state_code not in (1100, 1101)
                        |  and p.project_id = 741
                        |order by p.project_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Returns every kb_release column for releases whose license set contains license_id 30. kbr.*
   * makes the column list follow the kb_release schema. There is no distinct, so a release appears
   * once per matching license_set_map row.
   */
  def getKbReleasesWithTemplatedLicenses(sqlContext: SQLContext, url: String): DataFrame = {

    val query: String =
      """|(
                       |select kbr.*
                       |from kb_release as kbr
                       |join license.license_set_map as lsm on (kbr.license_set_id = lsm.license_set_id)
                       |where license_id = 30
                       |order by kbr.kb_release_id, license_set_id
                       |) as x
                       |""".stripMargin

    val primaryKey: String = "kb_release_id"
    // Partitioned on kb_release_id with bounds over the whole kb_release table, not just the
    // matching releases.
    val licBounds = PostgresCommon.getBounds(sqlContext, url, "kb_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, licBounds(0), licBounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Same as getKbReleasesWithTemplatedLicenses for project_id 741 only, read in one partition.
   */
  def getKbReleasesWithTemplatedLicensesAntlr(sqlContext: SQLContext, url: String): DataFrame = {

    val query: String =
      """|(
                       |select kbr.*
                       |from kb_release as kbr
                       |join license.license_set_map as lsm on (kbr.license_set_id = lsm.license_set_id)
                       |where license_id = 30
                       |  and kbr.project_id = 741
                       |order by kbr.kb_release_id, license_set_id
                       |) as x
                       |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Ranks projects by the sum of usagecount over their kb_release_usage rows and returns the top
   * 1000, skipping projects in state 1100 or 1101. u.releaseid is cast to uuid for the join, and a
   * value that is not valid uuid text makes Postgres fail the whole query. Projects tied at the
   * cut-off are chosen arbitrarily.
   */
  def getTopProjects(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select k.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |       p.created, p.updated, p.rank, p.flags, p.last_suite_id, sum(u.usagecount) as usagecount
                        |from kb_analytics.kb_release_usage as u
                        |join kb_release as k on (k.uuid = u.releaseid::uuid)
                        |join project as p on (k.project_id = p.project_id)
                        |where p.state_code not in (1100, 1101)
                        |group by k.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |         p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |order by sum(u.usagecount) desc
                        |limit 1000
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Same ranking as getTopProjects, with the limit taken from numProjects; 50 gives the 50
   * highest-usage projects. A value of 0 returns no rows. A negative value makes Postgres reject
   * the query, since LIMIT must not be negative.
   */
  def getTopXProjects(sqlContext: SQLContext, url: String, numProjects: Int): DataFrame = {
    val query: String = (
      s"""|(
                        |select k.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |       p.created, p.updated, p.rank, p.flags, p.last_suite_id, sum(u.usagecount) as usagecount
                        |from kb_analytics.kb_release_usage as u
                        |join kb_release as k on (k.uuid = u.releaseid::uuid)
                        |join project as p on (k.project_id = p.project_id)
                        |where p.state_code not in (1100, 1101)
                        |group by k.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |         p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |order by sum(u.usagecount) desc
                        |limit ${numProjects}
                        |) as x
                        |""".stripMargin)
    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Projects with at least one channel release of forge type 148 or 153, excluding states 1100 and
   * 1101. Unlike getProjects, it also reads p.name and is not partitioned.
   */
  def getProjectsCentosRedhat(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, p.name, /* p.description, */
                        |        p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |from project as p
                        |join channel_release as cr on (cr.project_id = p.project_id)
                        |where cr.forge_type_id in (148, 153)
                        |  and p.state_code not in (1100, 1101)
                        |order by p.project_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Fixed list of three project ids, read in one partition. An id that is absent from project, or
   * in state 1100 or 1101, is silently missing from the result.
   */
  def getProjectsFlldTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, p.name, /* p.description, */
                        |        p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |from project as p
                        |where p.state_code not in (1100, 1101)
                        |  and p.project_id in (4629518, 390543, 491093)
                        |order by p.project_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Same shape as getProjectsFlldTest with a different fixed list; two of its three ids are shared
   * with that list.
   */
  def getProjectsFlldLicFamBreakdown(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, p.name, /* p.description, */
                        |        p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |from project as p
                        |where p.state_code not in (1100, 1101)
                        |  and p.project_id in (4975686, 390543, 491093)
                        |order by p.project_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Combines two project sets. The CTE top_x_proj picks the numProjects highest-usage projects, as
   * getTopXProjects does. The first union branch picks projects with a channel release of forge
   * type 148 or 153. union, not union all, collapses identical rows, so a project in both sets
   * appears once. The result is sorted by project_id and has no name column. numProjects follows
   * getTopXProjects' rules; with 0, only the forge-type branch contributes.
   */
  def getTopXProjectsAndCentosRedhat(sqlContext: SQLContext, url: String, numProjects: Int): DataFrame = {
    val query: String = (
      s"""|(
                        |with top_x_proj as
                        |(
                        |    select k.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |           p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |    from kb_analytics.kb_release_usage as u
                        |    join kb_release as k on (k.uuid = u.releaseid::uuid)
                        |    join project as p on (k.project_id = p.project_id)
                        |    where p.state_code not in (1100, 1101)
                        |    group by k.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |             p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |    order by sum(u.usagecount) desc
                        |    limit ${numProjects}
                        |)
                        |select *
                        |from
                        |(
                        |    select  distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |            p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |            from project as p
                        |            join channel_release as cr on (cr.project_id = p.project_id)
                        |            where cr.forge_type_id in (148, 153)
                        |              and p.state_code not in (1100, 1101)
                        |    union
                        |    select distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, /* p.name, p.description, */
                        |           p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |    from top_x_proj as p
                        |) as x
                        |order by project_id
                        |
                        |) as y
                        |""".stripMargin)
    sqlContext.read.jdbc(url, query, connectionProperties)
  }

    // Fixed list of fourteen project ids, same columns and state filter as getProjectsFlldTest,
    // read in one partition.
    def getProjectsFlCopyrightTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct p.project_id, p.uuid, p.state_code, p.priority, p.reg_date, p.name, /* p.description, */
                        |        p.created, p.updated, p.rank, p.flags, p.last_suite_id
                        |from project as p
                        |where p.state_code not in (1100, 1101)
                        |  and p.project_id in (2680, 92938, 1167856, 1772577,
                        |                       1916387, 2053682, 2105753, 2780838,
                        |                       4197874, 4322318, 4471624, 4772858,
                        |                       4886447, 5087343
                        |                      )
                        |order by p.project_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Every kb_release row outside states 1100 and 1101, with ten columns. version and notes are
   * left out here but read by the CentosRedhat and FlldTest variants, so those schemas differ.
   */
  def getKbReleases(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct kr.kb_release_id, kr.uuid, kr.project_id, kr.state_code, kr.created, kr.updated,
                        |        /* kr.version, */ kr.date, /* kr.notes, */ kr.site_id, kr.license_set_id
                        |from kb_release as kr
                        |where kr.state_code not in (1100, 1101)
                        |order by kr.kb_release_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "kb_release_id"
    // Partitioned on kb_release_id with bounds from the same kb_release table.
    val licBounds = PostgresCommon.getBounds(sqlContext, url, "kb_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, licBounds(0), licBounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Same as getKbReleases for project_id 741, read in one partition.
   */
  def getKbReleasesAntlr(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct kr.kb_release_id, kr.uuid, kr.project_id, kr.state_code, kr.created, kr.updated,
                        |        /* kr.version, */ kr.date, /* kr.notes, */ kr.site_id, kr.license_set_id
                        |from kb_release as kr
                        |where kr.state_code not in (1100, 1101)
                        |  and kr.project_id = 741
                        |order by kr.kb_release_id
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Releases reached from a channel_release of forge type 148 or 153. distinct collapses the
   * repeats when several such channel releases point at one kb_release. The state filter applies
   * to the kb_release, not to the channel release.
   */
  def getKbReleasesCentosRedhat(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct kr.kb_release_id, kr.uuid, kr.project_id, kr.state_code, kr.created, kr.updated,
                        |        kr.version, kr.date, kr.notes, kr.site_id, kr.license_set_id
                        |from channel_release as cr
                        |join kb_release as kr on (cr.kb_release_id = kr.kb_release_id)
                        |where cr.forge_type_id in (148, 153)
                        |  and kr.state_code not in (1100, 1101)
                        |order by kr.kb_release_id
                        |) as x
                        |""".stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Three fixed kb_release ids. The inner join to channel_release means an id with no channel
   * release is absent from the result, even if the release exists.
   */
  def getKbReleasesFlldTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select  distinct kr.kb_release_id, kr.uuid, kr.project_id, kr.state_code, kr.created, kr.updated,
                        |        kr.version, kr.date, kr.notes, kr.site_id, kr.license_set_id
                        |from channel_release as cr
                        |join kb_release as kr on (cr.kb_release_id = kr.kb_release_id)
                        |where kr.state_code not in (1100, 1101)
                        |  and kr.kb_release_id in (23551168, 24084656, 24146132)
                        |order by kr.kb_release_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * One row per channel_release outside states 1100 and 1101. forge_id and the unnested license
   * ids are left out, so each release appears once.
   */
  def getChannelReleases(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                        |       created, updated, /* version, */ date, site_id, spider_name,
                        |       forge_type_id, /* forge_id, */ channel_scm_id, license_set_id
                        |       -- , unnest(cr.unique_license_ids) as license_id
                        |from channel_release as cr
                        |where cr.state_code not in (1100, 1101)
                        |order by cr.channel_release_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "channel_release_id"
    // Bounds and partition column both come from channel_release_id of the same table.
    val bounds = PostgresCommon.getBounds(sqlContext, url, "channel_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Same rows as getChannelReleases plus forge_id, sent as base64 of its UTF-8 bytes under the
   * name forge_id_base64. Postgres's base64 output inserts a newline every 76 characters, so a
   * decoder must strip line breaks first. A null forge_id stays null.
   */
  def getChannelReleasesWithForgeId(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                        |       created, updated, /* version, */ date, site_id, spider_name,
                        |       forge_type_id, encode(convert_to(cr.forge_id, 'UTF-8'), 'base64') as forge_id_base64, channel_scm_id, license_set_id
                        |       -- , unnest(cr.unique_license_ids) as license_id
                        |from channel_release as cr
                        |where cr.state_code not in (1100, 1101)
                        |order by cr.channel_release_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "channel_release_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "channel_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Every channel row with no state filter, leaving out name, description and forge_id.
   * Partitioned on channel_id with bounds over the same table.
   */
  def getChannels(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_id, uuid, project_id, /* name, description, */
                        |       state_code, created, updated,
                        |       forge_type_id, /* forge_id, */
                        |       rank, is_commercial
                        |from channel as c
                        |order by c.channel_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "channel_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "channel", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Three fixed channel ids, read in one partition, with no state filter.
   */
  def getChannelsFlldTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_id, uuid, project_id, /* name, description, */
                        |       state_code, created, updated,
                        |       forge_type_id, /* forge_id, */
                        |       rank, is_commercial
                        |from channel as c
                        |where channel_id in (1458836, 1899543, 2330376)
                        |order by c.channel_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * unnest in the select list turns each release into one row per element of unique_license_ids. A
   * release with ids {3, 30} yields two rows that differ only in license_id, and one with an empty
   * or null array yields none. channel_release_id is therefore not unique in this result.
   */
  def getChannelReleasesFlldTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                        |       created, updated, /* version, */ date, site_id, spider_name,
                        |       forge_type_id, /* forge_id, */ channel_scm_id, license_set_id,
                        |       unnest(cr.unique_license_ids) as license_id
                        |from channel_release as cr
                        |where cr.state_code not in (1100, 1101)
                        |  and cr.channel_release_id in (4603666, 51245943, 51356903)
                        |order by cr.channel_release_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Same unnested shape as getChannelReleasesFlldTest for a fixed list of fourteen channel release
   * ids, read in one partition.
   */
  def getChannelReleasesFlCopyrightTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                      |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                      |       created, updated, /* version, */ date, site_id, spider_name,
                      |       forge_type_id, /* forge_id, */ channel_scm_id, license_set_id,
                      |       unnest(cr.unique_license_ids) as license_id
                      |from channel_release as cr
                      |where cr.state_code not in (1100, 1101)
                      |  and cr.channel_release_id in (3165341, 22066615, 24968535, 24968600, 24980028, 25012400,
                      |                                25371898, 25455219, 25795610, 25796078, 38680245, 50245704,
                      |                                56760339,  -- ClassMate
                      |                                62204346   -- Guava
                      |                               )
                      |order by cr.channel_release_id
                      |) as x
                      |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Filters on uuid instead of channel_release_id. A repeated entry in an in list matches only
   * once, so the eight entries name at most three distinct uuids. Each matching release is
   * unnested into one row per license id.
   */
  def getChannelReleasesFlldLicFamBreakdown(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                      |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                      |       created, updated, /* version, */ date, site_id, spider_name,
                      |       forge_type_id, /* forge_id, */ channel_scm_id, license_set_id,
                      |       unnest(cr.unique_license_ids) as license_id
                      |from channel_release as cr
                      |where cr.state_code not in (1100, 1101)
                      |  and cr.uuid in ('0671e5ad-b5fa-4a0a-adec-14e55a0dc115', '3a329f0a-96ba-4b79-91b8-29e1336b69a8',
                      |                  '3a329f0a-96ba-4b79-91b8-29e1336b69a8', '3a329f0a-96ba-4b79-91b8-29e1336b69a8',
                      |                  '3a329f0a-96ba-4b79-91b8-29e1336b69a8', '3a329f0a-96ba-4b79-91b8-29e1336b69a8',
                      |                  '3a329f0a-96ba-4b79-91b8-29e1336b69a8', '8fc2a7bb-014d-4820-9ebd-8086e258d7b3'
                      |                 )
                      |order by cr.channel_release_id
                      |) as x
                      |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Unnested channel releases of project 741 outside states 1100 and 1101, read in one partition.
   */
  def getChannelReleasesAntlr(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                        |       created, updated, /* version, */ date, site_id, spider_name,
                        |       forge_type_id, /* forge_id, */ channel_scm_id, license_set_id,
                        |       unnest(cr.unique_license_ids) as license_id
                        |from channel_release as cr
                        |where cr.state_code not in (1100, 1101)
                        |  and cr.project_id = 741
                        |order by cr.channel_release_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Unnested channel releases of forge type 148 or 153. Because unnest repeats channel_release_id,
   * every row of one release lands in the same partition.
   */
  def getChannelReleasesCentosRedhat(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                        |       created, updated, /* version, */ date, site_id, spider_name,
                        |       forge_type_id, /* forge_id, */ channel_scm_id, license_set_id,
                        |       unnest(cr.unique_license_ids) as license_id
                        |from channel_release as cr
                        |where cr.forge_type_id in (148, 153)
                        |  and cr.state_code not in (1100, 1101)
                        |order by cr.channel_release_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "channel_release_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "channel_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Same releases as getChannelReleasesCentosRedhat, but unique_license_ids stays one array column
   * named license_ids. Each release is one row, and releases with an empty or null array are kept.
   */
  def getChannelReleasesWithLicenseArrayCentosRedhat(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select channel_release_id, uuid, channel_id, kb_release_id, project_id, type, state_code,
                        |       created, updated, /* version, */ date, site_id, spider_name,
                        |       forge_type_id, /* forge_id, */ channel_scm_id, license_set_id,
                        |       cr.unique_license_ids as license_ids
                        |from channel_release as cr
                        |where cr.forge_type_id in (148, 153)
                        |  and cr.state_code not in (1100, 1101)
                        |order by cr.channel_release_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "channel_release_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "channel_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Download releases whose channel release is outside states 1100 and 1101. filename, url,
   * scm_revision, extension and exception are left out.
   */
  def getDownloadReleases(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct dr.download_id, dr.channel_release_id, dr.uuid, /* dr.filename , dr.url , dr.scm_revision, */ dr.forge_type_id, /* dr.forge_id, */
                        |       dr.created, dr.updated /* , dr.extension */, dr.state_code /*, dr.exception */
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |where cr.state_code not in (1100, 1101)
                        |order by dr.download_id, dr.uuid
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "download_id"
    // Bounds come from download_release.download_id. If several download_release rows share one
    // download_id, they all land in the same partition.
    val bounds = PostgresCommon.getBounds(sqlContext, url, "download_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Three fixed download release uuids under the same joins and filters as getDownloadReleases,
   * read in one partition.
   */
  def getDownloadReleasesFlldTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct dr.download_id, dr.channel_release_id, dr.uuid, /* dr.filename , dr.url , dr.scm_revision, */ dr.forge_type_id, /* dr.forge_id, */
                        |       dr.created, dr.updated /* , dr.extension */, dr.state_code /*, dr.exception */
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |where cr.state_code not in (1100, 1101)
                        |  and dr.uuid in ('c7512785-9159-4408-bfb9-c19da69b33af', 'ba14893f-7417-40c6-908a-2083c6cf0400', '07159dc2-33a7-493f-9ec5-132ebefebd88')
                        |order by dr.download_id, dr.uuid
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }
  
    // Fourteen fixed download release uuids, with the same columns and filters as
    // getDownloadReleases, read in one partition.
    def getDownloadReleasesFlCopyrightTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct dr.download_id, dr.channel_release_id, dr.uuid, /* dr.filename , dr.url , dr.scm_revision, */ dr.forge_type_id, /* dr.forge_id, */
                        |       dr.created, dr.updated /* , dr.extension */, dr.state_code /*, dr.exception */
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |where cr.state_code not in (1100, 1101)
                        |  and dr.uuid in ('8f66ac5f-4759-45ec-8cdd-3a6ba13d3ae5', 'f0238038-97e2-4619-9e0c-31614aa75143', '24705ccd-65bd-4fc6-bb7e-b82990df6fa5',
                        |                  '2680ba1b-238f-481f-a9ce-a1192ab5c036', '53c60118-1329-4f59-b137-8035b54c9ffe', 'e6b6d360-def3-4083-8fbd-dc4562b054bc',
                        |                  '45bd64c1-d944-47a8-a9ef-1382f71e00d0', 'b6ee6d59-89cd-4958-b702-f3236df7504d', '0d2cbbd3-6f96-4fa4-9390-b54a758d25d0',
                        |                  'caabfd1a-8ade-4a94-b6ee-10aa0ab113f5', 'bb17ad3d-2c1f-45f1-810b-5859d5d345c6', '21165f46-ebee-482a-b274-47901dd8334d',
                        |                  'a78b0fcd-1348-45e2-8fc6-f8b48ffae7c3',  -- ClassMate
                        |                  '69953eb8-b00d-4e35-a0c2-305b3146169b'   -- Guava
                        |                 )
                        |order by dr.download_id, dr.uuid
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Download releases of project 741, filtered on the channel release's project_id, read in one
   * partition.
   */
  def getDownloadReleasesAntlr(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct dr.download_id, dr.channel_release_id, dr.uuid, /* dr.filename , dr.url , dr.scm_revision, */ dr.forge_type_id, /* dr.forge_id, */
                        |       dr.created, dr.updated /* , dr.extension */, dr.state_code /*, dr.exception */
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |where cr.state_code not in (1100, 1101)
                        |  and cr.project_id = 741
                        |order by dr.download_id, dr.uuid
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Variant for forge type 148 or 153. Unlike getDownloadReleases, it also reads filename, url,
   * scm_revision, extension and exception, so the two schemas differ. Partitioned on download_id
   * with bounds from download_release.
   */
  def getDownloadReleasesCentosRedhat(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct dr.download_id, dr.channel_release_id, dr.uuid, dr.filename, dr.url, dr.scm_revision, dr.forge_type_id, /* dr.forge_id, */
                        |       dr.created, dr.updated, dr.extension, dr.state_code, dr.exception
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |where cr.forge_type_id in (148, 153)
                        |  and cr.state_code not in (1100, 1101)
                        |order by dr.download_id, dr.uuid
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "download_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "download_release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Download rows linked through download_release to at least one channel release outside states
   * 1100 and 1101. distinct collapses the repeats when one download is shared by several releases.
   */
  def getDownload(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct d.download_id, d.uuid, d.state_code, d.created, d.updated, d.md5sum, d.sha1sum, d.size, d.mimetype
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |join download as d on (dr.download_id = d.download_id)
                        |where cr.state_code not in (1100, 1101)
                        |order by d.download_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "download_id"
    // Bounds span the whole download table, so downloads the filter drops still widen the strides.
    val bounds = PostgresCommon.getBounds(sqlContext, url, "download", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Two fixed sha1 values, read in one partition. A download is returned only if it is linked to a
   * qualifying channel release.
   */
  def getDownloadFlldTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct d.download_id, d.uuid, d.state_code, d.created, d.updated, d.md5sum, d.sha1sum, d.size, d.mimetype
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |join download as d on (dr.download_id = d.download_id)
                        |where cr.state_code not in (1100, 1101)
                        |  and d.sha1sum in ('fa7141622656f6a5d29dbfb51745f12dbb90c928', '3c71f7a2c1e161e32a86f86daead62620c5b8100')
                        |order by d.download_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }
  
    // Fourteen fixed sha1 values under the same joins and filters as getDownload, read in one
    // partition.
    def getDownloadFlCopyrightTest(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct d.download_id, d.uuid, d.state_code, d.created, d.updated, d.md5sum, d.sha1sum, d.size, d.mimetype
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |join download as d on (dr.download_id = d.download_id)
                        |where cr.state_code not in (1100, 1101)
                        |  and d.sha1sum in ('81ac763fa7a5dfca37818d20a339304b555847e0', '31b3c4d9748031f35b41de2b6eed57402b0d3ff9', '6193b415a6134e5a44c053736a2369b9763ac66f', 'a394de7c2c7becd6b5475ba1b97ac472ce7c74f8',
                        |                    '33dce7721210a93162ffbbff7511ba3432d193f8', 'd5218e8246c793a51846d58c55cf4c201b7873cb', 'a404db4e6b9cb9ef3910853f03e7adf5f46d5c54', '4547f40d3e6877322cded50b75c98a9eb4183244',
                        |                    '78dca44ca4d745affc5c9fcc0801ebfe7a82fa8d', '4af16a37aef61ae83f869b48f755af5ff3c1d4c1', '8524c0b350a9a3f43e724b521ba1fe3eebaecd49', 'f5430c2cad5981ce0d353541dee7b18899c81df1',
                        |                    '9eaa91084be7a236ca840089f290563689cfea1e',  -- classmate
                        |                    'd7f167e7a926f5597c377ddf2914dc7fd6e43887'  -- Guava
                        |                   )
                        |order by d.download_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Downloads reached from channel releases of project 741, read in one partition.
   */
  def getDownloadAntlr(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct d.download_id, d.uuid, d.state_code, d.created, d.updated, d.md5sum, d.sha1sum, d.size, d.mimetype
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |join download as d on (dr.download_id = d.download_id)
                        |where cr.state_code not in (1100, 1101)
                        |  and cr.project_id = 741
                        |order by d.download_id
                        |) as x
                        |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Downloads reached from channel releases of forge type 148 or 153, partitioned on download_id
   * with bounds over the download table.
   */
  def getDownloadCentosRedhat(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select distinct d.download_id, d.uuid, d.state_code, d.created, d.updated, d.md5sum, d.sha1sum, d.size, d.mimetype
                        |from channel_release as cr
                        |join download_release as dr on (cr.channel_release_id = dr.channel_release_id)
                        |join download as d on (dr.download_id = d.download_id)
                        |where cr.forge_type_id in (148, 153)
                        |  and cr.state_code not in (1100, 1101)
                        |order by d.download_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "download_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "download", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * One row per (channel release, download) pair whose release's license set maps to license -1,
   * with that download's sha1. A release with three downloads yields three rows. Unlike most
   * readers here, it has no state_code filter.
   */
  def getSlsCandidates(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """
              | (
              | SELECT cr.channel_release_id, cr.license_set_id, d.sha1sum AS dl_sha1sum
              | FROM channel_release cr
              | JOIN license.license_set_map lsm ON (lsm.license_set_id = cr.license_set_id)
              | JOIN download_release dr ON (dr.channel_release_id = cr.channel_release_id)
              | JOIN download d ON (d.download_id = dr.download_id)
              | WHERE lsm.license_id = -1   -- Unknown license
              | ) AS x
            """.stripMargin
    val primaryKey = "channel_release_id"
    // Partitioned on channel_release_id with bounds over the whole channel_release table.
    val bounds = PostgresCommon.getBounds(sqlContext, url, "channel_release", "", primaryKey, connectionProperties)
    return sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Adds the channel's forge_id and forge_type_id and keeps only channels whose forge_type_id is
   * in forgeTypeIds. Each id is wrapped in single quotes, so Seq(148, 153) renders as IN
   * ('148','153'), and Postgres casts those literals to the column type. An empty Seq renders IN
   * (), which Postgres rejects as a syntax error.
   */
  def getSlsCandidatesByForgeType(sqlContext: SQLContext, url: String, forgeTypeIds: Seq[Int]): DataFrame = {
    val query: String =
      s"""
               | (
               | SELECT ch.forge_id AS ch_forge_id,
               |        ch.forge_type_id AS ch_forge_type_id,
               |        cr.channel_release_id,
               |        d.sha1sum AS dl_sha1sum
               | FROM channel ch
               | JOIN channel_release cr ON (cr.channel_id = ch.channel_id)
               | JOIN license.license_set_map lsm ON (lsm.license_set_id = cr.license_set_id)
               | JOIN download_release dr ON (dr.channel_release_id = cr.channel_release_id)
               | JOIN download d ON (d.download_id = dr.download_id)
               | WHERE lsm.license_id = -1   -- Unknown license
               |   AND ch.forge_type_id IN (${forgeTypeIds.map("'" + _ + "'").mkString(",")})
               | ) AS x
            """.stripMargin
    val primaryKey = "channel_release_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "channel_release", "", primaryKey, connectionProperties)
    return sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Same columns as getSlsCandidatesByForgeType for a fixed list of download sha1 values, with no
   * license or forge filter, read in one partition. A download linked to several channel releases
   * appears once per release.
   */
  def getSlsTestCandidates(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """
              | (
              | SELECT ch.forge_id AS ch_forge_id,
              |        ch.forge_type_id AS ch_forge_type_id,
              |        cr.channel_release_id,
              |        d.sha1sum AS dl_sha1sum
              | FROM channel ch
              | JOIN channel_release cr ON (cr.channel_id = ch.channel_id)
              | JOIN download_release dr ON (dr.channel_release_id = cr.channel_release_id)
              | JOIN download d ON (d.download_id = dr.download_id)
              | WHERE d.sha1sum IN (
              |	    '26d0700b15982f5a9d1b3e11cdf369f54095ccbb',
              |	    '6c2580cb4ac6933b776eafb704802f3aaa5bcb2d',
              |	    'f01b647149129c40a5361e6016d5957f28e815f8',
              |	    '2da662ba5d499b8b4de1a778f3ffc7cc83c498bb',
              |	    'b018738b7fbd88e4da1159e6226c598bccf9257f',
              |     '001b652e3b28fb8d19aea76e10717fb37a72ed1f',
              |
              |     -- Debian & Ubuntu forge specific downloads
              |     '1b15ded4ea3185750689407a135f1f1d2a3580f2',
              |     '6eba7afcfa4af138e919d459a248d1d2331136e0',
              |     'f111219632049c38f5fab9133a1a835a7a547172',
              |
              |     -- NPM
              |     '483458790d4fdf0c70fb6ef3a3f0a63911a540ad'
              | )
              | ) AS x
            """.stripMargin

    return sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Runs Spark SQL, not a JDBC query. tmp_kb_release, tmp_project, tmp_channel_release,
   * tmp_download_release, tmp_download, tmp_license_map and tmp_license must already be registered
   * in this SQLContext, or analysis fails. The two license tables add no columns. They drop
   * releases with no mapped license in tmp_license, and with no distinct, a release with two
   * mapped licenses repeats every download row twice.
   */
  def getMarshalledPgData(sqlContext: SQLContext): DataFrame = {
    sqlContext.sql("""|
                  |select  p.project_id, p.rank as project_rank, p.created as proj_created, p.updated as proj_updated,
                  |        kr.kb_release_id as kr_id, kr.uuid as kr_uuid, kr.created as kr_created, kr.updated as kr_updated,
                  |        cr.channel_release_id as cr_rel_id, cr.uuid as cr_uuid, cr.channel_id, cr.state_code as cr_state_code, cr.created as cr_created,
                  |        cr.updated as cr_updated, cr.date as cr_date, cr.site_id as cr_site_id,
                  |        cr.forge_type_id as cr_forge_type_id, cr.license_set_id as cr_license_set_id,
                  |        dr.uuid as drel_uuid, /* dr.filename as drel_filename, */ dr.forge_type_id as drel_forge_type_id,
                  |        dr.state_code as drel_state_code, dr.created as drel_created, dr.updated as drel_updated,
                  |        d.download_id as dl_id, d.uuid as dl_uuid, d.state_code as dl_state_code, d.md5sum as dl_md5sum, d.sha1sum as dl_sha1sum,
                  |        d.size as dl_size, d.created as dl_created
                  |from tmp_kb_release as kr
                  |join tmp_project as p on (kr.project_id = p.project_id)
                  |join tmp_channel_release as cr on (cr.kb_release_id = kr.kb_release_id)
                  |join tmp_download_release as dr on (dr.channel_release_id = cr.channel_release_id)
                  |join tmp_download as d on (dr.download_id = d.download_id)
                  |join tmp_license_map as m on (kr.license_set_id = m.license_set_id)
                  |join tmp_license as l on (m.license_id = l.license_id)
                  |-- order by p.project_id, kr.kb_release_id, cr.channel_release_id, dr.uuid
                  |""".stripMargin)
  }

  /**
   * Every forge_type row with nine columns, read in one partition.
   */
  def getForgeType(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                       |select  forge_type_id, uuid, name, solr_field_prefix, is_distribution, send_to_hbase,
                       |        has_logo, id_separator, is_package_manager
                       |from forge_type
                       |order by forge_type_id
                       |) as x
                       |""".stripMargin

    sqlContext.read.jdbc(url, query, connectionProperties)
  }

  /**
   * Spark SQL over temporary views that must be registered first: tmp_kb_release, tmp_project,
   * tmp_channel, tmp_channel_release, tmp_download_release, tmp_download and tmp_forge_type.
   * Unlike getMarshalledPgData, it joins no license tables and adds channel columns and the
   * channel's forge type name. A channel release must match both its kb_release and a channel of
   * the same project. distinct removes the duplicates these joins can produce.
   */
  def getPgData(sqlContext: SQLContext): DataFrame = {
    sqlContext.sql("""|
                          |select  distinct
                          |        p.project_id, p.rank as project_rank, p.created as proj_created, p.updated as proj_updated,
                          |        kr.kb_release_id as kr_id, kr.uuid as kr_uuid, kr.created as kr_created, kr.updated as kr_updated,
                          |
                          |        c.channel_id, c.uuid as channel_uuid, c.state_code as channel_state_code, c.created as channel_created,
                          |        c.updated as channel_updated, c.forge_type_id as channel_forge_type_id, chan_ft.name as channel_forge_name,
                          |        c.rank as channel_rank, c.is_commercial as channel_is_commercial,
                          |
                          |        cr.channel_release_id as cr_rel_id, cr.uuid as cr_uuid, cr.state_code as cr_state_code, cr.created as cr_created,
                          |        cr.updated as cr_updated, cr.date as cr_date, cr.site_id as cr_site_id,
                          |        cr.forge_type_id as cr_forge_type_id, cr.license_set_id as cr_license_set_id,
                          |
                          |        dr.uuid as drel_uuid, /* dr.filename as drel_filename, */ dr.forge_type_id as drel_forge_type_id,
                          |        dr.state_code as drel_state_code, dr.created as drel_created, dr.updated as drel_updated,
                          |
                          |        d.download_id as dl_id, d.uuid as dl_uuid, d.state_code as dl_state_code, d.md5sum as dl_md5sum, d.sha1sum as dl_sha1sum,
                          |        d.size as dl_size, d.created as dl_created
                          |from tmp_kb_release as kr
                          |join tmp_project as p on (kr.project_id = p.project_id)
                          |join tmp_channel as c on (p.project_id = c.project_id)
                          |join tmp_channel_release as cr on (cr.kb_release_id = kr.kb_release_id and cr.channel_id = c.channel_id)
                          |join tmp_download_release as dr on (dr.channel_release_id = cr.channel_release_id)
                          |join tmp_download as d on (dr.download_id = d.download_id)
                          |join tmp_forge_type as chan_ft on (c.forge_type_id = chan_ft.forge_type_id)
                          |""".stripMargin)
  }

  /**
   * Reads rows of the audit table named by tableName, joined to download for its size and limited
   * to downloads of at most maxSizeBytes; 104857600 keeps downloads up to 100 MiB. tableName and
   * maxSizeBytes are spliced in as text. A null maxSizeBytes renders as null, and size <= null is
   * never true, so the result is empty. numConnections replaces NumParallelConnectionsPostgres as
   * the partition count.
   */
  def getUnpackerAuditTable(sqlContext: SQLContext, url: String, tableName: String, maxSizeBytes: Integer, numConnections: Integer): DataFrame = {
    // The clause "is false" holds only for false, so rows whose processed is null are skipped
    // along with those marked true.
    val query: String = (
      s"""|(
                         |select u.sha1sum, u.audit_dl_sha1, u.download_id, u.uuid as dl_uuid,
                         |       u.processed_time, u.num_exists_files, u.num_exists_files_in_files,
                         |       u.num_failed_files, u.num_oversized_files, u.num_total_files,
                         |       u.scan_asset_errors, u.scan_resource_errors, u.target_size,
                         |       u.total_time_ms, u.dl_created, u.dl_updated, u.processed,
                         |       d.size as dl_size_bytes
                         |from ${tableName} as u
                         |join download as d on (u.download_id = d.download_id)
                         |where u.processed is false
                         |  and d.size <= ${maxSizeBytes}
                         |order by u.download_id
                         |) as x
                         |""".stripMargin)

    val primaryKey: String = "download_id"
    // Bounds are read from download_id in tableName rather than from download, so the audit table
    // must have that column, and the strides follow its key range. numConnections is unboxed to
    // Int for the read, so a null there throws NullPointerException.
    val bounds = PostgresCommon.getBounds(sqlContext, url, tableName, "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), numConnections, connectionProperties)
  }

  /**
   * Only discovery.download rows with state_code 1000, partitioned on download_id with bounds over
   * the whole discovery.download table.
   */
  def getDiscoveryDownload(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select dd.release_id, dd.download_id, dd.state_code
                        |from discovery.download as dd
                        |where dd.state_code = 1000
                        |order by dd.download_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "download_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "discovery.download", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Every discovery.release row with three columns, partitioned on release_id with bounds from the
   * same table.
   */
  def getDiscoveryRelease(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select dr.release_id, dr.project_id, dr.state_code
                        |from discovery.release as dr
                        |order by dr.release_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "release_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "discovery.release", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

  /**
   * Every discovery.go_data row, partitioned on project_id. Spark needs the partition column to be
   * numeric, not unique, so repeated project ids simply share a partition.
   */
  def getDiscoveryGodata(sqlContext: SQLContext, url: String): DataFrame = {
    val query: String =
      """|(
                        |select g.project_id, g.stargazers, g.direct_dependents, g.associated_id, g.prefix
                        |from discovery.go_data as g
                        |order by g.project_id
                        |) as x
                        |""".stripMargin

    val primaryKey: String = "project_id"
    val bounds = PostgresCommon.getBounds(sqlContext, url, "discovery.go_data", "", primaryKey, connectionProperties)
    sqlContext.read.jdbc(url, query, primaryKey, bounds(0), bounds(1), NumParallelConnectionsPostgres, connectionProperties)
  }

}
