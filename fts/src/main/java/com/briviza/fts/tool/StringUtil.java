package com.briviza.fts.tool;

import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;

/**
 * String checks shared by the client classes
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * @param value the string to test
	 * @return true if the string is null or empty
	 */
	public static boolean isNullOrEmpty(String value)
	{
		// A string of only spaces, such as " ", counts as not empty.
		return value == null || value.length() == 0;
	}

	/**
	 * Refuses a null or empty input parameter
	 * 
	 * @param value the value of the parameter
	 * @param name the name of the parameter
	 * @throws ApplicationException NULL_INPUT_PARAM_ERROR naming the parameter
	 */
	public static void checkNullOrEmpty(String value, String name) throws ApplicationException
	{
		// The name is used only to build the error.
		if (isNullOrEmpty(value))
		{
			throw new ApplicationException(ApplicationErrorCode.NULL_INPUT_PARAM_ERROR, name);
		}
	}
}
