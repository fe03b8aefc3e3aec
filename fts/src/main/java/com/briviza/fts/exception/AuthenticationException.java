/*
 * Checked authentication error whose message and integer type are kept by FtsException, the type
 * in its exception-type field.
 */
package com.briviza.fts.exception;

/**
 * Error concerning authentication handling
 * 
 */
public class AuthenticationException extends FtsException {
    private static final long serialVersionUID = -4807840689275969405L;

    public AuthenticationException(final String _message, final int _type) {
        // Passes a null cause, so getCause returns null.
        super(_message, _type, null);
    }

    public AuthenticationException(final String _message, final int _type, final Throwable _cause) {
        super(_message, _type, _cause);
    }
}
