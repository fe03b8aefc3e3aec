/*
 * Holds proxy settings for FtsAuthentication: host, port, protocol, optional user, password and
 * domain, and NTLM and anonymous flags. Host and protocol must be non-empty, both in the
 * constructor and in their setters. Every other field accepts any value, including null strings or
 * a port of 0.
 */
package com.briviza.fts.client;

import com.briviza.fts.tool.StringUtil;

public class ProxyConfiguration
{

	/**
	 * The two flags are independent booleans, and this class does not tie them to whether a user
	 * or password is set.
	 */
	private boolean		m_isAnonymous;
	private boolean		m_isNTLM;
	private String		m_proxyDomain;
	private String		m_proxyHost;
	private String		m_proxyPass;
	private int			m_proxyPort;
	private String		m_proxyProtocol;
	private String		m_proxyUser;

	public ProxyConfiguration(String _proxyHost, int _proxyPort, String _proxyProtocol, String _proxyUser,
		String _proxyPass, String _proxyDomain, boolean _isNTLM, boolean _isAnonymous)
	{
		// Host is checked before protocol, so when both are empty the message names proxyHost. The
		// port is not range-checked.
		if (StringUtil.isNullOrEmpty(_proxyHost))
		{
			throw new RuntimeException("Error in the constructor of ProxyConfiguration: the proxyHost cannot be null.");
		}
		if (StringUtil.isNullOrEmpty(_proxyProtocol))
		{
			throw new RuntimeException(
				"Error in the constructor of ProxyConfiguration: the proxyProtocol cannot be null.");
		}
		// The remaining fields are stored unchecked, so user, password and domain may be null.
		m_proxyHost = _proxyHost;
		m_proxyPort = _proxyPort;
		m_proxyProtocol = _proxyProtocol;
		m_proxyUser = _proxyUser;
		m_proxyPass = _proxyPass;
		m_proxyDomain = _proxyDomain;
		m_isNTLM = _isNTLM;
		m_isAnonymous = _isAnonymous;
	}

	public boolean isAnonymous()
	{
		return m_isAnonymous;
	}

	public void setAnonymous(boolean isAnonymous)
	{
		this.m_isAnonymous = isAnonymous;
	}

	public boolean isNTLM()
	{
		return m_isNTLM;
	}

	public void setNTLM(boolean isNTLM)
	{
		this.m_isNTLM = isNTLM;
	}

	public String getProxyDomain()
	{
		return m_proxyDomain;
	}

	public void setProxyDomain(String proxyDomain)
	{
		this.m_proxyDomain = proxyDomain;
	}

	public String getProxyHost()
	{
		return m_proxyHost;
	}

	public void setProxyHost(String proxyHost)
	{
		// This repeats the constructor's check, so the host can never become null or empty after
		// construction.
		if (StringUtil.isNullOrEmpty(proxyHost))
		{
			throw new RuntimeException("Error when setting the proxyHost : the proxyHost cannot be null.");
		}
		this.m_proxyHost = proxyHost;
	}

	public String getProxyPass()
	{
		return m_proxyPass;
	}

	public void setProxyPass(String proxyPass)
	{
		this.m_proxyPass = proxyPass;
	}

	public int getProxyPort()
	{
		return m_proxyPort;
	}

	public void setProxyPort(int proxyPort)
	{
		this.m_proxyPort = proxyPort;
	}

	public String getProxyProtocol()
	{
		return m_proxyProtocol;
	}

	public void setProxyProtocol(String proxyProtocol)
	{
		// As with the host, an empty or null protocol is rejected here as well as in the
		// constructor.
		if (StringUtil.isNullOrEmpty(proxyProtocol))
		{
			throw new RuntimeException("Error when setting the proxyProtocol: the proxyProtocol cannot be null.");
		}
		this.m_proxyProtocol = proxyProtocol;
	}

	public String getProxyUser()
	{
		return m_proxyUser;
	}

	public void setProxyUser(String proxyUser)
	{
		this.m_proxyUser = proxyUser;
	}
}
