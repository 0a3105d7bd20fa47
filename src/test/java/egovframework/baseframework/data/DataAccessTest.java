/*
 * Checks, against the Spring context from application-context.xml, that the three mapper beans run
 * named statements on one test_item table, and that two connection factories obtain connections
 * from JNDI-bound data sources. Each test starts from an emptied table made ready by the
 * before-each step. The after-each step unbinds the request and removes the Redis entry named by
 * the first test's cookie, so neither test depends on the other's order. The mapper test binds a
 * request carrying the CSJTK cookie before it sets any session value.
 */
package egovframework.baseframework.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egovframework.baseframework.BoundRequest;
import egovframework.baseframework.util.RedisShardsUtil;
import egovframework.baseframework.util.SessionHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.context.request.RequestContextHolder;

@SpringJUnitConfig(locations = "classpath:application-context.xml")
class DataAccessTest {

	/**
	 * Three beans looked up by bean name, all typed CoviMapperOne; the same statements run through
	 * each, so each is seen to reach the same table.
	 */
	@Resource(name = "coviMapperOne")
	private CoviMapperOne one;

	@Resource(name = "coviMapperTwo_")
	private CoviMapperOne two;

	@Resource(name = "coviMapperThree_")
	private CoviMapperOne three;

	@Resource
	private DataSource dataSource;

	@BeforeEach
	void table() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("CREATE TABLE IF NOT EXISTS test_item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), url VARCHAR(200), easyAdmin VARCHAR(10))");
		jdbc.execute("DELETE FROM test_item");
	}

	@AfterEach
	void unbind() {
		RequestContextHolder.resetRequestAttributes();
		RedisShardsUtil.getInstance().remove("test_mapper_session");
	}

	/**
	 * Insert parameters carry only name and url; easyAdmin is never set here.
	 */
	private static CoviMap item(String name, String url) {
		CoviMap params = new CoviMap();
		params.put("name", name);
		params.put("url", url);
		return params;
	}

	@Test
	void mappersRunStatementsWithTheSessionsIsEasyAdmin() throws Exception {
		// Binds a request with CSJTK=test_mapper_session, the same key the after-each step removes
		// from Redis.
		new BoundRequest(new Cookie("CSJTK", "test_mapper_session"));
		SessionHelper.setSession("isEasyAdmin", "Y");

		CoviMap first = item("first", "/a.do");
		// insertWithPK is expected to report one row and put the generated key into the same map
		// as id, which the select below reuses.
		assertEquals(1, one.insertWithPK("test.item.insert", first));
		Object id = first.get("id");
		assertEquals(1, two.insert("test.item.insert", item("second", "/a.do")));
		three.insert("test.item.insert", item("third", "/b.do"));

		CoviMap params = new CoviMap();
		params.put("id", id);
		// The easyAdmin Y expected here matches the session value set above, since the inserted
		// map had none.
		CoviMap selected = one.select("test.item.select", params);
		assertEquals("first", selected.getString("name"));
		assertEquals("Y", selected.getString("easyAdmin"));
		// For an id no row has, select gives an empty map rather than null, while getString gives
		// null.
		params.put("id", -1);
		assertTrue(one.select("test.item.select", params).isEmpty());
		assertNull(one.getString("test.item.name", params));

		assertEquals(3, one.getNumber("test.item.count", new CoviMap()));
		CoviList list = two.list("test.item.list", new CoviMap());
		assertEquals(3, list.size());
		assertEquals("Y", list.getMap(0).getString("easyAdmin"));
		// The same list statement read through arrayList is expected to give none for easyAdmin
		// where list gave Y.
		assertEquals("none", one.arrayList("test.item.list", new CoviMap()).getMap(0).getString("easyAdmin"));
		// Two /a.do rows and one /b.do row collapse to a set of two urls.
		assertEquals(Set.of("/a.do", "/b.do"), three.hashSetList("test.item.list", new CoviMap()));

		params.put("id", id);
		params.put("name", "renamed");
		// params now hold the generated id and a new name; update and delete each touch one row,
		// leaving a count of 2.
		assertEquals(1, one.update("test.item.update", params));
		assertEquals("renamed", one.getString("test.item.name", params));
		assertEquals(1, one.delete("test.item.delete", params));
		assertEquals(2, three.getNumber("test.item.count", new CoviMap()));
	}

	@Test
	void connectionFactoriesUseTheContainersDataSources() throws Exception {
		// Installs an in-memory JNDI context for this JVM with both names bound to the test data
		// source; deactivate in finally removes it even when an assertion fails.
		SimpleNamingContextBuilder naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		naming.bind("java:comp/env/jdbc/covi", dataSource);
		naming.bind("java:comp/env/jdbc/legacy", dataSource);
		try (Connection log = LogConnectionFactory.getDatabaseConnection(); Connection legacy = LegacyConnectionFactory.getDatabaseConnection()) {
			for (Connection connection : new Connection[] { log, legacy }) {
				// SELECT 1 FROM DUAL shows each factory's connection reaches a live database.
				ResultSet result = connection.createStatement().executeQuery("SELECT 1 FROM DUAL");
				assertTrue(result.next());
				assertEquals(1, result.getInt(1));
			}
		} finally {
			naming.deactivate();
		}
	}
}
