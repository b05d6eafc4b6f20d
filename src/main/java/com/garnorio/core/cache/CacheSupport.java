/*
 * Empties EHCache caches across every CacheManager in the static ALL_CACHE_MANAGERS list. It
 * clears either every cache of every manager or only the caches with one given name. Entries are
 * removed, but the caches stay registered with their managers.
 */
package com.garnorio.core.cache;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support methods for manipulating EHCache caches
 *
 *
 */
public class CacheSupport {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public void clearAllCaches() {

		List<CacheManager> allCacheManagers = CacheManager.ALL_CACHE_MANAGERS;

		for (CacheManager cacheManager : allCacheManagers) {

			for (String cacheName : cacheManager.getCacheNames()) {

				logger.info("clearing cache {}", cacheName);
				cacheManager.getCache(cacheName).removeAll();
			}
		}
	}

	public void clearCache(String cacheName) {

		// A null, empty or whitespace-only name returns without touching any manager.
		if (StringUtils.isBlank(cacheName)) {

			return;
		}

		List<CacheManager> allCacheManagers = CacheManager.ALL_CACHE_MANAGERS;

		for (CacheManager cacheManager : allCacheManagers) {

			Cache cache = cacheManager.getCache(cacheName);
			if (null != cache) {

				logger.info("clearing cache {}", cacheName);
				cache.removeAll();
			}
		}
	}

}
