package com.briviza.fts.exception;

public class ApplicationException extends FtsException
{
	private static final long serialVersionUID = 1480002598817471938L;

	private final ErrorCode code;
	private final String dynamicMessage;

	/**
	 * Constructor
	 * @param  aCode The error code
	 */
	public ApplicationException(final ErrorCode aCode)
	{
		// No cause is recorded, and the message comes only from the error code.
		this.code = aCode;
		dynamicMessage = null;
	}


	/**
	 * Constructor
	 * @param  aCode The error code
	 * @param  aDynamicMessage text prepended to the error code message
	 */
	public ApplicationException(final ErrorCode aCode, final String aDynamicMessage)
	{
		this.code = aCode;
		dynamicMessage=aDynamicMessage;
	}

	/**
	 * Constructor
	 * @param  aCode The error code
	 * @param original the original exception
	 */
	public ApplicationException(final ErrorCode aCode, final Exception original)
	{
		// Keeps the original as the cause. getMessage still returns the error code message rather
		// than the original's text.
		super(original);
		this.code = aCode;
		
		dynamicMessage = null;
	}

	/**
	 * getter for the code
	 * @return the code
	 */
	public int getCode()
	{
		return code.getCode();
	}

	@Override
	public String getMessage()
	{
		// For example, code message "Path does not exist." with prefix "/tmp/x" gives "/tmp/x :
		// Path does not exist."
		String result = code.getMessage();
		if (dynamicMessage != null)
		{
			result = dynamicMessage + " : " + result;
		}
		return result;
	}

	
	
}
