/*
 * Base for Redis templates: any exception is wrapped in a RedisException, which handleException
 * rethrows by default.
 */
package egovframework.baseframework.data.redis;

public abstract class AbstractRedisTemplate {
	protected void handleException(RedisException e) throws RedisException {
		throw e;
	}
	
	protected RedisException wrapperException(Exception e) {
		return new RedisException(e.getMessage(), e);
	}
}
