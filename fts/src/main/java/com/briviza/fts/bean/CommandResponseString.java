/*
 * Holds one string value of a command response output; ClientSerializer builds it for any output
 * type other than boolean or list.
 */
package com.briviza.fts.bean;

public class CommandResponseString implements XMLSerializable
{
	private String	value;

	public CommandResponseString()
	{
	}

	public CommandResponseString(String aValue)
	{
		value = aValue;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String aValue)
	{
		value = aValue;
	}
}
