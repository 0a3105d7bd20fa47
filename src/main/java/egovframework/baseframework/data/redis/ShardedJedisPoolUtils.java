/*
 * Runs a callback against one pooled ShardedJedis. Try-with-resources closes it, which gives it
 * back to the pool both after a result and after an exception; the exception then propagates
 * unchanged.
 */
package egovframework.baseframework.data.redis;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Borrows a ShardedJedis from the pool, runs the callback on it and gives it back, even when the
 * callback fails.
 */
public class ShardedJedisPoolUtils {

	/**
	 * This form returns the callback's result; the one below is for callbacks with none.
	 */
	public static <T> T execute(ShardedJedisPool pool, ShardedJedisReturnedCallback<T> callback) {
		try (ShardedJedis jedis = pool.getResource()) {
			return callback.doInShardedJedis(jedis);
		}
	}

	public static void execute(ShardedJedisPool pool, ShardedJedisCallback callback) {
		try (ShardedJedis jedis = pool.getResource()) {
			callback.doInShardedJedis(jedis);
		}
	}
}
