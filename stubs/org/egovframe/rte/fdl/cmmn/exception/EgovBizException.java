package org.egovframe.rte.fdl.cmmn.exception;

/**
 * Stand-in for eGovFrame's EgovBizException (not served by Maven Central): a business exception
 * that wraps its cause and whose message can be replaced.
 */
public class EgovBizException extends Exception {

	private static final long serialVersionUID = 1L;

	private String message;

	private final Throwable wrappedException;

	/**
	 * Only this constructor exists here; eGovFrame's class also has constructors that build the
	 * message from message keys.
	 */
	public EgovBizException(String message, Throwable wrappedException) {
		super(message, wrappedException);
		this.message = message;
		this.wrappedException = wrappedException;
	}

	public Throwable getWrappedException() {
		return wrappedException;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
