package org.egovframe.rte.fdl.cmmn.exception.handler;

/**
 * Stand-in for eGovFrame's ExceptionHandler (not served by Maven Central): what an exception
 * handler registered with the framework implements.
 */
public interface ExceptionHandler {

	void occur(Exception exception, String packageName);
}
