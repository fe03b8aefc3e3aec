/*
 * Checked HTTP or SOAP error; both constructors hand message, integer type and optional cause to
 * FtsException.
 */
package com.briviza.fts.exception;

/**
 * Errors concerning HTTP and SOAP protocols
 * 
 */
public class HttpException extends FtsException {
    private static final long serialVersionUID = -3571053014055418988L;

    public HttpException(final String _message, final int _type) {
        // No cause is chained in this form.
        super(_message, _type, null);
    }

    public HttpException(final String _message, final int _type, final Throwable _cause) {
        super(_message, _type, _cause);
    }
}
