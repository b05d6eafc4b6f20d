/*
 * Formats Ehcache statistics as one table per cache manager known to the process, with a row per
 * cache. Caches whose names start with org.hibernate. are left out unless a JVM system property
 * enables them.
 */
package com.garnorio.core.debug;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.config.CacheConfiguration;

public class EhCacheStatisticsDebugData extends AbstractDebugData {

	private static final String HIBERNATE_PREFIX = "org.hibernate.";

	/**
	 * Boolean.getBoolean reads the system property once at class load; it is true only when the
	 * property is set to "true", ignoring case.
	 */
	private static final boolean SHOW_HIBERNATE_CACHES = Boolean.getBoolean("blackduck.cache.debug.showHibernateCaches");

	private static final String[] COLUMN_NAMES = new String[] {
			"Name",
			"Status",
			"Size",
			"Hits",
			"Misses",
			"Hit%",
			"Evicted",
			"AverageGetTime",
			"MaxSize"
	};

	public EhCacheStatisticsDebugData() {
		super("cache", "Ehcache Statistics", "information on cache statistics");
	}

	private Object[] extractRow(Ehcache cache) {
		CacheConfiguration config = cache.getCacheConfiguration();
		Statistics stats = cache.getStatistics();
		// Example: 3 hits and 1 miss give 0.75, shown as 75.0%; with no hits or misses, 0/0 yields
		// NaN, shown as -.
		double hitRatio = (double) stats.getCacheHits() / (stats.getCacheHits() + stats.getCacheMisses());
		Object[] row = new Object[] {
				cache.getName(),
				cache.getStatus(),
				cache.getSize(),
				stats.getCacheHits(),
				stats.getCacheMisses(),
				Double.isNaN(hitRatio) ? "-" : String.format("%3.1f%%", 100 * hitRatio),
				stats.getEvictionCount(),
				String.format("%1.4f ms", cache.getAverageGetTime()),
				config.getMaxEntriesLocalHeap() + config.getMaxElementsOnDisk()
		};
		// When statistics are off for a cache, columns 3 to 7 (Hits, Misses, Hit%, Evicted,
		// AverageGetTime) become -, leaving name, status, size and MaxSize.
		if (!config.getStatistics()) {
			for (int column : new int[] { 3, 4, 5, 6, 7 }) {
				row[column] = "-";
			}
		}
		return row;
	}

	@Override
	protected List<String> getDebugContent() {
		List<String> list = new ArrayList<>();
		List<CacheManager> allCacheManagers = CacheManager.ALL_CACHE_MANAGERS;
		for (CacheManager cacheManager : allCacheManagers) {
			list.add(cacheManager.getName());
			List<Object[]> data = new ArrayList<>();
			for (String name : cacheManager.getCacheNames()) {
				if (!name.startsWith(HIBERNATE_PREFIX) || SHOW_HIBERNATE_CACHES) {
					data.add(extractRow(cacheManager.getEhcache(name)));
				}
			}
			list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, data));
			list.add("");
		}
		return list;
	}
}
