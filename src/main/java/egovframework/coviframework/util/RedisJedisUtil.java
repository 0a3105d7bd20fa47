/*
 * Connects to Redis once per JVM and runs every operation through ShardedJedisTemplate over one
 * shared pool. The constructor turns the InitRedis settings into shard descriptors and pool
 * limits, and getInstance builds it lazily. Single-key calls let ShardedJedis pick the server by
 * the key's hash. keys, removeAll and flushAll visit every shard, since a pattern can match keys
 * on any of them.
 */
package egovframework.coviframework.util;

import egovframework.baseframework.data.CoviMap;
import egovframework.baseframework.data.redis.ShardedJedisTemplate;
import egovframework.baseframework.util.InitRedis;
import egovframework.baseframework.util.RedisShardsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * The Redis client that RedisShardsUtil.getInstance() loads by default: a ShardedJedisPool over the
 * servers of InitRedis (db.redis.ips and db.redis.ports, paired in order), every call made through
 * ShardedJedisTemplate.
 *
 * One layout, written by the save* methods and read by BaseRedisDataUtil and RedisDataUtil:
 *   <DomainID>_<SettingKey>              a base setting's value (save; ConfigHelper.getBaseConfig)
 *   DIC_<DomainID>_<DicCode>             hash of a dictionary row, column (KoFull, EnShort, ...) to
 *                                        text (saveDicInfo, saveDicList; getDicElement)
 *   <prefix>_<value>_<value>...          one row as JSON, keyed by the prefix and the row's values of
 *                                        the named columns (saveList); for instance
 *                                        BASECODE_<DomainID>_<CodeGroup>_<Code> (getBaseCode) and
 *                                        ACL_<DomainID>_<UserCode>_<ObjectID> (getACL)
 *   USER_<UR_Code>                       hash of a user's data (saveUserInfo)
 * and the sessions, JSON under their token, that SessionHelper keeps.
 */
public class RedisJedisUtil extends RedisShardsUtil {

	/**
	 * volatile, so the unlocked read in getInstance sees a fully built object.
	 */
	private static volatile RedisJedisUtil instance;

	private final ShardedJedisPool pool;

	/**
	 * Bound to the pool in the constructor; every call below depends on that.
	 */
	private final ShardedJedisTemplate template = new ShardedJedisTemplate();

	private RedisJedisUtil() {
		// Hosts and ports pair by index: "a,b" with "6379,6380" gives a:6379 and b:6380. Fewer
		// ports than hosts throws ArrayIndexOutOfBoundsException, and a non-number port throws
		// NumberFormatException.
		String[] hosts = InitRedis.SERVER_HOSTS.split(",");
		String[] ports = InitRedis.SERVER_PORTS.split(",");
		List<JedisShardInfo> shards = new ArrayList<>();
		for (int i = 0; i < hosts.length; i++) {
			JedisShardInfo shard = new JedisShardInfo(hosts[i].trim(), Integer.parseInt(ports[i].trim()));
			// A blank user or password leaves that credential unset. The same credentials go to
			// every server.
			if (StringUtils.isNotBlank(InitRedis.SERVER_USERNAME)) {
				shard.setUser(InitRedis.SERVER_USERNAME);
			}
			if (StringUtils.isNotBlank(InitRedis.SERVER_PASSWORD)) {
				shard.setPassword(InitRedis.SERVER_PASSWORD);
			}
			shards.add(shard);
		}
		GenericObjectPoolConfig<ShardedJedis> config = new GenericObjectPoolConfig<>();
		// REDIS_WAIT bounds how long a borrow blocks once all REDIS_TOTAL connections are out.
		config.setMaxTotal(InitRedis.REDIS_TOTAL);
		config.setMaxIdle(InitRedis.REDIS_IDLE);
		config.setMaxWaitMillis(InitRedis.REDIS_WAIT);
		config.setTestOnBorrow(InitRedis.REDIS_BORROW);
		config.setTestOnReturn(InitRedis.REDIS_RETURN);
		// Keys are placed by hashing over this shard list, so adding, removing or reordering
		// servers changes where keys are looked for.
		pool = new ShardedJedisPool(config, shards);
		template.setShardedJedisPool(pool);
	}

	public static RedisJedisUtil getInstance() {
		// The outer check skips the lock once the instance exists. The inner one stops two threads
		// that both saw null from building two pools.
		if (instance == null) {
			synchronized (RedisJedisUtil.class) {
				if (instance == null) {
					instance = new RedisJedisUtil();
				}
			}
		}
		return instance;
	}

	@Override
	public void close() {
		// instance is not cleared, so getInstance keeps returning this closed client afterwards.
		pool.close();
	}

	@Override
	public void save(String key, String value) {
		template.execute(jedis -> { jedis.set(key, value); });
	}

