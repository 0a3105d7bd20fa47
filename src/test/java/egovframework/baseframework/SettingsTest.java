/*
 * Checks PropertiesUtil against files on disk and the classpath. A file under
 * DEPLOY_PATH/covi_property replaces the bundled one only after a reload, ENC(...) values are
 * decrypted on load, and each reload reads the file again. Two threads also read two files at
 * once, and the database slot settings are checked. Every test restores what it changed, since
 * PropertiesUtil keeps loaded files across tests.
 */
package egovframework.baseframework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egovframework.baseframework.sec.PBE;
import egovframework.baseframework.util.PropertiesUtil;
import egovframework.baseframework.vo.DBPropertiesSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

	@Test
	void deployedFileWinsAndEncryptedValuesReadPlainAndReloadPicksUpChanges(@TempDir Path deploy) throws Exception {
		Path file = Files.createDirectories(deploy.resolve("covi_property")).resolve("globals.properties");
		// Encrypted under the password PropertiesUtil decrypts with, so it must read back as plain
		// text.
		String secret = PBE.encode("s3cret", "PROPERTY_ENC_KEY_PLACEHOLDER");
		// damaged drops the first four Base64 characters, so it cannot be decrypted and reads as
		// "".
		Files.writeString(file, "AppName=Deployed\nsecret=ENC(" + secret + ")\ndamaged=ENC(" + secret.substring(4) + ")\n");
		assertEquals("Security", PropertiesUtil.getGlobalProperties().getProperty("AppName"));
		System.setProperty("DEPLOY_PATH", deploy.toString());
		try {
			// Setting DEPLOY_PATH alone changes nothing: loaded properties stay cached until
			// reloadProperties.
			assertEquals("Security", PropertiesUtil.getGlobalProperties().getProperty("AppName"));
			PropertiesUtil.reloadProperties("globals.properties");
			Properties globals = PropertiesUtil.getGlobalProperties();
			assertEquals("Deployed", globals.getProperty("AppName"));
			assertEquals("s3cret", globals.getProperty("secret"));
			assertEquals("", globals.getProperty("damaged"));

			Files.writeString(file, "AppName=Changed\n");
			// Rewriting the file is likewise not seen until the next reload.
			assertEquals("Deployed", PropertiesUtil.getGlobalProperties().getProperty("AppName"));
			PropertiesUtil.reloadProperties("globals.properties");
			assertEquals("Changed", PropertiesUtil.getGlobalProperties().getProperty("AppName"));
		} finally {
			// Cleared and reloaded in finally, so later tests see the classpath file even when an
			// assertion fails.
			System.clearProperty("DEPLOY_PATH");
			PropertiesUtil.reloadProperties("globals.properties");
		}
		assertEquals("Security", PropertiesUtil.getGlobalProperties().getProperty("AppName"));
	}

	@Test
	void filesAskedForAtOnceEachComeWhole() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			// Two threads each read a different file 20000 times. Every read must see its whole
			// file, never a partly loaded or mixed one.
			Future<?> db = pool.submit(() -> readRepeatedly("property/db.properties", "db.mapper.one.sql", "mariadb"));
			Future<?> globals = pool.submit(() -> readRepeatedly("property/globals.properties", "AppName", "Security"));
			// get() rethrows here any assertion failure from a worker thread.
			db.get();
			globals.get();
		} finally {
			pool.shutdown();
		}
	}

	private static void readRepeatedly(String config, String key, String value) {
		for (int i = 0; i < 20000; i++) {
			assertEquals(value, PropertiesUtil.getProperties(config).getProperty(key));
		}
	}

	@Test
	void databaseSlotsResolveTheirSettings() {
		DBPropertiesSet set = new DBPropertiesSet();
		Properties db = PropertiesUtil.getDBProperties();
		// With the test db.properties, slots 1 to 3 all resolve to the same MariaDB settings.
		for (String slot : new String[] { "1", "2", "3" }) {
			assertEquals("org.mariadb.jdbc.Driver", set.getDriver(slot));
			assertEquals("jdbc:mariadb://127.0.0.1:3306/test", set.getUrl(slot));
			assertEquals("root", set.getUserName(slot));
			assertEquals("classpath*:/sqlmap/sql/mariadb/*.xml", set.getClassPath(slot));
			assertEquals("SELECT 1 FROM DUAL", set.getValidationQuery(slot));
		}
		// " MS SQL " with spaces around it still selects "SELECT 1", and "Oracle" selects the DUAL
		// query and an Oracle mapper path.
		db.setProperty("db.mapper.two.sql", " MS SQL ");
		db.setProperty("db.mapper.three.sql", "Oracle");
		try {
			assertEquals("SELECT 1", set.getValidationQuery("2"));
			assertEquals("SELECT 1 FROM DUAL", set.getValidationQuery("3"));
			assertEquals("classpath*:/sqlmap/sql/Oracle/*.xml", set.getClassPath("3"));
			// The slot "legacy" also resolves to the DUAL query.
			assertEquals("SELECT 1 FROM DUAL", set.getValidationQuery("legacy"));
		} finally {
			// setProperty changed the shared cached object, so reloading db.properties is what
			// undoes it.
			PropertiesUtil.reloadProperties("db.properties");
		}
	}
}
