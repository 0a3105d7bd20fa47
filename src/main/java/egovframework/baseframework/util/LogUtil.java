/*
 * Hands out log4j2 loggers through one shared instance; each call asks LogManager for the class's
 * logger.
 */
package egovframework.baseframework.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out log4j2 loggers.
 */
public class LogUtil {

	private static final LogUtil INSTANCE = new LogUtil();

	public static LogUtil getInstance() {
		return INSTANCE;
	}

	public Logger getLogger(Class<?> clazz) {
		return LogManager.getLogger(clazz);
	}
}
