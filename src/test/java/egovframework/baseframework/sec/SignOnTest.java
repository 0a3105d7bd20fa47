/*
 * Builds sign-on tokens from the HMAC secret, AES key and IV in security.properties, then checks
 * that CoviSSO and CoviSignOne2 accept them from the coviTok parameter or the CSJTK cookie and
 * reject each broken variant. A token is a signed JWS, AES/CBC encrypted and Base64 encoded twice.
 * Each reader validates, returns claims and reports the failing stage through getErrorMessage.
 * assertStagesFail runs the same five failures against either reader, taking its validation, claim
 * and message methods as references.
 */
package egovframework.baseframework.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.util.Base64URL;

import egovframework.baseframework.util.PropertiesUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Tokens made as the sign-in server makes them, from the secrets in security.properties.
 */
class SignOnTest {

	/**
	 * %d takes exp in epoch seconds. The readers take DN and EN from different claims: CoviSSO is
	 * expected to return dncm and emnm, CoviSignOne2 dn and en.
	 */
	private static final String CLAIMS = "{\"id\":\"u1\",\"dncm\":\"Dept\",\"emnm\":\"Biz\",\"urcode\":\"UR1\",\"dn\":\"Company\","
			+ "\"en\":\"Ent\",\"dnUrl\":\"portal.example.com\",\"attribute\":\"attr\",\"lang\":\"ko\",\"exp\":%d}";

	/** An "exp" claim an hour ahead, and one a minute past. */
	private static final long LATER = System.currentTimeMillis() / 1000 + 3600, PAST = System.currentTimeMillis() / 1000 - 60;

	/**
	 * The secrets come from this object, so every token here is built from the configured values.
	 */
	private final Properties security = PropertiesUtil.getSecurityProperties();

	private final String hmac = security.getProperty("coviSignOne.token.hmac.secret");

	/** AES/CBC with the first 16 bytes of the key, Base64-encoded twice. */
	private String encrypt(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Arrays.copyOf cuts a longer key to 16 bytes or pads a shorter one with zero bytes, so
		// the cipher always gets a 16-byte AES key; the IV is the configured string's UTF-8 bytes.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"),
				new IvParameterSpec(security.getProperty("coviSignOne.token.aes.iv").getBytes(StandardCharsets.UTF_8)));
		// The inner call gives Base64 bytes and the outer turns those bytes into a Base64 string.
		return Base64.encodeBase64String(Base64.encodeBase64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
	}

	private String token(String text) throws Exception {
		return encrypt(text, security.getProperty("coviSignOne.token.aes.key"));
	}

	private static String jws(String secret, long exp) throws Exception {
		JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload(String.format(CLAIMS, exp)));
		jws.sign(new MACSigner(secret));
		return jws.serialize();
	}

	/** The signature part CoviSignOne2 compares: the standard Base64 of the HMAC over header.payload. */
	private static String signOne2Jws(String secret, long exp) throws Exception {
		// Header and payload stay base64url, but the signature is standard Base64, so it may hold
		// +, / and = padding.
		String input = Base64URL.encode("{\"alg\":\"HS256\"}") + "." + Base64URL.encode(String.format(CLAIMS, exp));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return input + "." + Base64.encodeBase64String(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
	}

	private static MockHttpServletRequest parameter(String token) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Each '+' becomes a space, as form decoding would leave it, so a reader passes the
		// parameter case only if it accepts that form.
		request.setParameter("coviTok", token.replace('+', ' '));
		return request;
	}

	private static MockHttpServletRequest cookie(String token) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The same token goes unchanged into the CSJTK cookie, so both sources are checked.
		request.setCookies(new Cookie("CSJTK", token));
		return request;
	}

	@Test
	void coviSsoReadsClaimsOfAValidTokenAndNamesTheFailingStage() throws Exception {
		CoviSSO sso = new CoviSSO();
		String good = token(jws(hmac, LATER));
		for (MockHttpServletRequest request : new MockHttpServletRequest[] { parameter(good), cookie(good) }) {
			assertTrue(sso.Validation(request));
			assertEquals("u1", sso.getID(request));
			assertEquals("Dept", sso.getDN(request));
			assertEquals("Biz", sso.getEN(request));
			// An empty error message accompanies a successful validation.
			assertEquals("", sso.getErrorMessage(request));
		}

		// A JWS signed with another secret, a good one, and an expired one; getID is the claim
		// that must come back empty.
		assertStagesFail(jws(hmac + "-other", LATER), jws(hmac, LATER), jws(hmac, PAST), sso::Validation, sso::getID, sso::getErrorMessage);
	}

	@Test
	void signOne2ReadsEveryClaimAndNamesTheFailingStage() throws Exception {
		CoviSignOne2 sign = new CoviSignOne2();
		// Hand-built signature form, encrypted the same way, is what CoviSignOne2 is expected to
		// accept.
		String good = token(signOne2Jws(hmac, LATER));
		for (MockHttpServletRequest request : new MockHttpServletRequest[] { parameter(good), cookie(good) }) {
			assertTrue(sign.Validation(request));
			assertEquals("u1", sign.getID(request));
			assertEquals("UR1", sign.getUserCode(request));
			assertEquals("Company", sign.getDN(request));
			assertEquals("Ent", sign.getEN(request));
			assertEquals("portal.example.com", sign.getDNURL(request));
			assertEquals("attr", sign.getAttribute(request));
			assertEquals("ko", sign.getLanguage(request));
			assertEquals("", sign.getErrorMessage(request));
		}

		// getUserCode is the claim that must come back empty for CoviSignOne2.
		assertStagesFail(signOne2Jws(hmac + "-other", LATER), signOne2Jws(hmac, LATER), signOne2Jws(hmac, PAST), sign::Validation, sign::getUserCode, sign::getErrorMessage);
	}

	/**
	 * A wrong signature, another AES key, text that is no JWS and no token: not valid, no claim, and
	 * the message of the stage that failed. A correctly signed token past its "exp" fails as a wrong
	 * signature does.
	 */
	private void assertStagesFail(String wrongSignature, String good, String expired, Predicate<HttpServletRequest> validation,
			Function<HttpServletRequest, String> claim, Function<HttpServletRequest, String> errorMessage) throws Exception {
		// Expected message paired with its request: wrong signature by parameter, expired by
		// cookie, so both sources meet the verify stage; a good JWS under another 16-character AES
		// key; text that decrypts but is no JWS; a request with neither parameter nor cookie.
		List<Map.Entry<String, MockHttpServletRequest>> cases = List.of(Map.entry("Token Verify Fail.", parameter(token(wrongSignature))),
				Map.entry("Token Verify Fail.", cookie(token(expired))), Map.entry("Cipher Verify Fail.", parameter(encrypt(good, "anotherAesKey123"))),
				Map.entry("Error", parameter(token("not a token"))), Map.entry("No Token information.", new MockHttpServletRequest()));
		for (Map.Entry<String, MockHttpServletRequest> entry : cases) {
			// Each failing case must give false, an empty claim rather than null, and that stage's
			// message.
			assertFalse(validation.test(entry.getValue()));
			assertEquals("", claim.apply(entry.getValue()));
			assertEquals(entry.getKey(), errorMessage.apply(entry.getValue()));
		}
	}
}
