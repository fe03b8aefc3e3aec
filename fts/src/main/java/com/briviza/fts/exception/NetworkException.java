/*
 * Checked socket error that stores its message, integer type and, in the three-argument form, a
 * chained cause through FtsException.
 */
package com.briviza.fts.exception;

/**
 * Errors concerning sockets issues
 * 
 */
public class NetworkException extends FtsException {
    private static final long serialVersionUID = 6521636539747524034L;

    public NetworkException(final String _message, final int _type) {
        // Cause stays null here.
        super(_message, _type, null);
    }

    public NetworkException(final String _message, final int _type, final Throwable _cause) {
        super(_message, _type, _cause);
    }
}
