/*
 * Callback that receives a ShardedJedis to run Redis commands and returns no result.
 */
package egovframework.baseframework.data.redis;

import redis.clients.jedis.ShardedJedis;

public interface ShardedJedisCallback {
	void doInShardedJedis(ShardedJedis jedis);
}
