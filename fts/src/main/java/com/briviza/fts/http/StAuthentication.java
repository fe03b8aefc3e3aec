/*
 * Logs a user in to the FTS server with Apache Commons HttpClient and returns an FtsClientImpl
 * built on an FtsQueryManager that wraps the logged-in client. loginST reuses existing SMSESSION
 * and FDX cookie values in a single GET. loginSM runs a form login: a first GET whose redirect
 * gives the form page and agent name, a GET of that form to read its action, a POST of the
 * credentials, then two GETs that follow redirects by hand, the last of which supplies a CSRF
 * token. The helpers share the instance fields FORM_PAGE, LOGIN_PAGE, SMAGENTNAME and DOMAIN, and
 * each is set earlier in a loginSM call and read later in it, so their call order matters. Every
 * request turns automatic redirects off, so each redirect is read from its LOCATION header.
 */
package com.briviza.fts.http;

import com.briviza.fts.client.FtsAuthentication;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.profile.Profile;
import com.briviza.fts.tool.StringUtil;
import com.sun.jndi.toolkit.url.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Authentication on STIBO
 * 
 */
public class StAuthentication extends AuthenticationMethod {

	/**
	 * Domain of the first cookie held after the credential POST; cleanCookies gives cookies in
	 * exactly this domain the leading-dot form.
	 */
	private String DOMAIN = "";
	/**
	 * Set as the client's user agent at the start of loginSM.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:20.0) Gecko/20100101 Firefox/20.0";

	/**
	 * Last path segment of the first redirect, such as "form.html", cut out by setFormPage; it
	 * keeps its earlier value when the location has neither ".html" nor ".sfcc".
	 */
	private String FORM_PAGE = "";
	/**
	 * Form action read from the form page by setLoginPage; loginSM puts it in place of FORM_PAGE
	 * to build the POST address.
	 */
	private String LOGIN_PAGE = "";
	/**
	 * Decoded agent name from the first redirect, sent as SMAGENTNAME in the credential POST; null
	 * when the location carries none.
	 */
	private String SMAGENTNAME = null;

	/**
	 * Constructeur d'authentication Stibo
	 * 
	 * @param aAuthentication
	 */
	public StAuthentication(final FtsAuthentication aAuthentication) {
		super(aAuthentication);
	}

	/**
	 * Reuses an existing session: both cookie values are attached for the FTS host, and one GET
	 * with no credentials tells whether the server accepts them.
	 */
	public FtsClient loginST(final String _smCookie, final String _fdxCookie) throws AuthenticationException, NetworkException {

		// create a singular HttpClient object
		HttpClient client = makeClient();

		// Cookies are bound to the FTS host from the authentication settings, with path "/", no
		// expiry (-1) and no secure-only flag.
		Cookie cookie = new Cookie(getAuthentication().getFtsUrl(), "SMSESSION", _smCookie, "/", -1, false);
		client.getState().addCookie(cookie);
		cookie = new Cookie(getAuthentication().getFtsUrl(), "FDX", _fdxCookie, "/", -1, false);
		client.getState().addCookie(cookie);

		// perform a GET request to the url.create a method instance.
		GetMethod get = new GetMethod();
		get.setDoAuthentication(true);
		get.setFollowRedirects(false);

		// execute the method.
		try {
			client.executeMethod(get);
		}
		catch (IOException io) {
			// An I/O failure becomes a NetworkException with its cause; rejected cookies give an
			// AuthenticationException below.
			throw new NetworkException("the authentication method has not succeed because of network issues.", 0, io);
		}

		if (get != null) {
			get.releaseConnection();
		}

		// Success is judged from the client's state after the GET, and the response status is not
		// checked, so a reply with any status can pass.
		if (!hasLoginSucceedStSM(client)) {
			throw new AuthenticationException("Login failed. There is no loggedIn=yep cookie for this credentials", 0);
		}

		// create a FTS Client
		final FtsClient result = new FtsClientImpl(new FtsQueryManager(client));

		return result;
	}

	/**
	 * Each step needs the one before it: the first redirect gives the form page and agent name,
	 * the form gives the POST address, and the POST reply gives the cookies and the next location.
	 */
	public FtsClient loginSM(final String _userName, final String _password, final Profile _profile) throws AuthenticationException, NetworkException {

		// create a singular HttpClient object
		HttpClient client = makeClient();

		// Cookies go in one Cookie header under the lenient compatibility policy; these settings
		// are set again after each cleanCookies call.
		client.getParams().setParameter("http.protocol.single-cookie-header", true);
		client.getParams().setCookiePolicy("compatibility");
		client.getParams().setParameter(HttpMethodParams.USER_AGENT, USER_AGENT);

		// perform a GET request to the url.create a method instance.
		GetMethod get = new GetMethod();
		get.setDoAuthentication(false);
		get.setFollowRedirects(false);

		// execute the method.
		try {
			client.executeMethod(get);
		}
		catch (IOException io) {
			throw new AuthenticationException("Authentication Fail", 0);
		}
		// Runs before the status check, so a first response without a LOCATION header fails here
		// whatever its status.
		setSMAgentName(get);
		String locationURL = null;
		int responseCode = get.getStatusCode();
		// Only a 302 gives locationURL a value; any other status leaves it null.
		if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
			Header location = get.getResponseHeader("LOCATION");
			if (get != null) {
				get.releaseConnection();
			}
			if (location != null) {
				locationURL = location.getValue();
			}
		}

