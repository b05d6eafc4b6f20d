/*
 * Keeps one lazily built value in an EHCache cache under the subclass's getKey(). get returns the
 * stored value, or on a miss calls retrieve, stores the result and returns it. resetCache removes
 * the entry and rebuilds it at once.
 */
package com.garnorio.core.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public abstract class SingleCacheKeySupport<T> {

	private final Cache cache;

	public SingleCacheKeySupport(Cache cache) {
		this.cache = cache;
	}

	public void clearCache() {
		cache.remove(getKey());
	}

	public void resetCache() {
		clearCache();
		buildCache();
	}

	public final T get() {
		Element element = cache.get(getKey());
		if (element == null) {
			return buildCache();
		}
		return (T) element.getObjectValue();
	}

	private T buildCache() {
		T object = retrieve();
		Element element = new Element(getKey(), object);
		cache.put(element);
		return object;
	}

	protected abstract String getKey();

	protected abstract T retrieve();
}
