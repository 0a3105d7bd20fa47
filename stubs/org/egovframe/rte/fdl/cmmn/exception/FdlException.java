package org.egovframe.rte.fdl.cmmn.exception;

/**
 * Stand-in for eGovFrame's FdlException (not served by Maven Central): the framework's checked
 * exception.
 */
public class FdlException extends Exception {

	private static final long serialVersionUID = 1L;

	public FdlException(String message) {
		super(message);
	}
}
