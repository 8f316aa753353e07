package common.cache;

/**
 * Support for pluggable caches.
 *
 */
public interface CacheProvider {

    /**
     * Configure the cache
     * @param regionName the name of the cache region
     * @throws CacheException
     */
    public Cache buildCache(String regionName)
            throws CacheException;

    /**
     * Start the cache provider
     */
    public void start()
            throws CacheException;

    /**
     * Callback to perform any necessary cleanup of the underlying cache implementation
     */
    public void stop();

}
