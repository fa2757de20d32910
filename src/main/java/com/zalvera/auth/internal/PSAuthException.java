/*
 * An exception that carries an integer error code. When it wraps another exception, it takes that
 * exception's message and cause, and its code is -1.
 */
package com.zalvera.auth.internal;

public class PSAuthException extends Exception {
    private final int code;

    public PSAuthException(int code, String message) {
        super(message);
        this.code = code;
    }

    public PSAuthException(Exception cause) {
        super(cause.getMessage(), cause);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }
}
