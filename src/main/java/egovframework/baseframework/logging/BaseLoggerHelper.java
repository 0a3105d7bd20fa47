/*
 * Writes error and page-move entries to two loggers looked up by name, not by class.
 */
package egovframework.baseframework.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application's error and page-move logs, on the log4j2 loggers "errorLogger" and
 * "pageMoveLogger".
 */
public class BaseLoggerHelper {

	/**
	 * Named loggers, so where their output goes is set by these names in the log4j2 configuration.
	 */
	private static final Logger errorLogger = LogManager.getLogger("errorLogger");

	private static final Logger pageMoveLogger = LogManager.getLogger("pageMoveLogger");

	/**
	 * kind is the exception's class as CoviExcepHndlr sorts it (BIZ, NULL, TX, DUP, DA, RUN, ...).
	 */
	public static void errorLogger(Exception ex, String packageName, String kind) {
		// For example "[NULL] pkg : null" for a NullPointerException without a message. The
		// exception is the last argument, so its stack trace is logged too.
		errorLogger.error("[" + kind + "] " + packageName + " : " + ex.getMessage(), ex);
	}

	public static void pageMoveLogger(String uri) {
		pageMoveLogger.info(uri);
	}
}