		// Both must run before the test below, which needs FORM_PAGE and LOGIN_PAGE; setLoginPage
		// sends its own GET to locationURL.
		setFormPage(locationURL);
		setLoginPage(client, locationURL);

		// The POST is sent only when the form page appears after the first character of the
		// redirect target. Example: "/auth/form.html?x=1" with LOGIN_PAGE "signin.do" becomes
		// "/auth/signin.do?x=1", and then "/auth/signin.do" once the query is cut off.
		if (locationURL != null && locationURL.indexOf(FORM_PAGE) > 0) {
			locationURL = locationURL.replace(FORM_PAGE, LOGIN_PAGE);

			try {
				// With no "?", indexOf returns -1 and substring throws, so the catch leaves the
				// address as it was.
				locationURL = locationURL.substring(0, locationURL.indexOf("?"));
			}
			catch (StringIndexOutOfBoundsException e) {
				// no parameters in url
			}

			if (FtsClientImpl.VERBOSE_MODE) {
				System.out.println("locationURL : " + locationURL);
			}

			// Relies on SMAGENTNAME, captured from the first redirect by setSMAgentName.
			PostMethod post = getPostMethod(locationURL, _userName, _password, SMAGENTNAME);
			// execute the method.
			try {
				client.executeMethod(post);
			}
			catch (IOException io) {
				throw new AuthenticationException("Authentication Failed. Inner exception : " + io.getMessage(), 0);
			}
			finally {
				if (post != null) {
					post.releaseConnection();
				}
			}

			// The domain is taken right after the POST because both cleanCookies calls depend on
			// it; an empty cookie store leaves DOMAIN at its earlier value.
			setDomain(client.getState().getCookies());
			responseCode = post.getStatusCode();
			// A 404 ends the login, and so does a 302 to a location that mentions passwordError or
			// passwordpolicy; any other status keeps locationURL at the POST address, which get2
			// then requests again.
			if (responseCode == HttpStatus.SC_NOT_FOUND) {
				throw new AuthenticationException("Authentication Failed (404)", 0);
			}
			else if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header location = post.getResponseHeader("LOCATION");
				if (post != null) {
					post.releaseConnection();
				}
				if (location != null) {
					locationURL = location.getValue();
					if (locationURL.indexOf("passwordError") > -1 || locationURL.indexOf("passwordpolicy") > -1) {
						throw new AuthenticationException("Authentication Failed (passwordError)", 0);
					}
				}
			}

			// Follows the post-login redirect by hand so the cookies from each hop collect in the
			// client.
			GetMethod get2 = new GetMethod(locationURL);
			get2.setDoAuthentication(true);
			get2.setFollowRedirects(false);

			try {
				client.executeMethod(get2);
			}
			catch (IOException io) {
				throw new AuthenticationException("Authentication Fail", 0);
			}
			finally {
				if (get2 != null) {
					get2.releaseConnection();
				}
			}

			// Copies every cookie into a fresh client from makeClient, and client now refers to
			// that instance; this is why the two settings below are set on it again.
			client = cleanCookies(client, true);

