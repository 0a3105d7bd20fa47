/*
 * Abstract base that holds a Quartz SchedulerFactory through its accessors, and leaves openServer
 * to each subclass.
 */
package egovframework.baseframework.batch;

import org.quartz.SchedulerFactory;

public abstract class BaseQuartzServer {
	
	private SchedulerFactory stdSchedulerFactory;
	
	public abstract void openServer();

	public SchedulerFactory getStdSchedulerFactory() {
		return stdSchedulerFactory;
	}

	public void setStdSchedulerFactory(SchedulerFactory stdSchedulerFactory) {
		this.stdSchedulerFactory = stdSchedulerFactory;
	}
	
}
