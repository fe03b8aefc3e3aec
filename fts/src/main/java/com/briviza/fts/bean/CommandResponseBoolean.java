/*
 * Wraps one boolean as an XMLSerializable command output, and the no-argument constructor leaves
 * it false.
 */
package com.briviza.fts.bean;

public class CommandResponseBoolean implements XMLSerializable
{
	private boolean	value;

	public CommandResponseBoolean()
	{
	}

	public CommandResponseBoolean(boolean aValue)
	{
		value = aValue;
	}

	public boolean isValue()
	{
		return value;
	}

	public void setValue(boolean aValue)
	{
		value = aValue;
	}
}
