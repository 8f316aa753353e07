package common.cache;

import java.util.Map;

/**
 * Implementors define a caching algorithm. All implementors <b>must</b> be
 * thread safe.
 *
 */
public interface Cache {

    /**
     * Get an item from the cache, nontransactionally
     * 
     * @param key
     * @return the cached object or <tt>null</tt>
     * @throws CacheException
     */
    public Object get(Object key) throws CacheException;

    /**
     * Add an item to the cache, nontransactionally, with failfast semantics
     * 
     * @param key
     * @param value
     * @throws CacheException
     */
    public void put(Object key, Object value) throws CacheException;

    /**
     * Add an item to the cache
     * 
     * @param key
     * @param value
     * @throws CacheException
     */
    public void update(Object key, Object value) throws CacheException;

    /**
     * Remove an item from the cache
     */
    public void remove(Object key) throws CacheException;

    /**
     * Clear the cache
     */
    public void clear() throws CacheException;

    /**
     * Clean up
     */
    public void destroy() throws CacheException;

	/**
	 * Look up cached entries by key pattern
	 */
	Map<String, Object> getKeys(String... pattern);

}
