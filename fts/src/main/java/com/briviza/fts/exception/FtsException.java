package com.briviza.fts.exception;

import java.io.Serializable;

/**
 * Base class for all exception of FTS. This class inherit from the JAVA
 * Exception class. The <code>super(message, cause)</code> method of the
 * java.lang.Exception super class is used to allow exception chaining. The
 * <code>getCause</code> method of the java.lang.Exception super class is used
 * to retrieve the cause.
 */
public abstract class FtsException extends Exception implements Serializable {
	private static final long serialVersionUID = -5538062953303727240L;
	protected int m_exceptionType;

	/**
	 * Constructor for class FtsException.
	 */
	public FtsException(final String _message, final int _exceptionType,
			final Throwable _cause) {
		super(_message, _cause);
		this.m_exceptionType = _exceptionType;
	}
	/**
	 * The message and cause stay null, and the type stays 0.
	 */
	public FtsException() {

	}
	
	/**
	 * The type stays 0. By Throwable rules the message becomes the cause's toString, or null when
	 * the cause is null.
	 */
	public FtsException(final Throwable _cause) {
		super(_cause);
	}
}