	/**
	 * One dictionary row: its DomainID and DicCode name the hash, its other columns fill it.
	 */
	@Override
	public void saveDicInfo(CoviMap dicInfo) {
		// Example: {DomainID: 0, DicCode: lbl, KoFull: x, EnShort: y} writes hash DIC_0_lbl with
		// fields KoFull=x and EnShort=y. null values become "" through getString.
		Map<String, String> columns = new HashMap<>();
		for (Object column : dicInfo.keySet()) {
			if (!"DomainID".equals(column) && !"DicCode".equals(column)) {
				columns.put(column.toString(), dicInfo.getString(column.toString()));
			}
		}
		// HMSET overwrites the given fields and leaves other fields already in the hash.
		hmset("DIC_" + dicInfo.getString("DomainID") + "_" + dicInfo.getString("DicCode"), columns);
	}

	@Override
	public void saveDicList(List<?> dicList) {
		for (Object dicInfo : dicList) {
			// Every element must be a CoviMap; anything else throws ClassCastException.
			saveDicInfo((CoviMap) dicInfo);
		}
	}

	@Override
	public void saveList(List<?> list, String key1, String key2) {
		// key1 is the key prefix and each later key a column name.
		saveRows(list, key1, key2);
	}

	@Override
	public void saveList(List<?> list, String key1, String key2, String key3, String key4) {
		// For example, prefix "ACL" with columns DomainID, UserCode and ObjectID gives
		// ACL_<DomainID>_<UserCode>_<ObjectID>.
		saveRows(list, key1, key2, key3, key4);
	}

	@Override
	public void saveList(List<?> list, String key1, String key2, String key3, String key4, String key5) {
		saveRows(list, key1, key2, key3, key4, key5);
	}

	/**
	 * Each row as JSON under the prefix and the row's values of the columns, joined by "_".
	 */
	private void saveRows(List<?> list, String prefix, String... columns) {
		// The whole list is written inside one template call, so one pooled connection serves
		// every row.
		template.execute(jedis -> {
			for (Object obj : list) {
				CoviMap row = (CoviMap) obj;
				StringBuilder key = new StringBuilder(prefix);
				for (String column : columns) {
					// A missing column adds an empty segment: prefix P with columns A and B gives
					// P__b for a row lacking A.
					key.append('_').append(row.getString(column));
				}
				// SET overwrites, so rows that build the same key leave only the last one.
				jedis.set(key.toString(), row.toString());
			}
		});
	}

	@Override
	public void remove(String key) {
		template.execute(jedis -> { jedis.del(key); });
	}

	@Override
	public void flushAll() {
		// Flushes every database on every shard server, not only the keys this class wrote.
		template.execute(jedis -> {
			for (Jedis shard : jedis.getAllShards()) {
				shard.flushAll();
			}
		});
	}

	@Override
	public boolean containsKey(String key) {
		return template.execute(jedis -> { return jedis.exists(key); });
	}

	@Override
	public String get(String key) {
		return template.execute(jedis -> { return jedis.get(key); });
	}

	/**
	 * The keys, on every server, that begin with key and end with ext.
	 */
	@Override
	public Set<String> keys(String key, String ext) {
		// The pattern is key*ext, so ext "" matches every key starting with key. *, ? and [ inside
		// key or ext act as wildcards too. KEYS scans each server's whole keyspace.
		return template.execute(jedis -> {
			// Merged in a HashSet: duplicates vanish and there is no order, which is why getRows
			// sorts.
			Set<String> keys = new HashSet<>();
			for (Jedis shard : jedis.getAllShards()) {
				keys.addAll(shard.keys(key + "*" + ext));
			}
			return keys;
		});
	}

	@Override
	public void setex(String key, int exp, String val) {
		// exp is in seconds.
		template.execute(jedis -> { jedis.setex(key, exp, val); });
	}

	@Override
	public void saveUserInfo(CoviMap userData) {
		// Every field, UR_Code included, goes into the hash. A row without UR_Code writes to the
		// key USER_.
		Map<String, String> fields = new HashMap<>();
		for (Object field : userData.keySet()) {
			fields.put(field.toString(), userData.getString(field.toString()));
		}
		hmset("USER_" + userData.getString("UR_Code"), fields);
	}

	@Override
	public void hset(String key, String field, String val) {
		template.execute(jedis -> { jedis.hset(key, field, val); });
	}

	@Override
	public String hget(String key, String field) {
		return template.execute(jedis -> { return jedis.hget(key, field); });
	}

	@Override
	public void hmset(String key, Map<String, String> val) {
		template.execute(jedis -> { jedis.hmset(key, val); });
	}

	@Override
	public void setExpireTime(String rKey, int minutes) {
		// Minutes become Redis seconds: 30 gives 1800. A missing key gets no expiry.
		template.execute(jedis -> { jedis.expire(rKey, minutes * 60); });
	}

	@Override
	public void removeAll(String key) {
		// An empty suffix makes the pattern key*, removing every key that starts with key.
		removeAll(key, "");
	}

	/**
	 * Removes the keys, on every server, that begin with key and end with val.
	 */
	@Override
	public void removeAll(String key, String val) {
		template.execute(jedis -> {
			for (Jedis shard : jedis.getAllShards()) {
				// Each shard deletes the matches it found itself, one DEL per key.
				for (String found : shard.keys(key + "*" + val)) {
					shard.del(found);
				}
			}
		});
	}
}
