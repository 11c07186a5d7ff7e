/*
 * Unchecked exception for this scheduler layer. DQEntry throws it for an invalid heartbeat and
 * wraps any init failure in it, so callers need not declare it.
 */
package com.github.drameno.dquartz.job;

public class DQException extends RuntimeException {

	public DQException() {
		super();
	}

	public DQException(String message) {
		super(message);
	}

	public DQException(String message, Throwable cause) {
		super(message, cause);
	}

	public DQException(Throwable cause) {
		super(cause);
	}

	protected DQException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	
}
