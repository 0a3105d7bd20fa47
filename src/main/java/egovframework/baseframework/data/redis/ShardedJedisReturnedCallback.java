/*
 * Callback that receives a ShardedJedis and returns a value of type T.
 */
package egovframework.baseframework.data.redis;

import redis.clients.jedis.ShardedJedis;

public interface ShardedJedisReturnedCallback<T> {
	T doInShardedJedis(ShardedJedis jedis);
}
