/*
 * Unchecked exception for the scheduler. LBJob throws it when the balanced key is empty, and its
 * own catch block then logs it and releases the lock it has just taken.
 */
package com.github.drameno.dquartz.exception;

public class DQException extends RuntimeException {

    public DQException() {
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
