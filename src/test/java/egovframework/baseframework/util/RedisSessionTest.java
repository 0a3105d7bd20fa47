package egovframework.baseframework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egovframework.baseframework.BoundRequest;
import egovframework.baseframework.data.CoviMap;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;

import redis.clients.jedis.Jedis;

class RedisSessionTest {

	private final RedisShardsUtil redis = RedisShardsUtil.getInstance();

	/**
	 * nanoTime makes the key unique for each test instance, and the test_ prefix matches the
	 * argument that clean passes to removeAll.
	 */
	private final String token = "test_session_" + System.nanoTime();

	private final Jedis jedis = new Jedis("127.0.0.1", 6379);

	@AfterEach
	void clean() {
		// Unbinding the request lets the next test start without one, which
		// withoutRequestOrCookieNothingIsWritten relies on.
		RequestContextHolder.resetRequestAttributes();
		redis.removeAll("test_");
		redis.remove("1_sessionExpirationTime");
		PropertiesUtil.reloadProperties("security.properties");
		jedis.close();
	}

	@Test
	void sessionLivesInRedisUnderTheTokenCookie() {
		new BoundRequest(new Cookie("CSJTK", token));
		SessionHelper.setSession("DN_ID", "7");
		assertEquals("7", SessionHelper.getSession("DN_ID"));
		assertEquals("7", SessionHelper.getSession().getString("DN_ID"));
		assertEquals("7", CoviMap.fromObject(redis.get(token)).getString("DN_ID"));
		// clean removed 1_sessionExpirationTime, so 3600 seconds is the TTL expected without it.
		assertEquals(3600, jedis.ttl(token));
		// A field that was never set reads as an empty string, not null.
		assertEquals("", SessionHelper.getSession("missing"));

		SessionHelper.setSimpleSession("lang", "ko", false, token + "_simple");
		assertEquals("ko", SessionHelper.simpleGetSession("lang", false, token + "_simple"));
		assertEquals("ko", SessionHelper.getSession(false, token + "_simple").getString("lang"));

		SessionHelper.setExtensionSession(token + "_ext", "x", "1");
		assertEquals("1", SessionHelper.getExtensionSession(token + "_ext", "x"));
		SessionHelper.setSSoSession(token + "_sso", "y", "2");
		assertEquals("2", SessionHelper.getExtensionSession(token + "_sso", "y"));
		assertEquals("", SessionHelper.getExtensionSession("", "y"));
	}

	@Test
	void mobileRequestsFallBackToTheSessionKey() {
		BoundRequest bound = new BoundRequest();
		bound.request.getSession().setAttribute("KEY", token);
		// With the mobile flag set, the key is the session attribute KEY rather than a cookie.
		// This request has no CSJTK cookie, so the non-mobile read finds nothing.
		SessionHelper.setSession("m", "1", true);
		assertEquals("1", SessionHelper.getSession("m", true));
		assertEquals("", SessionHelper.getSession("m", false));
		assertEquals("1", SessionHelper.getSession(true).getString("m"));
		assertTrue(SessionHelper.getSession(false).isEmpty());
		// In mobile mode the explicit key argument is not used, as the containsKey check below
		// shows.
		SessionHelper.setSimpleSession("n", "2", true, "ignored");
		assertEquals("2", SessionHelper.simpleGetSession("n", true, "ignored"));
		assertFalse(redis.containsKey("ignored"));

		// With an iPhone user agent, the overloads without a flag also take the KEY path.
		bound.request.addHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0) Mobile/15E148");
		SessionHelper.setSession("ua", "3");
		assertEquals("3", SessionHelper.getSession("ua"));
		assertEquals("3", SessionHelper.getSession().getString("ua"));
	}

	@Test
	void withoutRequestOrCookieNothingIsWritten() {
		SessionHelper.setSession("DN_ID", "7");
		SessionHelper.setExpireTime();
		assertEquals("", SessionHelper.getSession("DN_ID"));
		assertTrue(SessionHelper.getSession().isEmpty());

		// A bound request that lacks the CSJTK cookie still writes nothing, and no entry appears
		// under the empty key.
		new BoundRequest();
		SessionHelper.setSession("DN_ID", "7");
		SessionHelper.setExpireTime(false);
		assertEquals("", SessionHelper.getSession("DN_ID"));
		assertNull(redis.get(""));
	}

	@Test
	void setExpireTimeSetsTheTtlThePsmKeyAndTheExpiryCookie() {
		// The assertions below read this value as seconds: a TTL of 120 and a cookie 120000 ms
		// ahead.
		redis.save("1_sessionExpirationTime", "120");
		BoundRequest bound = new BoundRequest(new Cookie("CSJTK", token));
		bound.request.getSession().setAttribute("USERID", "test_user");
		// The PSM key is the USERID attribute plus _PSM, and it gets the configured expiry rather
		// than the minute argument.
		redis.save("test_user_PSM", "{}");

		// The 5 counts minutes, so the token TTL is 5 × 60 = 300, and the missing session is
		// created as "{}".
		SessionHelper.setExpireTime(false, token, 5, bound.response);
		assertEquals(300, jedis.ttl(token));
		assertEquals("{}", redis.get(token));
		assertEquals(120, jedis.ttl("test_user_PSM"));
		long expires = Long.parseLong(bound.response.getCookie("CSJTK_EXP").getValue());
		assertTrue(Math.abs(expires - System.currentTimeMillis() - 120_000) < 5_000);

		// Without a minute argument the configured 120 seconds applies, and setExpireTime(3) then
		// gives 3 × 60 = 180.
		SessionHelper.setExpireTime();
		assertEquals(120, jedis.ttl(token));
		SessionHelper.setExpireTime(3);
		assertEquals(180, jedis.ttl(token));
		SessionHelper.setExpireTime(false, token);
		assertEquals(120, jedis.ttl(token));
		SessionHelper.setExpireTime(false, token + "_other", bound.response);
		assertEquals(120, jedis.ttl(token + "_other"));
	}

	@Test
	void eumSessionIsKeptByKey() {
		redis.save("1_sessionExpirationTime", "60");
		// Eum sessions take the key directly, need no request, and use the 60 seconds saved above
		// as their TTL.
		EumSessionHelper.setEumSession(token, "eum", "v");
		assertEquals("v", EumSessionHelper.getEumSession(token, "eum"));
		assertEquals("", EumSessionHelper.getEumSession(token, "other"));
		assertEquals(60, jedis.ttl(token));
		redis.save("1_sessionExpirationTime", "90");
		EumSessionHelper.setEumExpireTime(token);
		assertEquals(90, jedis.ttl(token));
		// Extending a key that does not exist creates it as an empty JSON object.
		EumSessionHelper.setEumExpireTime(token + "_new");
		assertEquals("{}", redis.get(token + "_new"));

		// Both setters ignore an empty key, leaving nothing stored under "".
		EumSessionHelper.setEumSession("", "eum", "v");
		EumSessionHelper.setEumExpireTime("");
		assertEquals("", EumSessionHelper.getEumSession("", "eum"));
		assertNull(redis.get(""));
	}
}
