/*
 * Logs in with HTTP Basic credentials through Apache Commons HttpClient. login first calls
 * checkRedirection, which fails when a GET without credentials is answered with a 302. It then
 * sends one GET that carries an Authorization header built from "user:password" and the profile's
 * user agent. A 401 or 302 reply, or a negative hasLoginSucceed result, raises
 * AuthenticationException, and I/O errors from either request become NetworkException. On success
 * the client is wrapped in an FtsQueryManager and FtsClientImpl.
 */
package com.briviza.fts.http;

import com.briviza.fts.client.FtsAuthentication;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.profile.Profile;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Authentication Stibo
 * 
 */
public class StBasicAuthentication extends AuthenticationMethod {
	/**
	 * Constructeur d'authentication Stibo
	 * 
	 * @param aAuthentication
	 */
	public StBasicAuthentication(final FtsAuthentication aAuthentication) {
		super(aAuthentication);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.fts.http.AuthenticationMethod#login(java.lang.String, java.lang.String, com.briviza.fts.profile.Profile)
	 */
	public FtsClient login(final String _userName, final String _password, final Profile _profile) throws AuthenticationException, NetworkException {

		// create a singular HttpClient object
		HttpClient client = makeClient();

		// perform a GET request to the url.create a method instance.
		GetMethod get = new GetMethod();

		// execute the method.
		try {
			// Runs before the credentials are encoded, so a server that redirects the plain GET
			// fails the login before the password is sent.
			checkRedirection(client, _profile);
			// For example, user "bob" and password "pw" give the string "bob:pw" to encode.
			final String encoded = Base64Coder.encode(_userName + ":" + _password);
			get.addRequestHeader("Authorization", "basic " + encoded);
			get.addRequestHeader("User-Agent", _profile.getUserAgent());
			get.setDoAuthentication(true);
			get.setFollowRedirects(false);
			client.executeMethod(get);

			// Redirects are not followed, so a 302 reply counts as a failure.
			if (get.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				throw new AuthenticationException("Login failed. Check credentials.", 0);
			}
			else if (get.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				throw new AuthenticationException("Redirection", 0);
			}

			boolean loginSuccess = hasLoginSucceed(client);
			if (!loginSuccess) {
				throw new AuthenticationException("Login failed. There is no loggedIn=yep cookie for this credentials", 0);
			}
		}
		catch (IOException io) {
			// Also catches the HttpException and IOException thrown by checkRedirection.
			throw new NetworkException("the authentication method has not succeed because of network issues.", 0, io);
		}
		finally {
			get.releaseConnection();
		}

		if (get != null) {
			get.releaseConnection();
		}

		// create a FTS Client
		final FtsClient result = new FtsClientImpl(new FtsQueryManager(client));

		return result;
	}

	/**
	 * Sends a GET without an Authorization header but with the profile's user agent; a 302
	 * releases the connection and throws, and any other status returns normally. I/O errors pass
	 * up to login.
	 */
	private void checkRedirection(final HttpClient client, final Profile _profile) throws AuthenticationException, HttpException, IOException {
		GetMethod get = new GetMethod();
		get.addRequestHeader("User-Agent", _profile.getUserAgent());
		get.setDoAuthentication(true);
		get.setFollowRedirects(false);

		client.executeMethod(get);
		if (get.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {

			if (get != null) {
				get.releaseConnection();
			}
			throw new AuthenticationException("Redirection", 0);
		}
		if (get != null) {
			get.releaseConnection();
		}

	}

}
