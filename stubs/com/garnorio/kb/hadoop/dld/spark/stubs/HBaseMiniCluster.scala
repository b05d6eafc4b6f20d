/*
 * Launcher (not a stand-in): starts a real HBase mini cluster (hbase-testing-util: ZooKeeper on
 * 127.0.0.1:2181, mini HDFS, one master, one region server, all registered as "localhost") for the
 * README runs of the Spark jobs, and with the argument "yarn" also a mini HDFS on port 8020 (host
 * "intprd" in src/test/resources/spark/hosts-yarn) and a mini YARN cluster on the default ports
 * (ResourceManager 0.0.0.0:8032).
 * Runs until killed. The cluster needs Hadoop 3.4 from hbase-testing-util, so it runs in a class
 * loader without Spark's shaded hadoop-client-api/-runtime.
 */
package com.garnorio.kb.hadoop.dld.spark.stubs

import java.net.URLClassLoader

import org.apache.hadoop.hbase.HBaseTestingUtility
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.hadoop.yarn.conf.YarnConfiguration
import org.apache.hadoop.yarn.server.MiniYARNCluster

object HBaseMiniCluster {

  def main(args: Array[String]): Unit = {
    val urls = Thread.currentThread.getContextClassLoader match {
      case u: URLClassLoader => u.getURLs
      case _ => System.getProperty("java.class.path").split(java.io.File.pathSeparator).map(new java.io.File(_).toURI.toURL)
    }
    val isolated = new URLClassLoader(urls.filterNot(u => u.getPath.contains("hadoop-client-")), ClassLoader.getPlatformClassLoader)
    Thread.currentThread.setContextClassLoader(isolated)
    try {
      isolated.loadClass(getClass.getName.stripSuffix("$") + "Start").getMethod("start", classOf[Array[String]])
        .invoke(null, args)
    } catch {
      case e: Throwable => e.printStackTrace(); sys.exit(1) // the cluster's own threads would keep the JVM up
    }
  }
}

object HBaseMiniClusterStart {
  def start(args: Array[String]): Unit = {
    val util = new HBaseTestingUtility()
    val conf = util.getConfiguration
    conf.set("hbase.master.hostname", "localhost")
    conf.set("hbase.unsafe.regionserver.hostname", "localhost")
    if (args.contains("yarn")) {
      util.setDFSCluster(new MiniDFSCluster.Builder(conf).nameNodePort(8020).numDataNodes(1).build())
      conf.set("fs.defaultFS", "hdfs://localhost:8020")
      val yarnConf = new YarnConfiguration(conf)
      yarnConf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_FIXED_PORTS, true)
      yarnConf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_USE_RPC, true)
      yarnConf.setInt(YarnConfiguration.NM_PMEM_MB, 6144)
      yarnConf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 256)
      yarnConf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false)
      yarnConf.setBoolean(YarnConfiguration.NM_PMEM_CHECK_ENABLED, false)
      yarnConf.set(YarnConfiguration.NM_ADMIN_USER_ENV, s"JAVA_HOME=${System.getProperty("java.home")}")
      val yarn = new MiniYARNCluster("spark-jobs", 1, 1, 1)
      yarn.init(yarnConf)
      yarn.start()
      println(s"Mini YARN up: RM ${yarn.getResourceManager.getConfig.get(YarnConfiguration.RM_ADDRESS)}; HDFS hdfs://localhost:8020")
    }
    util.startMiniZKCluster(1, 2181)
    util.startMiniCluster()
    println("HBase mini cluster up: ZooKeeper 127.0.0.1:2181 (Ctrl-C stops it)")
    Thread.currentThread.join()
  }
}
