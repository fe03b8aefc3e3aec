/*
 * Carries the outcome of one command: its name, a success flag, an optional error and an optional
 * output. The error and the output are both XMLSerializable, so they can be nested in the
 * response.
 */
package com.briviza.fts.bean;

public class CommandResponse implements XMLSerializable
{

	private CommandResponseError	error;
	private XMLSerializable			output;
	private boolean					succeed;
	private String					commandName;

	public CommandResponse(String aCommandName)
	{
		commandName = aCommandName;
	}

	public CommandResponse()
	{
	}

	public CommandResponse(CommandResponseError aError, String aCommandName)
	{
		error = aError;
		commandName = aCommandName;
	}

	public void setCommandName(String aCommandName)
	{
		commandName = aCommandName;
	}

	public CommandResponseError getError()
	{
		return error;
	}

	/**
	 * Only the exact, case-sensitive string "yes" sets success. Any other value, such as "Yes" or
	 * "true", clears it, and a null value throws NullPointerException.
	 */
	public void setSucceed(String value)
	{
		if (value.equals("yes"))
		{
			this.succeed = true;
		}
		else
		{
			this.succeed = false;
		}
	}

	public void setSucceed(boolean value)
	{
		this.succeed = value;
	}

	public boolean hasSucceed()
	{
		return succeed;
	}

	public XMLSerializable getOutput()
	{
		return output;
	}

	public void setOutput(XMLSerializable aOutput)
	{
		output = aOutput;
	}

	public String getCommandName()
	{
		return commandName;
	}

	public boolean isSucceed()
	{
		return succeed;
	}

	public void setError(CommandResponseError aError)
	{
		error = aError;
	}
}
