/*
 * Tests LicenseHelper and LicenseBizHelper against rows written straight into sys_license and
 * sys_license_user, and checks the Redis keys and session values those checks leave behind.
 * Licence fields are encrypted with LicenseHelper.getEncrypt under the URL localhost and an item
 * code, the same URL the checks receive. Before each test both tables are emptied, the LICENSE_0_
 * keys and rank cache are reset, and the pending mail queue is drained. A request with
 * CSJTK=test_license_session is then bound. Later steps in each test probe the states, ranks and
 * licence info the helpers cache.
 */
package egovframework.baseframework.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egovframework.baseframework.BoundRequest;
import egovframework.baseframework.base.Enums.LicenseConfirmCode;
import egovframework.baseframework.data.CoviMap;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Every licence row here refuses each of its users: the checks are seen to refuse, never to confirm.
 */
@SpringJUnitConfig(locations = "classpath:application-context.xml")
class LicenseTest {

	/**
	 * Used both to encrypt the row values and as the check's URL argument, so the helpers read
	 * back what was written.
	 */
	private static final String URL = "localhost";

	@Resource
	private DataSource dataSource;

	private JdbcTemplate jdbc;

	private final RedisShardsUtil redis = RedisShardsUtil.getInstance();

	@BeforeEach
	void clean() throws Exception {
		jdbc = new JdbcTemplate(dataSource);
		jdbc.update("DELETE FROM sys_license_user");
		jdbc.update("DELETE FROM sys_license");
		redis.removeAll("LICENSE_0_");
		LicenseHelper.resetLicenseSortKey("0");
		// Each call hands out one queued mail and null once none remain, so this loop empties what
		// an earlier test queued.
		while (LicenseHelper.getLicenseMaliDailyList() != null) {
		}
		new BoundRequest(new Cookie("CSJTK", "test_license_session"));
	}

	@AfterEach
	void unbind() {
		RequestContextHolder.resetRequestAttributes();
		redis.removeAll("test_license_session");
		redis.removeAll("BASECODE_0_BizSection_");
	}

	/**
	 * A yyyyMMdd date offset from today by the given days; negative gives a past date.
	 */
	private static String days(int amount) throws Exception {
		return BaseDateHelper.getAddDate(BaseDateHelper.getCurrentDay("yyyyMMdd"), "yyyyMMdd", amount, Calendar.DATE);
	}

	/**
	 * null stays null, so a column can be left empty instead of holding an encrypted value.
	 */
	private static String enc(String value, String item) {
		return value == null ? null : LicenseHelper.getEncrypt(value, URL, item);
	}

