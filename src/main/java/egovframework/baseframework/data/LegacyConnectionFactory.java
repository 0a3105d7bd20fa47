/*
 * Hands out JDBC connections from one DataSource, found through JNDI under the name in the
 * db.mapper.legacy.datasource property. Each returned connection is the caller's to close.
 */
package egovframework.baseframework.data;

import egovframework.baseframework.util.PropertiesUtil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class LegacyConnectionFactory {
	/**
	 * The constructor runs once, on the first read of INSTANCE, that is the first
	 * getDatabaseConnection call, and class initialization keeps that to one run across threads.
	 */
	private interface Singleton {
		public final LegacyConnectionFactory INSTANCE = new LegacyConnectionFactory();
	}
	
	private final static Logger logger = Logger.getLogger(LegacyConnectionFactory.class);
	
	private DataSource dataSource; 
	
	private LegacyConnectionFactory() {
		try {			
			Context initialContext = new InitialContext();
			// JNDI 에서 DataSource 조회
			dataSource = (DataSource)initialContext.lookup(PropertiesUtil.getDBProperties().getProperty("db.mapper.legacy.datasource"));
		} catch (NamingException e) {
			// On lookup failure the stack trace is printed and dataSource stays null, so every later
			// getDatabaseConnection call throws SQLException.
			e.printStackTrace();
		}
	}
	
	public static Connection getDatabaseConnection() throws SQLException {
		// A failed lookup is reported here as an SQLException instead of a NullPointerException.
		if (Singleton.INSTANCE.dataSource == null) throw new SQLException("JNDI DataSource lookup failed");
		return Singleton.INSTANCE.dataSource.getConnection();
	}
}
