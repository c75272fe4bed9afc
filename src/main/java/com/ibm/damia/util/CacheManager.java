package com.ibm.damia.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of the process: every instance shares one store, so content
 * cached by one work unit is found by the next.
 */
public class CacheManager implements Cache {

	private static final Map<String, Entry> store = new ConcurrentHashMap<String, Entry>();

	private static class Entry {
		final byte[] content;
		final long stored;
		final long expires;

		Entry(byte[] content, long stored, long expires) {
			this.content = content;
			this.stored = stored;
			this.expires = expires;
		}
	}

	public byte[] getCache(String key, int lifetime) {
		if (key == null || lifetime <= 0)
			return null;
		Entry e = store.get(key);
		if (e == null)
			return null;
		long now = System.currentTimeMillis();
		if (now >= e.expires) {
			store.remove(key, e);
			return null;
		}
		return (now - e.stored < lifetime * 1000L) ? e.content : null;
	}

	public void setCache(String key, byte[] content, int lifetime) {
		long now = System.currentTimeMillis();
		store.put(key, new Entry(content, now, now + lifetime * 1000L));
	}

	public void cleanCache(String key) {
		if (key != null)
			store.remove(key);
	}
}