	/** A licence whose formal period ended 20 days ago, with the given seats, temporary period and domains. */
	private int licence(String isOpt, String seats, String exSeats, String exDate, String domains, String modules) throws Exception {
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		jdbc.update(connection -> {
			PreparedStatement insert = connection.prepareStatement("INSERT INTO sys_license (DomainID, IsOpt, LicUserCount, LicExUserCount, LicEx1Date, "
					+ "LicExpireDate, LicDomain, ChargerEmail, LicModule) VALUES ('0', ?, ?, ?, ?, ?, ?, 'admin@example.com', ?)", Statement.RETURN_GENERATED_KEYS);
			try {
				// Values follow the column order; the formal end date LIUP is always 20 days back,
				// and LicModule is written as given.
				Object[] values = { isOpt, enc(seats, "LIUC"), enc(exSeats, "LIExUC"), enc(exDate, "LIEx1UP"), enc(days(-20), "LIUP"), enc(domains, "LIUD"), modules };
				for (int i = 0; i < values.length; i++) {
					insert.setObject(i + 1, values[i]);
				}
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so a failure of the date helper is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
			return insert;
		}, key);
		// The generated LicSeq, used to attach users and as the service licence's key.
		return key.getKey().intValue();
	}

	private void seats(int licSeq, String... users) {
		for (int i = 0; i < users.length; i++) {
			// SortSeq follows argument order from 1 and acts as each user's rank within the
			// licence.
			jdbc.update("INSERT INTO sys_license_user (UserCode, DomainID, LicSeq, SortSeq) VALUES (?, '0', ?, ?)", users[i], licSeq, i + 1);
		}
	}

	@Test
	void domainLicenceRefusesOverSeatsExpiredPeriodsAndUnknownDomains() throws Exception {
		// One seat, one temporary seat whose period ended 20 days ago, one domain; four users
		// ranked 1 to 4.
		int seq = licence("N", "1", "1", days(-20), "portal.example.com", null);
		seats(seq, "u1", "u2", "u3", "u4");

		// u3, rank 3, gets UserCountLimit with state 0 and check 1 stored, rank 3 in the session,
		// and one over-count mail; u4 adds no second mail.
		assertEquals(LicenseConfirmCode.UserCountLimit, LicenseHelper.checkLicense("http://localhost/", "u3", "5", URL));
		assertEquals("0", redis.get("LICENSE_0_u3_LicenseState"));
		assertEquals("1", redis.get("LICENSE_0_u3_LicenseCheck"));
		assertEquals("3", SessionHelper.getSession("UR_SortSeq"));
		assertTrue(LicenseHelper.getLicenseMaliDailyList().getString("mailSubject").startsWith("※라이선스 수량 초과 알림"));
		assertEquals(LicenseConfirmCode.UserCountLimit, LicenseHelper.checkLicense("http://localhost/", "u4", "5", URL));
		assertNull(LicenseHelper.getLicenseMaliDailyList());

		// u2, rank 2, gets PeriodLimit with check 2.
		assertEquals(LicenseConfirmCode.PeriodLimit, LicenseHelper.checkLicense("http://localhost/", "u2", "5", URL));
		assertEquals("2", redis.get("LICENSE_0_u2_LicenseCheck"));

		// A host not in LicDomain gives UnConfirmedDomain twice; resetting u1 then removes its
		// stored state.
		assertEquals(LicenseConfirmCode.UnConfirmedDomain, LicenseHelper.checkLicense("http://other.example.com/", "u1", "5", URL));
		assertEquals(LicenseConfirmCode.UnConfirmedDomain, LicenseHelper.checkLicense("http://other.example.com/", "u1", "5", URL));
		LicenseHelper.resetUserLicenseCheck("u1", "5");
		assertFalse(redis.containsKey("LICENSE_0_u1_LicenseState"));
		// localhost with a port, and later an upper-case portal host, pass the domain check, so
		// u1, rank 1, reaches the formal period's end: PeriodExpiration with state 2.
		assertEquals(LicenseConfirmCode.PeriodExpiration, LicenseHelper.checkLicense("http://localhost:8080/", "u1", "5", URL));
		assertEquals("2", redis.get("LICENSE_0_u1_LicenseState"));
		LicenseHelper.resetUserLicenseCheck("u1", "5");
		assertEquals(LicenseConfirmCode.PeriodExpiration, LicenseHelper.checkLicense("http://PORTAL.example.com/", "u1", "5", URL));

		// A stored state answers the next call without the database; the ranks stay cached until reset.
		jdbc.update("UPDATE sys_license_user SET SortSeq = 10 WHERE UserCode = 'u1'");
		jdbc.update("UPDATE sys_license SET ChargerEmail = 'changed@example.com'");
		// The admin address still comes from cached licence info; it changes only after
		// LICENSE_0_LicenseInfo is removed at the end.
		assertEquals("admin@example.com", LicenseHelper.getLicenseAdmins("5"));
		assertEquals(LicenseConfirmCode.UserCountLimit, LicenseHelper.checkLicense("http://localhost/", "u3", "5", URL));
		LicenseHelper.resetUserLicenseCheck("u1", "5");
		// After a reset u1 still ranks 1 from the cached ranks; once resetLicenseSortKey clears
		// them, SortSeq 10 puts u1 over the count.
		assertEquals(LicenseConfirmCode.PeriodExpiration, LicenseHelper.checkLicense("http://localhost/", "u1", "5", URL));
		LicenseHelper.resetUserLicenseCheck("u1", "5");
		LicenseHelper.resetLicenseSortKey("0");
		assertEquals(LicenseConfirmCode.UserCountLimit, LicenseHelper.checkLicense("http://localhost/", "u1", "5", URL));

		redis.remove("LICENSE_0_LicenseInfo");
		assertEquals("changed@example.com", LicenseHelper.getLicenseAdmins("5"));
	}

	@Test
	void serviceLicenceKeepsItsStateUnderItsSequence() throws Exception {
		// A service licence (IsOpt Y) whose temporary period ended 5 days ago.
		int seq = licence("Y", "1", "1", days(-5), "portal.example.com", null);
		seats(seq, "u1", "u2", "u3");

		// State is stored under LICENSE_0_<seq>_<user>, separate per licence sequence.
		assertEquals(LicenseConfirmCode.UserCountLimit, LicenseBizHelper.checkLicense("http://localhost/", "u3", "5", URL, String.valueOf(seq), false));
		assertEquals("0", redis.get("LICENSE_0_" + seq + "_u3_LicenseState"));
		assertTrue(LicenseHelper.getLicenseMaliDailyList().getString("mailSubject").startsWith("※라이선스 수량 초과 알림"));

		// Within the temporary period's 14 days: a notice, then the formal period's end refuses.
		assertEquals(LicenseConfirmCode.PeriodExpiration, LicenseBizHelper.checkLicense("http://localhost/", "u2", "5", URL, String.valueOf(seq), false));
		assertEquals("※임시 라이선스 만료 알림 (Security)", LicenseHelper.getLicenseMaliDailyList().getString("mailSubject"));

		// With the last argument false the foreign host is refused; with true the same call gets
		// past the domain check to PeriodExpiration.
		assertEquals(LicenseConfirmCode.UnConfirmedDomain, LicenseBizHelper.checkLicense("http://other.example.com/", "u1", "5", URL, String.valueOf(seq), false));
		assertEquals(LicenseConfirmCode.PeriodExpiration, LicenseBizHelper.checkLicense("http://other.example.com/", "u1", "5", URL, String.valueOf(seq), true));
		LicenseHelper.resetUserLicenseCheck("u1", "5", String.valueOf(seq));
		assertFalse(redis.containsKey("LICENSE_0_" + seq + "_u1_LicenseState"));

		// No formal seats, one temporary seat ended 20 days ago, no domain: u1 gets PeriodLimit
		// even with an empty URL.
		int expired = licence("Y", "0", "1", days(-20), null, null);
		seats(expired, "u1");
		assertEquals(LicenseConfirmCode.PeriodLimit, LicenseBizHelper.checkLicense("", "u1", "5", URL, String.valueOf(expired), true));
		assertEquals("2", redis.get("LICENSE_0_" + expired + "_u1_LicenseCheck"));

		// The stored state answers the next call, though a recount would now seat the user.
		jdbc.update("UPDATE sys_license_user SET SortSeq = 0 WHERE UserCode = 'u3'");
		LicenseHelper.resetLicenseSortKey("0_" + seq);
		assertEquals(LicenseConfirmCode.UserCountLimit, LicenseBizHelper.checkLicense("http://localhost/", "u3", "5", URL, String.valueOf(seq), false));
	}

	@Test
	void assignedSectionsComeFromBaseCodesAndTheUsersLicences() throws Exception {
		// The own licence's LicModule is stored in ENC(...) form around a PBE encoding of
		// Approval|Mail; the service licence names Webhard in plain text.
		int own = licence("N", "0", "0", null, null, "ENC(" + egovframework.baseframework.sec.PBE.encode("Approval|Mail", "PROPERTY_ENC_KEY_PLACEHOLDER") + ")");
		int service = licence("Y", "0", "0", null, null, "Webhard");
		seats(own, "u1");
		seats(service, "u1");
		// BizSection base codes saved to Redis keyed by DomainID, CodeGroup and Code.
		redis.saveList(List.of(codeRow("Board"), codeRow("Mail"), codeRow("Approval"), codeRow("Webhard")), "BASECODE", "DomainID", "CodeGroup", "Code");

		// Expected Board|Approval|Mail: Board, then the own licence's modules in stored order;
		// Webhard from the service licence does not appear.
		LicenseBizHelper.getAssignedBizSection("u1", "5", URL, "N");
		assertEquals("Board|Approval|Mail", SessionHelper.getSession("UR_AssignedBizSection"));
		// With UR_UseMailConnect set to N, Mail drops out of the list.
		SessionHelper.setSession("UR_UseMailConnect", "N");
		LicenseBizHelper.getAssignedBizSection("u1", "5", URL, "N");
		assertEquals("Board|Approval", SessionHelper.getSession("UR_AssignedBizSection"));
	}

	private static CoviMap codeRow(String code) {
		CoviMap row = new CoviMap();
		row.put("DomainID", "0");
		row.put("CodeGroup", "BizSection");
		row.put("Code", code);
		return row;
	}
}
