/*
 * Reads the output of a parsed CommandResponse by casting it to the expected wrapper. The caller
 * must know the command's output type, because a mismatch throws a ClassCastException.
 */
package com.briviza.fts.tool;

import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.bean.CommandResponseBoolean;
import com.briviza.fts.bean.CommandResponseList;
import com.briviza.fts.bean.CommandResponseString;

import java.util.List;

/**
 * Reads the output of a command response
 */
public final class CommandResponseManager
{
	private CommandResponseManager()
	{
	}

	public static String getString(CommandResponse response)
	{
		// Only getString tolerates a missing output and returns null for it; getBoolean and
		// getList call a method on the output, so they fail on null.
		CommandResponseString output = (CommandResponseString) response.getOutput();
		return output == null ? null : output.getValue();
	}

	public static boolean getBoolean(CommandResponse response)
	{
		return ((CommandResponseBoolean) response.getOutput()).isValue();
	}

	public static List getList(CommandResponse response)
	{
		return ((CommandResponseList) response.getOutput()).toArray();
	}
}
