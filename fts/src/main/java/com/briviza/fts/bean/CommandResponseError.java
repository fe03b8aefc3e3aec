/*
 * Pairs a numeric error code with a message as an XMLSerializable bean, set at construction or
 * later. The no-argument constructor leaves the code at 0 and the message null.
 */
package com.briviza.fts.bean;

public class CommandResponseError implements XMLSerializable
{
	private int			errorCode;
	private String		message;

	public CommandResponseError(int aErrorCode, String aMessage)
	{
		errorCode = aErrorCode;
		message = aMessage;
	}

	public CommandResponseError()
	{
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getMessage()
	{
		return message;
	}

    public void setErrorCode(int aErrorCode)
    {
        errorCode = aErrorCode;
    }

	public void setMessage(String aMessage)
	{
		message = aMessage;
	}
}
