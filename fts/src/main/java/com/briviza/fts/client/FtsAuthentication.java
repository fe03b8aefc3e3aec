package com.briviza.fts.client;

import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.http.StAuthentication;
import com.briviza.fts.http.StBasicAuthentication;
import com.briviza.fts.http.StSmAuthentication;
import com.briviza.fts.profile.Profile;
import com.briviza.fts.tool.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides different method to authenticate against openfts server and gets an openfts client (FtsClient)
 */
public class FtsAuthentication
{
	// fts host
	private String						m_ftsUrl;
	private String						m_ftsProto;
	private int							m_ftsPort;
	private ProxyConfiguration			m_ftsproxyConfiguration;
	private boolean						m_ftstrustServerCert;

	public FtsAuthentication(String _ftsUrl, int _ftsPort, String _ftsProto)
	{
		// Sets the root java.util.logging logger to OFF. This mutes every logger that inherits
		// from it in the JVM, not only this library's, each time an instance is created.
		Logger.getLogger("").setLevel(Level.OFF);
		// Only the URL and the protocol are checked. The port, including 0 or a negative value, is
		// stored as given.
		if (StringUtil.isNullOrEmpty(_ftsUrl))
		{
			throw new RuntimeException("Error in the constructor of FtsAuthentication: the URL cannot be null.");
		}
		if (StringUtil.isNullOrEmpty(_ftsProto))
		{
			throw new RuntimeException("Error in the constructor of FtsAuthentication: the protocol cannot be null.");
		}
		m_ftsPort = _ftsPort;
		m_ftsUrl = _ftsUrl;
		m_ftsProto = _ftsProto;
	}

	/**
	 * Same checks as the three-argument constructor. The proxy is not checked; if null,
	 * getFtsproxyConfiguration returns null.
	 */
	public FtsAuthentication(String _ftsUrl, int _ftsPort, String _ftsProto, ProxyConfiguration _proxyConfiguration)
	{
		Logger.getLogger("").setLevel(Level.OFF);
		if (StringUtil.isNullOrEmpty(_ftsUrl))
		{
			throw new RuntimeException("Error in the constructor of FtsAuthentication: the URL cannot be null.");
		}
		if (StringUtil.isNullOrEmpty(_ftsProto))
		{
			throw new RuntimeException("Error in the constructor of FtsAuthentication: the protocol cannot be null.");
		}
		m_ftsPort = _ftsPort;
		m_ftsUrl = _ftsUrl;
		m_ftsProto = _ftsProto;
		m_ftsproxyConfiguration = _proxyConfiguration;
	}

	/**
	 * stBasicLogin fts login method
	 * 
	 * @param _userName
	 *            username
	 * @param _password
	 *            password
	 * @param _profil
	 *            profile
	 * @return FtsClient
	 * @throws AuthenticationException
	 * @throws NetworkException
	 */
	public FtsClient stBasicLogin(String _userName, String _password, Profile _profil)
		throws AuthenticationException, NetworkException
	{
		// An empty user name is refused, but an empty password passes; only a null password is
		// refused. Every argument check here passes 0 with the exception.
		if (StringUtil.isNullOrEmpty(_userName))
		{
			throw new AuthenticationException("The UserName cannot be null when authenticating with stBasicLogin method.", 0);
		}
		if (_password == null)
		{
			throw new AuthenticationException("The Password cannot be null when authenticating with stBasicLogin method.", 0);
		}
		if (_profil == null)
		{
			throw new AuthenticationException("The Profile cannot be null when authenticating with stBasicLogin method.", 0);
		}
		StBasicAuthentication authenticationMethod = new StBasicAuthentication(this);
		// The SiteMinder fallback depends on the exception message being "Redirection", ignoring
		// case. Changing that text where it is thrown turns the fallback off.
		try
		{
			return authenticationMethod.login(_userName, _password, _profil);
		}
		catch (AuthenticationException e)
		{
			// a redirection means the server expects a SiteMinder login
			if (e.getMessage().equalsIgnoreCase("Redirection"))
			{
				StAuthentication authenticationSMMethod = new StAuthentication(this);
				// The retry reuses the same user name, password and profile.
				return authenticationSMMethod.loginSM(_userName, _password, _profil);
			}

			// Any other authentication failure reaches the caller unchanged.
			throw e;
		}
	}

