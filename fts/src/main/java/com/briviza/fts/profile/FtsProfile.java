package com.briviza.fts.profile;

/**
 * The profiles known by the FTS client
 */
public class FtsProfile implements Profile
{
	/**
	 * Profile of an application using the FTS java API
	 */
	public static final Profile	PROFILE_APPLICATION	= new FtsProfile("SecureTransport/FTSJavaAPI4.1");

	private String				m_userAgent;

	/**
	 * The constructor is private, so PROFILE_APPLICATION is the only instance and its user agent
	 * is fixed.
	 */
	private FtsProfile(String _userAgent)
	{
		m_userAgent = _userAgent;
	}

	public String getUserAgent()
	{
		return m_userAgent;
	}
}
