/*
 * Unchecked, so Redis failures carry their message and cause without callers having to declare
 * them.
 */
package egovframework.baseframework.data.redis;

/**
 * A Redis call that failed, as ShardedJedisTemplate reports it.
 */
public class RedisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RedisException(String message, Throwable cause) {
		super(message, cause);
	}
}
