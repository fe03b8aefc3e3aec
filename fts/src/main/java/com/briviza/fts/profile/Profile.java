package com.briviza.fts.profile;

/**
 * Profile of the caller: tells the FTS server who is connecting
 */
public interface Profile
{
	/**
	 * @return the value sent in the User-Agent header
	 */
	public String getUserAgent();
}
