package com.briviza.fts.exception;

public class InternalException extends RuntimeException
{
	
	private static final long serialVersionUID = 6578067367127992809L;

	
	public InternalException()
	{
	}
	
	
	/**
     * @param message the detail message. The detail message is saved for later
     *          retrieval by the {@link #getMessage()} method.
     */
    public InternalException(final String message)
    {
        super(message);
    }

    /**
     * @param original the original exception.
     */
    public InternalException(final Exception original)
    {
        // The wrapped exception stays available through getCause. Being unchecked, it passes
        // through methods without throws clauses.
        super(original);
    }
	
}
