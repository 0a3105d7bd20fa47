package egovframework.baseframework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egovframework.baseframework.BoundRequest;
import egovframework.baseframework.cache.ReloadableCacheResource;
import egovframework.baseframework.data.CoviList;
import egovframework.baseframework.data.CoviMap;
import egovframework.baseframework.data.redis.RedisException;
import egovframework.baseframework.data.redis.ShardedJedisCallback;
import egovframework.baseframework.data.redis.ShardedJedisTemplate;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

class RedisDataTest {

	private final RedisShardsUtil redis = RedisShardsUtil.getInstance();

	@AfterEach
	void clean() {
		RequestContextHolder.resetRequestAttributes();
		for (String prefix : new String[] { "test_", "DIC_test_", "BASECODE_test_", "ACL_test_", "USER_test_" }) {
			redis.removeAll(prefix);
		}
	}

	/**
	 * Reads the arguments two at a time, as name then value.
	 */
	private static CoviMap row(String... pairs) {
		CoviMap row = new CoviMap();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put(pairs[i], pairs[i + 1]);
		}
		return row;
	}

	private void saveDictionaryAndCodes() {
		redis.save("test_sessionTitle", "Portal");
		// One Hello row with Korean, English, Japanese short and Lang1 forms; readers pick among
		// them by column name.
		redis.saveDicList(List.of(row("DomainID", "test", "DicCode", "Hello", "KoFull", "안녕하세요", "EnFull", "Hello",
				"JaShort", "こんにちは", "Lang1Full", "Hi-e1")));
		// The BizSection_Sub row shares the BizSection prefix but must not come back for
		// BizSection.
		redis.saveList(List.of(row("DomainID", "test", "CodeGroup", "BizSection", "Code", "Mail"),
				row("DomainID", "test", "CodeGroup", "BizSection", "Code", "Board"),
				row("DomainID", "test", "CodeGroup", "BizSection_Sub", "Code", "Chat")), "BASECODE", "DomainID", "CodeGroup", "Code");
		// u1_X also starts with u1, so the lookup for u1 must not pick up its row.
		redis.saveList(List.of(row("DomainID", "test", "UserCode", "u1", "ObjectID", "10", "AclList", "SCDMEV"),
				row("DomainID", "test", "UserCode", "u1", "ObjectID", "11", "AclList", "V"),
				row("DomainID", "test", "UserCode", "u1_X", "ObjectID", "12", "AclList", "E")), "ACL", "DomainID", "UserCode", "ObjectID");
	}

	@Test
	void settingsDictionaryCodesAndAclsReadWhatTheClientSaved() {
		saveDictionaryAndCodes();
		// The value saved as test_sessionTitle is read back as sessionTitle of domain test.
		assertEquals("Portal", ConfigHelper.getBaseConfig("sessionTitle", "test"));
		assertEquals("Portal", BaseRedisDataUtil.getBaseConfig("sessionTitle", "test"));
		// Without a domain argument the lookup is expected to use domain 1, here the key
		// 1_test_default.
		redis.save("1_test_default", "one");
		assertEquals("one", BaseRedisDataUtil.getBaseConfig("test_default"));
		redis.remove("1_test_default");

		assertEquals("안녕하세요", BaseRedisDataUtil.getDicElement("Hello", "test", "KoFull"));
		// A column the row lacks gives null.
		assertNull(BaseRedisDataUtil.getDicElement("Hello", "test", "ZhFull"));

		CoviList codes = BaseRedisDataUtil.getBaseCode("BizSection", "test");
		// Only the two BizSection codes, with Board before Mail although Mail was saved first.
		assertEquals(2, codes.size());
		assertEquals("Board", codes.getMap(0).getString("Code"));
		assertEquals("Mail", codes.getMap(1).getString("Code"));

		CoviList acl = new JsonUtil().jsonGetRedisACL("u1", "test");
		assertEquals(2, acl.size());
		assertEquals("SCDMEV", acl.getMap(0).getString("AclList"));
		// A user with no rows gives an empty list, not null.
		assertTrue(new JsonUtil().jsonGetRedisACL("nobody", "test").isEmpty());
	}

	@Test
	void messageSourceResolvesDictionaryConfigAndPropertyCodes() {
		saveDictionaryAndCodes();
		ReloadableCacheResource messages = new ReloadableCacheResource();
		// Property files answer the codes that are neither DIC_ nor CONFIG_ codes.
		messages.setBasenames("classpath:message/message-common");

		// DIC_<domain>.<Full|Short>.<code> picks a column from the locale plus Full or Short:
		// Korean KoFull, English EnFull, Japanese JaShort, e1 Lang1Full; French, with no column,
		// falls back to Korean.
		assertEquals("안녕하세요", messages.getMessage("DIC_test.Full.Hello", null, Locale.KOREAN));
		assertEquals("Hello", messages.getMessage("DIC_test.Full.Hello", null, Locale.ENGLISH));
		assertEquals("こんにちは", messages.getMessage("DIC_test.Short.Hello", null, Locale.JAPANESE));
		assertEquals("Hi-e1", messages.getMessage("DIC_test.Full.Hello", null, new Locale("e1")));
		assertEquals("안녕하세요", messages.getMessage("DIC_test.Full.Hello", null, Locale.FRENCH));
		// An unknown dictionary code returns the code itself; a key with no code part, or an
		// unknown config key, returns No message found.
		assertEquals("Unknown", messages.getMessage("DIC_test.Full.Unknown", null, Locale.KOREAN));
		assertEquals("No message found.", messages.getMessage("DIC_test", null, Locale.KOREAN));
		assertEquals("Portal", messages.getMessage("CONFIG_test.sessionTitle", null, Locale.KOREAN));
		assertEquals("No message found.", messages.getMessage("CONFIG_test.none", null, Locale.KOREAN));
		assertEquals("Welcome", messages.getMessage("common.greeting", null, Locale.KOREAN));

		// DIC.Full.Hello names no domain, so the domain comes from the session's DN_ID, which
		// needs a bound request first.
		new BoundRequest(new Cookie("CSJTK", "test_msg_session"));
		SessionHelper.setSession("DN_ID", "test");
		assertEquals("안녕하세요", messages.getMessage("DIC.Full.Hello", null, Locale.KOREAN));
	}

	@Test
	void templateRunsBothCallbacksAndWrapsFailures() {
		// A pool with one shard on the local server, from which the template borrows per call.
		ShardedJedisPool pool = new ShardedJedisPool(new GenericObjectPoolConfig<>(), List.of(new JedisShardInfo("127.0.0.1", 6379)));
		ShardedJedisTemplate template = new ShardedJedisTemplate();
		template.setShardedJedisPool(pool);
		// A void lambda and a value-returning lambda reach the two callback forms; below, the cast
		// picks ShardedJedisCallback for a lambda that only throws.
		template.execute(jedis -> { jedis.set("test_template", "v"); });
		assertEquals("v", template.execute(jedis -> { return jedis.get("test_template"); }));
		// The callback's exception arrives wrapped in RedisException with the original as cause.
		RedisException failure = assertThrows(RedisException.class, () -> template.execute((ShardedJedisCallback) jedis -> { throw new IllegalStateException("boom"); }));
		assertInstanceOf(IllegalStateException.class, failure.getCause());
		// No connection stays borrowed after the failure.
		assertEquals(0, pool.getNumActive());
		pool.close();
	}

	@Test
	void clientOperationsWorkOnTheirKeys() throws Exception {
		// A plain client reads TTLs directly from the server.
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			redis.save("test_a", "1");
			assertEquals("1", redis.get("test_a"));
			assertTrue(redis.containsKey("test_a"));
			redis.setex("test_b", 30, "2");
			assertEquals(30, jedis.ttl("test_b"));
			redis.setExpireTime("test_a", 2);
			// setExpireTime counts minutes: 2 gives a TTL of 120 seconds, while setex above took
			// 30 as seconds.
			assertEquals(120, jedis.ttl("test_a"));
			// An empty suffix returns every key under the prefix.
			assertEquals(Set.of("test_a", "test_b"), redis.keys("test_", ""));
			redis.remove("test_b");
			assertFalse(redis.containsKey("test_b"));

			redis.hset("test_h", "f", "v");
			redis.hmset("test_h", Map.of("g", "w"));
			assertEquals("v", redis.hget("test_h", "f"));
			assertEquals("w", redis.hget("test_h", "g"));

			// The row is kept as a hash under USER_ plus UR_Code.
			redis.saveUserInfo(row("UR_Code", "test_u", "DN_ID", "3"));
			assertEquals("3", redis.hget("USER_test_u", "DN_ID"));
			// Key columns' values are joined onto the prefix with underscores: one column gives
			// test_two_x, four give test_five_1_2_3_4; the whole row is stored as JSON.
			redis.saveList(List.of(row("id", "x", "v", "1")), "test_two", "id");
			assertEquals("1", CoviMap.fromObject(redis.get("test_two_x")).getString("v"));
			redis.saveList(List.of(row("a", "1", "b", "2", "c", "3", "d", "4")), "test_five", "a", "b", "c", "d");
			assertEquals("4", CoviMap.fromObject(redis.get("test_five_1_2_3_4")).getString("d"));
			redis.saveDicInfo(row("DomainID", "test", "DicCode", "One", "KoShort", "하나"));
			assertEquals("하나", BaseRedisDataUtil.getDicElement("One", "test", "KoShort"));

			redis.save("test_x_end", "1");
			// With a suffix only keys ending in it go; test_a stays until the prefix-only call.
			redis.removeAll("test_", "_end");
			assertFalse(redis.containsKey("test_x_end"));
			assertTrue(redis.containsKey("test_a"));
			redis.removeAll("test_");
			assertTrue(redis.keys("test_", "").isEmpty());
		}
	}
}
