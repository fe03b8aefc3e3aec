/*
 * Holds a named command with two string maps, request parameters and custom headers, filled
 * through the add methods and read back by key or as whole maps.
 */
package com.briviza.fts.bean;

import java.util.HashMap;
import java.util.Map;

public class CommandQuery
{

	private Map		params			= new HashMap();
	private Map		customHeaders	= new HashMap();
	private String	name;

	public CommandQuery()
	{
	}

	public CommandQuery(String aName)
	{
		name = aName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String aName)
	{
		name = aName;
	}

	public void addParam(String aName, String value)
	{
		// A repeated name replaces the earlier value, because HashMap keeps one entry per key.
		params.put(aName, value);
	}

	public void addCustomHeader(String aName, String value)
	{
		customHeaders.put(aName, value);
	}

	public String getParam(String key)
	{
		return (String) params.get(key);
	}

	/**
	 * Returns the live map, so changes the caller makes show up in this query.
	 */
	public Map getParams()
	{
		return params;
	}

    public Map getCustomHeaders()
    {
        return customHeaders;
    }

}
