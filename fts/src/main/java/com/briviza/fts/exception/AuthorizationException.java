package com.briviza.fts.exception;

/**
 * This Exception extends FtsException and concerns occured authorization access
 * problems.
 * 
 * @see com.briviza.fts.exception.FtsException
 */
public class AuthorizationException extends FtsException {
    private static final long serialVersionUID = 1L;

    /**
     * No cause is attached. The message and type go to FtsException, which stores the type.
     */
    public AuthorizationException(final String _message, final int _type) {
        super(_message, _type, null);
    }

    public AuthorizationException(final String _message, final int _type, final Throwable _cause) {
        super(_message, _type, _cause);
    }
}
