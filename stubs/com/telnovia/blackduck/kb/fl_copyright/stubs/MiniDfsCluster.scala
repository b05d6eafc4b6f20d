/*
 * Launcher (not a stand-in): starts a Hadoop mini DFS cluster (hadoop-minicluster, one name node on
 * 127.0.0.1:<port>, default 8020, one data node) for the README run of FileLevelCopyrightDataRelAggregator,
 * whose output path names the nameservice "intprd" (the spark.hadoop.dfs.* settings point it here).
 * Runs until killed. With "cat <port> <path glob>" it prints the files there instead, decoding compressed
 * ones by their extension (.snappy), and exits. Hadoop 3.4 of hadoop-minicluster runs in a class loader
 * without Spark's shaded hadoop-client-api/-runtime.
 */
package com.telnovia.blackduck.kb.fl_copyright.stubs

import java.net.URLClassLoader

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.hadoop.io.IOUtils
import org.apache.hadoop.io.compress.CompressionCodecFactory

object MiniDfsCluster {

  def main(args: Array[String]): Unit = {
    val urls = Thread.currentThread.getContextClassLoader match {
      case u: URLClassLoader => u.getURLs
      case _ => System.getProperty("java.class.path").split(java.io.File.pathSeparator).map(new java.io.File(_).toURI.toURL)
    }
    val isolated = new URLClassLoader(urls.filterNot(_.getPath.contains("hadoop-client-")), ClassLoader.getPlatformClassLoader)
    Thread.currentThread.setContextClassLoader(isolated)
    try {
      isolated.loadClass(getClass.getName.stripSuffix("$") + "Run").getMethod("run", classOf[Array[String]]).invoke(null, args)
    } catch {
      case e: Throwable => e.printStackTrace(); sys.exit(1) // the cluster's own threads would keep the JVM up
    }
  }
}

object MiniDfsClusterRun {

  def run(args: Array[String]): Unit = {
    val conf = new Configuration()
    if (args.headOption.contains("cat")) {
      val fs = FileSystem.get(new java.net.URI(s"hdfs://127.0.0.1:${args(1)}"), conf)
      val codecs = new CompressionCodecFactory(conf)
      for (f <- fs.globStatus(new Path(args(2))) if f.isFile) {
        val codec = codecs.getCodec(f.getPath)
        val in = if (codec == null) fs.open(f.getPath) else codec.createInputStream(fs.open(f.getPath))
        IOUtils.copyBytes(in, System.out, 4096, false)
        in.close()
      }
      System.out.flush()
    } else {
      val port = args.headOption.getOrElse("8020").toInt
      val cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build()
      println(s"Mini DFS up: ${cluster.getURI} (Ctrl-C stops it)")
      Thread.currentThread.join()
    }
  }
}
