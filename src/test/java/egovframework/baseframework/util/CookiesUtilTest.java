/*
 * Checks how CookiesUtil writes, reads and removes the CSJTK token cookie and its CSJTK_EXP
 * companion, driven by settings changed in place on the security properties. The after-each step
 * reloads security.properties, unbinds the request and removes Redis keys under test_cookie. The
 * modes a test switches on therefore do not carry into the next test.
 */
package egovframework.baseframework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egovframework.baseframework.BoundRequest;

import java.util.Properties;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;

class CookiesUtilTest {

	private final CookiesUtil cookies = new CookiesUtil();

	private final Properties security = PropertiesUtil.getSecurityProperties();

	@AfterEach
	void clean() {
		RequestContextHolder.resetRequestAttributes();
		RedisShardsUtil.getInstance().removeAll("test_cookie");
		PropertiesUtil.reloadProperties("security.properties");
	}

	@Test
	void setCookiesWritesTokenAndExpiryPerMode() {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// CR and LF are stripped, so tok\r\nen is stored as token; with default modes the cookie
		// has path /, no domain, no Secure flag and max age -1, lasting for the browser session.
		cookies.setCookies(response, "tok\r\nen", "2", "sub.example.com");
		Cookie token = response.getCookie("CSJTK");
		assertEquals("token", token.getValue());
		assertEquals("/", token.getPath());
		assertNull(token.getDomain());
		assertFalse(token.getSecure());
		assertEquals(-1, token.getMaxAge());
		// Under default modes CSJTK_EXP holds an absolute epoch-millisecond time one hour ahead,
		// checked with five seconds of slack.
		long expires = Long.parseLong(response.getCookie("CSJTK_EXP").getValue());
		assertTrue(Math.abs(expires - System.currentTimeMillis() - 3_600_000) < 5_000);

		// Mode O is expected to set the domain to localhost rather than the sub.example.com passed
		// in, and to add Secure; expires.mode Y turns 2 into a max age of 7200 seconds.
		security.setProperty("token.cok.mode", "O");
		security.setProperty("token.cok.expires.mode", "Y");
		response = new MockHttpServletResponse();
		cookies.setCookies(response, "token", "2", "sub.example.com", "CSJTK");
		assertEquals("localhost", response.getCookie("CSJTK").getDomain());
		assertTrue(response.getCookie("CSJTK").getSecure());
		assertEquals(7200, response.getCookie("CSJTK").getMaxAge());
		// setExpireCookies with 5400 is expected to leave CSJTK_EXP at 7200, the same two hours as
		// the token.
		cookies.setExpireCookies(response, 5400, "sub.example.com");
		assertEquals(7200, response.getCookie("CSJTK_EXP").getMaxAge());

		// Mode C uses the domain passed in.
		security.setProperty("token.cok.mode", "C");
		response = new MockHttpServletResponse();
		cookies.setCookies(response, "token", "0", "sub.example.com", "CSJTK");
		assertEquals("sub.example.com", response.getCookie("CSJTK").getDomain());

		response = new MockHttpServletResponse();
		// An empty token writes no cookies at all.
		cookies.setCookies(response, "", "0", "sub.example.com");
		assertEquals(0, response.getCookies().length);
	}

	@Test
	void readingTheTokenHonoursItsExpiryAndTheUnifyFallback() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(new Cookie("CSJTK", "k1"), new Cookie("CSJTK_EXP", String.valueOf(System.currentTimeMillis() + 60_000)));
		// An unexpired CSJTK_EXP lets the token through, and the read also stores it in the
		// session under KEY.
		assertEquals("k1", cookies.getCooiesValue(request));
		assertEquals("k1", request.getSession().getAttribute("KEY"));

		request.setCookies(new Cookie("CSJTK", "k1"), new Cookie("CSJTK_EXP", String.valueOf(System.currentTimeMillis() - 60_000)));
		// An expiry a minute past makes the read return empty.
		assertEquals("", cookies.getCooiesValue(request));

		MockHttpServletRequest noCookie = new MockHttpServletRequest();
		noCookie.getSession().setAttribute("KEY", "k2");
		// Without a cookie, the session's KEY is returned only once loginAuthType is Unify.
		assertEquals("", cookies.getCooiesValue(noCookie));
		security.setProperty("loginAuthType", "Unify");
		assertEquals("k2", cookies.getCooiesValue(noCookie));
	}

	@Test
	void removeCookiesClearsBothCookiesTheSessionAndRedirects() throws Exception {
		// The Redis entry named by the token, which removal must delete.
		RedisShardsUtil.getInstance().save("test_cookie", "{}");
		BoundRequest bound = new BoundRequest(new Cookie("CSJTK", "test_cookie"), new Cookie("CSJTK_EXP", "1"), new Cookie("other", "x"));
		MockHttpSession session = (MockHttpSession) bound.request.getSession();
		security.setProperty("token.cok.mode", "O");

		// With D and Y the test expects both token cookies back with max age 0 on the mode O
		// domain, the other cookie left alone, the Redis entry gone, the session invalidated and a
		// redirect to /logout.do.
		cookies.removeCookies(bound.response, bound.request, "test_cookie", "D", "Y", "sub.example.com");
		assertEquals(0, bound.response.getCookie("CSJTK").getMaxAge());
		assertEquals("localhost", bound.response.getCookie("CSJTK").getDomain());
		assertEquals(0, bound.response.getCookie("CSJTK_EXP").getMaxAge());
		assertNull(bound.response.getCookie("other"));
		assertFalse(RedisShardsUtil.getInstance().containsKey("test_cookie"));
		assertTrue(session.isInvalid());
		assertEquals("http://localhost/logout.do", bound.response.getRedirectedUrl());

		BoundRequest kept = new BoundRequest(new Cookie("CSJTK", "x"));
		// With an empty key and N, N, the session stays valid and no redirect is sent.
		cookies.removeCookies(kept.response, kept.request, "", "N", "N", "sub.example.com");
		assertFalse(((MockHttpSession) kept.request.getSession()).isInvalid());
		assertNull(kept.response.getRedirectedUrl());
	}
}