	/**
	 * stLogin login openfts method
	 * 
	 * @param _smCookie
	 *            SiteMinder cookie
	 * @param _fdxCookie
	 *            FDX cookie
	 * @param _userName
	 *            username
	 * @param _password
	 *            password
	 * @param _profil
	 *            profile
	 * @return FtsClient
	 * 
	 * @throws AuthenticationException
	 *             if user is not granted access
	 * @throws NetworkException
	 *             Network error
	 */
	public FtsClient stLogin(String _smCookie, String _fdxCookie, String _userName, String _password, Profile _profil)
		throws AuthenticationException, NetworkException
	{
		// Cookie login needs both cookies non-empty, and on that path the user name, password and
		// profile are neither checked nor used. If either cookie is missing, both cookies are
		// ignored and the credentials are required.
		if (!StringUtil.isNullOrEmpty(_fdxCookie) && !StringUtil.isNullOrEmpty(_smCookie))
		{
			StAuthentication authenticationMethod = new StAuthentication(this);
			return authenticationMethod.loginST(_smCookie, _fdxCookie);
		}
		else
		{
			if (StringUtil.isNullOrEmpty(_userName))
			{
				throw new AuthenticationException("The UserName cannot be null when authenticating with stLogin method.", 0);
			}
			if (_password == null)
			{
				throw new AuthenticationException("The Password cannot be null when authenticating with stLogin method.", 0);
			}
			if (_profil == null)
			{
				throw new AuthenticationException("The Profile cannot be null when authenticating with stLogin method.", 0);
			}
			StAuthentication authenticationMethod = new StAuthentication(this);
			return authenticationMethod.loginSM(_userName, _password, _profil);
		}

	}

	/**
	 * stSmLogin login well known as siteminder
	 * authenticate an user with a SiteMinder cookie
	 * 
	 * @param _smCookie
	 *            SiteMinder cookie
	 * @param _profil
	 *            profile
	 * @return FtsClient
	 * @throws AuthenticationException
	 *             if user is not granted access
	 * @throws NetworkException
	 *             Network error
	 */
	public FtsClient stSmLogin(String _smCookie, Profile _profil)
		throws AuthenticationException, NetworkException
	{
		if (StringUtil.isNullOrEmpty(_smCookie))
		{
			throw new AuthenticationException("The SiteMinder cookie cannot be null when authenticating with stSmLogin method.", 0);
		}
		if (_profil == null)
		{
			throw new AuthenticationException("The Profile cannot be null when authenticating with stSmLogin method.", 0);
		}
		StSmAuthentication authenticationMethod = new StSmAuthentication(this);
		return authenticationMethod.login(_smCookie, _profil);
	}

	/**
	 * stSmLoginUA login siteminder method with useragent value
	 * 
	 * @param _smCookie
	 *            SiteMinder cookie
	 * @param _profil
	 *            profile
	 * @param _userAgent
	 *            set the UserAgent
	 * @return FtsClient
	 * @throws AuthenticationException
	 * @throws NetworkException
	 */
	public FtsClient stSmLoginUA(String _smCookie, Profile _profil, String _userAgent)
		throws AuthenticationException, NetworkException
	{
		if (StringUtil.isNullOrEmpty(_smCookie))
		{
			throw new AuthenticationException("The SiteMinder cookie cannot be null when authenticating with stSmLogin method.", 0);
		}
		if (_profil == null)
		{
			throw new AuthenticationException("The Profile cannot be null when authenticating with stSmLogin method.", 0);
		}
		StSmAuthentication authenticationMethod = new StSmAuthentication(this);
		// _userAgent is not checked; null or empty goes to login as is.
		return authenticationMethod.login(_smCookie, _profil, _userAgent);
	}

	/**
	 * trustServerCert accepted https certificat
	 * 
	 * @param _trustServerCert
	 */
	public void trustServerCert(boolean _trustServerCert)
	{
		// Only stored; nothing in this class acts on it. Other code reads it through
		// isFtstrustServerCert.
		m_ftstrustServerCert = _trustServerCert;
	}

	public int getFtsPort()
	{
		return m_ftsPort;
	}

	public String getFtsProto()
	{
		return m_ftsProto;
	}

	public ProxyConfiguration getFtsproxyConfiguration()
	{
		return m_ftsproxyConfiguration;
	}

	public boolean isFtstrustServerCert()
	{
		return m_ftstrustServerCert;
	}

	public String getFtsUrl()
	{
		return m_ftsUrl;
	}
}
