package com.ibm.damia.util;

/**
 * A store of content by key. Lifetimes are in seconds.
 */
public interface Cache {

	/**
	 * @return the content stored under key if it is younger than lifetime
	 *         seconds, otherwise null
	 */
	byte[] getCache(String key, int lifetime);

	/**
	 * Stores content under key for at most lifetime seconds.
	 */
	void setCache(String key, byte[] content, int lifetime);

	/**
	 * Removes the content stored under key, if any.
	 */
	void cleanCache(String key);
}
