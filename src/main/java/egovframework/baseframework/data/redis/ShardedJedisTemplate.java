/*
 * Runs Redis work against a sharded Jedis pool by handing a callback and the pool set through
 * setShardedJedisPool to ShardedJedisPoolUtils. Any exception from that call is wrapped in a
 * RedisException and passed to handleException.
 */
package egovframework.baseframework.data.redis;

import redis.clients.jedis.ShardedJedisPool;

public class ShardedJedisTemplate extends AbstractRedisTemplate {
	protected ShardedJedisPool shardedJedisPool;

	public void setShardedJedisPool(ShardedJedisPool shardedJedisPool) {
		this.shardedJedisPool = shardedJedisPool;
	}

	public <T> T execute(ShardedJedisReturnedCallback<T> callback) throws RedisException {
		try {
			return ShardedJedisPoolUtils.execute(this.shardedJedisPool, callback);
		} catch (Exception e) {
			this.handleException(this.wrapperException(e));
		}
		// Reached only if a subclass overrides handleException so that it does not throw; the base
		// version always throws, so on success the value comes from the callback.
		return  null;
	}

	public void execute(ShardedJedisCallback callback) throws RedisException {
		try {
			ShardedJedisPoolUtils.execute(this.shardedJedisPool, callback);
		} catch (Exception e) {
			this.handleException(this.wrapperException(e));
		}
	}

}
