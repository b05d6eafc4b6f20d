/*
 * Loader (not a stand-in): writes the small sample HBase tables that the Spark jobs read into the
 * running HBase mini cluster (HBaseMiniCluster), from src/test/resources/spark/hbase/<file>.json
 * (one row a line), through the jobs' own catalogs and HBase data source. Each table is dropped and
 * created again with the column families of every catalog below that writes to it. Text in binary
 * columns is stored as UTF-8 bytes; the contents of rows with is_compressed = true are gzipped with
 * HbaseCommon.compressContents, and size_compressed gets the gzipped length.
 */
package com.garnorio.kb.hadoop.dld.spark.stubs

import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.hadoop.hbase.client.{ColumnFamilyDescriptorBuilder, ConnectionFactory, TableDescriptorBuilder}
import org.apache.hadoop.hbase.spark.datasources.{HBaseTableCatalog => Catalog}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, length, udf, when}
import org.apache.spark.sql.types.{BinaryType, StringType, StructType}

import com.garnorio.kb.hadoop.dld.spark.Config
import com.garnorio.kb.hadoop.dld.spark.HbaseCommon._

object HBaseSampleTables {

  val Dir = "src/test/resources/spark/hbase"

  /** (JSON file, catalog of the table it is written to) */
  val Loads = Seq(
    "files" -> catalogFiles("files", UnpackerVersion4),
    "files" -> catalogFiles("test_alt_files", UnpackerVersion4),
    "files" -> catalogFiles("test_alt_forge_id_files", UnpackerVersion4),
    "sha1_contents" -> catalogSha1ContentsWithCompSize("sha1_contents", UnpackerVersion4),
    "sha1_contents" -> catalogSha1ContentsWithCompSize("test_alt_sha1_contents", UnpackerVersion4),
    "sha1_contents_3" -> catalogSha1Contents("sha1_contents", UnpackerVersion3),
    "sha1_contents_uncompress" -> catalogSha1Contents("sha1_contents", UnpackerVersion4),
    "test_file_test" -> catalogFiles("test_file_test", UnpackerVersion3),
    "test_sha1_contents_test" -> catalogSha1Contents("test_sha1_contents_test", UnpackerVersion3),
    "download_audit" -> catalogDownloadAudit(DlAuditTable, UnpackerVersion4),
    "download_audit" -> catalogDownloadAudit("test_alt_download_audit", UnpackerVersion4),
    "download_loaded" -> catalogDownloadLoaded("download_loaded", null),
    "canonical_data_7_0_0" -> catalogCanonicalData("canonical_data_7_0_0", null),
    "iscan_siggen_7_0_0" -> catalogIscanSigGen("iscan_siggen_7_0_0", null),
    "mit_license_results_top_1000_2" -> catalogAltResultData("mit_license_results_top_1000_2", "m"),
    "centos_rh_license_results_full4" -> catalogCentosRedhatLicResults("centos_rh_license_results_full4", "m"),
    "centos_rh_lic_results_full_by_kbr_crfti" ->
      catalogCentosRedhatLicResults("centos_rh_lic_results_full_by_kbr_crfti", "m"),
    "test_mit_license_results_2" -> catalogMitLicResults("test_mit_license_results_2", "i"),
    "mit_bsd_isc_license_results_all_cust_proj_redhat_centos_uv4_2_by_cr_lic" ->
      catalogAtlLicResults("mit_bsd_isc_license_results_all_cust_proj_redhat_centos_uv4_2_by_cr_lic", "m"))

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("HBaseSampleTables")
      .config("hbase.zookeeper.quorum", Config.ZookeeperQuorum).getOrCreate()
    val loads = Loads.map { case (file, cat) => (file, cat, Catalog(Map(Catalog.tableCatalog -> cat))) }

    val conf = HBaseConfiguration.create()
    conf.set("hbase.zookeeper.quorum", Config.ZookeeperQuorum)
    val connection = ConnectionFactory.createConnection(conf)
    val admin = connection.getAdmin
    for ((name, tableLoads) <- loads.groupBy(_._3.name)) {
      val table = TableName.valueOf(name)
      if (admin.tableExists(table)) {
        admin.disableTable(table)
        admin.deleteTable(table)
      }
      val descriptor = TableDescriptorBuilder.newBuilder(table)
      tableLoads.flatMap(_._3.getColumnFamilies).distinct
        .foreach(cf => descriptor.setColumnFamily(ColumnFamilyDescriptorBuilder.of(cf)))
      admin.createTable(descriptor.build())
    }
    connection.close()

    val compress = udf(compressContents _)
    for ((file, cat, catalog) <- loads) {
      val schema = catalog.toDataType
      val binaryCols = schema.filter(_.dataType == BinaryType).map(_.name)
      var df = spark.read.schema(StructType(schema.map(f => if (binaryCols.contains(f.name)) f.copy(dataType = StringType) else f)))
        .json(s"$Dir/$file.json")
      binaryCols.foreach(c => df = df.withColumn(c, col(c).cast(BinaryType)))
      if (df.columns.contains("is_compressed"))
        df = df.withColumn("contents", when(col("is_compressed"), compress(col("contents"))).otherwise(col("contents")))
      if (df.columns.contains("size_compressed"))
        df = df.withColumn("size_compressed", when(col("is_compressed"), length(col("contents"))))
      df.write.options(Map(Catalog.tableCatalog -> cat)).format("org.apache.spark.sql.execution.datasources.hbase").save()
      println(s"$file.json -> ${catalog.name}: ${df.count()} rows")
    }
    spark.stop()
  }
}
