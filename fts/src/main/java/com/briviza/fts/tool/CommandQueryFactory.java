/*
 * Builds CommandQuery objects carrying one, two or three named parameters. Each larger builder
 * calls the next smaller one and then adds its extra pair, so the parameters are added in argument
 * order, for example key1, then key2, then key3.
 */
package com.briviza.fts.tool;

import com.briviza.fts.bean.CommandQuery;

/**
 * Builds the command queries sent to the FTS server
 */
public final class CommandQueryFactory
{
	private CommandQueryFactory()
	{
	}

	public static CommandQuery makeCommandQueryWithOneParam(String name, String key, String value)
	{
		CommandQuery query = new CommandQuery(name);
		query.addParam(key, value);
		return query;
	}

	public static CommandQuery makeCommandQueryWithTwoParams(String name, String key1, String value1, String key2,
		String value2)
	{
		// Reuses the one-parameter builder so the query name and first pair are set in one place.
		CommandQuery query = makeCommandQueryWithOneParam(name, key1, value1);
		query.addParam(key2, value2);
		return query;
	}

	public static CommandQuery makeCommandQueryWithThreeParams(String name, String key1, String value1, String key2,
		String value2, String key3, String value3)
	{
		CommandQuery query = makeCommandQueryWithTwoParams(name, key1, value1, key2, value2);
		query.addParam(key3, value3);
		return query;
	}
}
