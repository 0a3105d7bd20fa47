/*
 * Records what one log4j2 logger emits during a test. The constructor starts the appender and
 * attaches it, append collects each formatted message, and close detaches it. Use it in
 * try-with-resources so it never stays on the logger.
 */
package egovframework.baseframework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * The messages logged on one log4j2 logger while it is open.
 */
public class CapturedLog extends AbstractAppender implements AutoCloseable {

	/**
	 * Copy-on-write, since events may arrive from other threads while the test reads the list.
	 */
	public final List<String> messages = new CopyOnWriteArrayList<>();

	private final Logger logger;

	public CapturedLog(String loggerName) {
		super("captured-" + loggerName, null, null, true, Property.EMPTY_ARRAY);
		logger = (Logger) LogManager.getLogger(loggerName);
		// Started before it is attached, so every event it receives finds it running.
		start();
		logger.addAppender(this);
	}

	@Override
	public void append(LogEvent event) {
		messages.add(event.getMessage().getFormattedMessage());
	}

	@Override
	public void close() {
		logger.removeAppender(this);
		stop();
	}
}
