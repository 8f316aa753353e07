/*
 * Unchecked, so callers need not declare it; carries only a message.
 */
package common.cache;

public class CacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheException(String message) {
		super(message);
	}
}