			client.getParams().setParameter("http.protocol.single-cookie-header", true);
			client.getParams().setCookiePolicy("compatibility");
			responseCode = get2.getStatusCode();
			// A 302 gives the address for get3; any other status makes get3 request the same
			// address again.
			if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				Header location = get2.getResponseHeader("LOCATION");
				if (get != null) {
					get2.releaseConnection();
				}
				if (location != null) {
					locationURL = location.getValue();
				}
			}

			GetMethod get3 = new GetMethod(locationURL);
			get3.setDoAuthentication(true);
			get3.setFollowRedirects(false);

			String token = null;

			try {
				client.executeMethod(get3);
			}
			catch (IOException e) {
				throw new AuthenticationException("Authentication Fail", 0);
			}
			finally {
				// Runs in finally so the body is read before releaseConnection gives the
				// connection back; the token, which may be null, is stored as host parameter
				// "csrfToken" in a new HostParams that replaces the host configuration's params.
				token = getToken(get3);

				HostParams hp = new HostParams();
				hp.setParameter("csrfToken", token);
				client.getHostConfiguration().setParams(hp);

				if (get3 != null) {
					get3.releaseConnection();
				}
			}

			// This second pass keeps the same client, empties its store and refills it; only
			// cookies whose domain still equals DOMAIN exactly gain the dot, so cookies already
			// rewritten by the first pass are not changed twice.
			client = cleanCookies(client, false);
			client.getParams().setParameter("http.protocol.single-cookie-header", true);
			client.getParams().setCookiePolicy("compatibility");

			// create a FTS Client
			final FtsClient result = new FtsClientImpl(new FtsQueryManager(client));

			return result;

		}
		else {
			// Reached when the first redirect gave no location, or one that does not contain the
			// form page after its first character.
			throw new AuthenticationException("Authentication Fail", 0);
		}

	}

	/**
	 * Takes the domain of the first cookie in the array; an empty array leaves DOMAIN unchanged.
	 */
	private void setDomain(final Cookie[] cookies) {
		if (cookies.length != 0) {
			DOMAIN = cookies[0].getDomain();
		}
	}

	/**
	 * Keeps the last path segment up to and including the first ".html", or else the first
	 * ".sfcc"; for example, "/auth/form.html?x=1" gives "form.html".
	 */
	private void setFormPage(String locationURL) {
		String tmp = locationURL;
		if (tmp.indexOf(".html") > -1) {
			tmp = tmp.substring(0, tmp.indexOf(".html") + ".html".length());
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
			FORM_PAGE = tmp;
		}
		else if (tmp.indexOf(".sfcc") > -1) {
			tmp = tmp.substring(0, tmp.indexOf(".sfcc") + ".sfcc".length());
			tmp = tmp.substring(tmp.lastIndexOf("/") + 1);
			FORM_PAGE = tmp;
		}
	}

	/**
	 * Fetches the form page with no authentication and no redirects and stores its form action in
	 * LOGIN_PAGE; if no action can be read, the result is null and the login fails.
	 */
	private void setLoginPage(final HttpClient client, final String locationURL) throws AuthenticationException {
		if (FtsClientImpl.VERBOSE_MODE) {
			System.out.println("locationUrl2 :" + locationURL);
		}

		GetMethod get = new GetMethod(locationURL);
		get.setDoAuthentication(false);
		get.setFollowRedirects(false);

		try {
			client.executeMethod(get);
		}
		catch (IOException io) {
			throw new AuthenticationException("Authentication Failed (setLoginPage)" + io.getMessage(), 0);
		}
		LOGIN_PAGE = parseResponse(get);
		if (LOGIN_PAGE == null) {
			throw new AuthenticationException("Authentication Failed (setLoginPage)", 0);
		}
	}

	/**
	 * Reads the agent name from the LOCATION query: the first "&"-separated piece that contains
	 * SMAGENTNAME is split on "=-SM-", and the text after it is URL-decoded.
	 */
	private void setSMAgentName(final GetMethod get) throws AuthenticationException {
		Header smAgentHeaderName = get.getResponseHeader("LOCATION");
		if (smAgentHeaderName == null) {
			throw new AuthenticationException("Authentication Fail", 0);
		}
		String tmp = smAgentHeaderName.getValue();
		String[] tmpTab = tmp.split("&");
		// no agent name unless the location gives one
		tmp = null;
		for (String param : tmpTab) {
			if (param.indexOf("SMAGENTNAME") > -1) {
				// Index 1 is the text after the first "=-SM-" and before any second one.
				tmp = param.split("=-SM-")[1];
				try {
					tmp = UrlUtil.decode(tmp);
				}
				catch (MalformedURLException e) {
					throw new AuthenticationException("Authentication Fail", 0);
				}
				break;
			}
		}
		SMAGENTNAME = tmp;
	}

	/**
	 * Builds the credential form: the login and the password are each sent under two field names,
	 * TARGET is the FTS protocol, "://" and the FTS url from the settings, and SMLOCALE and
	 * SMAUTHREASON are fixed values.
	 */
	private PostMethod getPostMethod(final String locationURL, final String _login, final String _password, final String smAgent) {
		PostMethod post = new PostMethod(locationURL);
		post.setDoAuthentication(true);
		post.setParameter("USER_INPUT", _login);
		post.setParameter("PASSWORD_INPUT", _password);
		post.setParameter("PASSWORD", _password);
		post.setParameter("USER", _login);
		String target = getAuthentication().getFtsProto() + "://" + getAuthentication().getFtsUrl();
		post.setParameter("TARGET", target);
		post.setParameter("SMLOCALE", "en");
		post.setParameter("SMAUTHREASON", "0");
		post.setParameter("SMAGENTNAME", smAgent);

		return post;
	}

	/**
	 * With clear true, the cookies go into a new client from makeClient; with false, the same
	 * client's store is emptied and refilled. Cookies whose domain equals DOMAIN get a "." prefix,
	 * so "a.b" becomes ".a.b", and all others are copied as they are.
	 */
	private HttpClient cleanCookies(final HttpClient client, final boolean clear) throws NetworkException {
		// The array is taken first, so the clear in the else branch does not empty the list being
		// copied.
		Cookie[] cookies = client.getState().getCookies();
		HttpClient result = client;
		if (clear) {
			result = makeClient();
		}
		else {
			client.getState().clearCookies();
		}
		for (Cookie cookie : cookies) {
			if (!cookie.getDomain().equals(DOMAIN)) {
				result.getState().addCookie(cookie);
			}
			else {
				cookie.setDomain("." + DOMAIN);
				result.getState().addCookie(cookie);
			}
		}
		return result;
	}

	/**
	 * Finds "csrfToken" after the body's first character and splits the rest on ";". From each
	 * piece with "value" after its first character, it keeps the text from three characters past
	 * the first comma up to the next quote, and the last such piece wins. For example, the piece
	 * x.value, "abc123" gives abc123. The result is null when the body is empty or has no marker.
	 */
	private String getToken(final GetMethod get) throws AuthenticationException {
		String response = null;
		String result = null;
		InputStream is = null;
		String csrfToken = null;
		InputStreamReader reader = null;

		try {
			is = get.getResponseBodyAsStream();
			if (is != null) {
				// InputStreamReader without a charset decodes with the platform default encoding.
				reader = new InputStreamReader(is);
				response = readFully(reader);
			}

			if (!StringUtil.isNullOrEmpty(response)) {
				if (response.indexOf("csrfToken") > 0) {
					result = response.substring(response.indexOf("csrfToken"));
					for (String part : result.split(";")) {
						if (part.indexOf("value") > 0) {
							csrfToken = part.substring(part.indexOf(",") + 3);
							csrfToken = csrfToken.trim();
							csrfToken = csrfToken.substring(0, csrfToken.indexOf("\""));
						}
					}
				}
			}
		}
		catch (IOException e) {
			throw new AuthenticationException("Authentication Fail", 0);
		}
		return csrfToken;
	}

	/**
	 * Extracts the token in the same way as getToken, but from a POST response body.
	 */
	private String parseResponse(final PostMethod post) throws AuthenticationException {
		String response = null;
		String result = null;
		InputStream is = null;
		String csrfToken = null;
		InputStreamReader reader = null;

		try {
			is = post.getResponseBodyAsStream();
			if (is != null) {
				reader = new InputStreamReader(is);
				response = readFully(reader);
			}

			if (!StringUtil.isNullOrEmpty(response)) {
				if (response.indexOf("csrfToken") > 0) {
					result = response.substring(response.indexOf("csrfToken"));
					for (String part : result.split(";")) {
						if (part.indexOf("value") > 0) {
							csrfToken = part.substring(part.indexOf(",") + 3);
							csrfToken = csrfToken.trim();
							csrfToken = csrfToken.substring(0, csrfToken.indexOf("\""));
						}
					}
				}
			}
		}
		catch (IOException e) {
			throw new AuthenticationException("Authentication Fail", 0);
		}
		return csrfToken;
	}

	/**
	 * Returns a form action: from the first "<form" after the body's first character, it skips to
	 * the next action=" and takes the text up to the closing quote, so <form id="f"
	 * action="signin.do"> gives signin.do. The result is null when the body is empty or has no
	 * "<form" there.
	 */
	private String parseResponse(final GetMethod get) throws AuthenticationException {
		String response = null;
		String result = null;
		InputStream is = null;

		InputStreamReader reader = null;

		try {
			is = get.getResponseBodyAsStream();
			if (is != null) {
				reader = new InputStreamReader(is);
				response = readFully(reader);
			}

			if (!StringUtil.isNullOrEmpty(response)) {
				if (response.indexOf("<form") > 0) {
					result = response.substring(response.indexOf("<form"));
					result = result.substring(result.indexOf("action=\""));
					result = result.substring(result.indexOf("\"") + 1);
					result = result.substring(0, result.indexOf("\""));
				}
			}
		}
		catch (IOException e) {
			throw new AuthenticationException("Authentication Fail", 0);
		}
		return result;
	}

	/**
	 * Reads the reader to its end in chunks of 4096 characters and joins them in order.
	 */
	private String readFully(final Reader input) throws IOException {
		StringBuffer result = new StringBuffer();
		char[] buffer = new char[4096];
		int charsRead;
		while ((charsRead = input.read(buffer)) != -1) {
			result.append(buffer, 0, charsRead);
		}
		return result.toString();
	}
}
