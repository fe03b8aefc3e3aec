/*
 * Logs in to the FTS server with session cookies through Apache Commons HttpClient. login attaches
 * a given SMSESSION value, sends one GET and lets hasLoginSucceedStSM judge the client's state;
 * the two-argument form calls it with no user agent. loginSM starts with a GET without credentials
 * and, only if that GET is redirected, posts Basic credentials to the redirect target, keeps just
 * the SMSESSION and FDX cookies from the reply, and repeats the GET with them. A successful path
 * ends by wrapping the client in an FtsQueryManager and FtsClientImpl.
 */
package com.briviza.fts.http;

import com.briviza.fts.client.FtsAuthentication;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.profile.Profile;

import java.io.IOException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Authentication on Stibo with SiteMinder
 * 
 */
public class StSmAuthentication extends AuthenticationMethod {

	/**
	 * Constructeur d'authentication Stibo with SiteMinder
	 * 
	 * @param aAuthentication
	 */
	public StSmAuthentication(final FtsAuthentication aAuthentication) {
		super(aAuthentication);
	}

	public FtsClient login(final String _smCookie, final Profile _profile) throws AuthenticationException, NetworkException {
		return this.login(_smCookie, _profile, null);
	}

	public FtsClient login(final String _smCookie, final Profile _profile, final String _userAgent) throws AuthenticationException, NetworkException {

		// create a singular HttpClient object
		HttpClient client = makeClient();

		// The cookie is bound to the FTS host from the settings, with path "/", no expiry (-1) and
		// no secure-only flag.
		Cookie cookie = new Cookie(getAuthentication().getFtsUrl(), "SMSESSION", _smCookie, "/", -1, false);

		// Init the session
		client.getState().addCookie(cookie);
		GetMethod get = new GetMethod();
		get.setDoAuthentication(true);
		get.setFollowRedirects(false);

		// use the given user agent, if any
		if (_userAgent != null) {
			// A null user agent leaves the client's user agent setting untouched.
			client.getParams().setParameter(HttpMethodParams.USER_AGENT, _userAgent);
		}

		try {
			client.executeMethod(get);
		}
		catch (IOException io) {
			throw new NetworkException("the authentication method has not succeed because of network issues.", 0, io);
		}
		finally {
			get.releaseConnection();
		}

		// Judged from the client's state after the GET; the response status is not checked.
		boolean loginSuccess = hasLoginSucceedStSM(client);

		if (!loginSuccess) {
			throw new AuthenticationException("Login failed. There is no loggedIn=yep cookie for this credentials", 0);
		}

		if (get != null) {
			get.releaseConnection();
		}

		// create a FTS Client
		final FtsClient result = new FtsClientImpl(new FtsQueryManager(client));

		return result;
	}

	/**
	 * When the first GET is not answered with a 302, no credentials are sent and the client is
	 * returned as it stands.
	 */
	public FtsClient loginSM(final String _smCookie, final String _fdxCookie, final String _userName, final String _password, final Profile _profile) throws AuthenticationException, NetworkException {

		// create a singular HttpClient object
		HttpClient client = makeClient();

		GetMethod get = new GetMethod();
		get.setDoAuthentication(true);
		get.setFollowRedirects(false);

		try {
			client.executeMethod(get);
		}
		catch (IOException io) {
			throw new NetworkException("the authentication method has not succeed because of network issues.", 0, io);
		}

		if (get != null) {
			get.releaseConnection();
		}

		final int responseCode = get.getStatusCode();

		if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
			final Header location = get.getResponseHeader("LOCATION");

			// The credentials go to the target of the first redirect, in an Authorization header
			// rather than as form fields.
			PostMethod post = new PostMethod(location.getValue());

			final String encoded = Base64Coder.encode(_userName + ":" + _password);
			post.addRequestHeader("Authorization", "basic " + encoded);
			post.addRequestHeader("User-Agent", _profile.getUserAgent());

			try {
				client.executeMethod(post);
			}
			catch (IOException e) {
				throw new NetworkException("the authentication method has not succeed because of network issues.", 0, e);
			}
			finally {
				post.releaseConnection();
			}

			final Cookie[] cookies = client.getState().getCookies();

			Cookie cookieSM = null;
			Cookie cookieFDX = null;

			// Cookie names match without regard to case; if a name occurs more than once, the last
			// cookie in the array is kept.
			for (Cookie cookieCurrent : cookies) {
				if (cookieCurrent.getName().equalsIgnoreCase("FDX")) {
					cookieFDX = cookieCurrent;
				}

				if (cookieCurrent.getName().equalsIgnoreCase("SMSESSION")) {
					cookieSM = cookieCurrent;
				}
			}
			// Only SMSESSION is required; FDX may be missing.
			if (cookieSM == null) {
				throw new AuthenticationException("Login failed. There is no SMSESSION cookie for this credentials", 0);
			}

			if (post != null) {
				post.releaseConnection();
			}

			// The store is cut down to the two chosen cookies, which drops any others the
			// exchanges set, before the GET is repeated.
			client.getState().clearCookies();
			client.getState().addCookie(cookieSM);
			client.getState().addCookie(cookieFDX);

			// The repeated GET is not checked for status or login success; its connection is
			// released below.
			get = new GetMethod();
			get.setDoAuthentication(true);
			get.setFollowRedirects(false);
			try {
				client.executeMethod(get);
			}
			catch (IOException io) {
				throw new NetworkException("the authentication method has not succeed because of network issues.", 0, io);
			}
		}

		if (get != null) {
			get.releaseConnection();
		}

		// create a FTS Client
		final FtsClient result = new FtsClientImpl(new FtsQueryManager(client));

		return result;

	}

}
