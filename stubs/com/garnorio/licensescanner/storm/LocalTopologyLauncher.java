/*
 * Launcher (not a stand-in): runs the topology that DldScannerTopology.main builds in a real in-process Storm
 * LocalCluster (storm-core 0.10.2) instead of on a remote Nimbus: StormSubmitter submits to the local cluster.
 * Storm runs in a class loader without HBase's disruptor 3, whose com.lmax.disruptor classes would hide the
 * disruptor 2.10 that Storm is built on. Arguments: those of DldScannerTopology (topology name [properties resource]).
 * Runs until killed.
 */
package com.garnorio.licensescanner.storm;

import backtype.storm.LocalCluster;
import backtype.storm.StormSubmitter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LocalTopologyLauncher {

	public static void main(String[] args) throws Exception {
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		List<URL> urls = new ArrayList<>();
		if (context instanceof URLClassLoader) {
			urls.addAll(List.of(((URLClassLoader) context).getURLs()));
		} else {
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		urls.removeIf(url -> url.getPath().contains("/com/lmax/disruptor/"));
		ClassLoader storm = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Thread.currentThread().setContextClassLoader(storm);
		storm.loadClass(LocalTopologyLauncher.class.getName()).getMethod("submit", String[].class).invoke(null, (Object) args);
		System.out.println("Topology submitted to the local Storm cluster (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	public static void submit(String[] args) throws Exception {
		StormSubmitter.setLocalNimbus(new LocalCluster());
		DldScannerTopology.main(args);
	}
}
