/*
 * Builds and configures Commons HttpClient instances for talking to an FTS server, using the
 * protocol, host, port, certificate-trust flag and optional proxy settings held in the
 * FtsAuthentication passed to the constructor. makeClient creates a client on a multi-threaded
 * connection manager. It binds the client to the server host, either through a custom https
 * Protocol or through the URI from buildUri, and then applies proxy credentials. The login checks
 * look for a loggedIn=yep marker in the client's cookie state.
 */
package com.briviza.fts.http;

import com.briviza.fts.client.FtsAuthentication;
import com.briviza.fts.client.ProxyConfiguration;
import com.briviza.fts.exception.NetworkException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;

public abstract class AuthenticationMethod {

  /**
   * Source of every connection setting; it is read on each makeClient call, so changes to it
   * affect clients built later.
   */
  private FtsAuthentication authentication;

  public AuthenticationMethod(final FtsAuthentication aAuthentication) {
    this.authentication = aAuthentication;
  }

  protected HttpClient makeClient() throws NetworkException {
    final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
    final HttpClient client = new HttpClient(connectionManager);
    // The custom-socket branch is taken only when the flag is set and the protocol string equals
    // exactly "https", which is case-sensitive; every other combination binds the host from
    // buildUri.
    if (authentication.isFtstrustServerCert()
        && authentication.getFtsProto().equals("https")) {
      trustServerCert(client);
    }
    else {
      doNotTrustServerCert(client);
    }
    // Proxy setup runs after the host is bound, and it is skipped entirely when no proxy
    // configuration is present.
    if (authentication.getFtsproxyConfiguration() != null) {
      manageProxy(client);
    }
    return client;
  }

  public String buildUri() {
    // Concatenates protocol, "://", host and port with no validation, so a missing part yields
    // text such as "null" in the URI.
    final StringBuffer sb = new StringBuffer();
    sb.append(authentication.getFtsProto());
    sb.append("://");
    sb.append(authentication.getFtsUrl());
    sb.append(":");
    sb.append(authentication.getFtsPort());
    return sb.toString();

  }

  private void manageProxy(final HttpClient client) {
    final ProxyConfiguration proxyConfiguration = authentication.getFtsproxyConfiguration();
    // Proxy credentials are scoped to the proxy's own host and port, accepting any realm.
    final AuthScope authScope = new AuthScope(proxyConfiguration.getProxyHost(),
        proxyConfiguration.getProxyPort(), AuthScope.ANY_REALM);

    client.getHostConfiguration().setProxy(proxyConfiguration.getProxyHost(),
        proxyConfiguration.getProxyPort());

    // For NTLM the proxy host is also passed as the host argument of NTCredentials, together with
    // the configured domain.
    if (proxyConfiguration.isNTLM()) {

      client.getState().setProxyCredentials(authScope,
          new NTCredentials(proxyConfiguration.getProxyUser(), proxyConfiguration.getProxyPass(),
              proxyConfiguration.getProxyHost(), proxyConfiguration.getProxyDomain()));

    }
    else {
      // Anonymous mode overwrites the user and password on the shared ProxyConfiguration with
      // empty strings, so the change is still visible in the configuration after this call.
      if (proxyConfiguration.isAnonymous()) {
        proxyConfiguration.setProxyUser("");
        proxyConfiguration.setProxyPass("");
      }
      else {
        // Only non-anonymous basic proxy credentials are sent preemptively, before the proxy asks
        // for them.
        client.getParams().setAuthenticationPreemptive(true);
      }
      client.getState().setProxyCredentials(authScope,
          new UsernamePasswordCredentials(proxyConfiguration.getProxyUser(),
              proxyConfiguration.getProxyPass()));
    }
  }

  /**
   * Checks the client's cookies for the logged-in marker.
   */
  protected boolean hasLoginSucceed(final HttpClient client) {
    final Cookie[] cookies = client.getState().getCookies();

    boolean loginSuccess = false;
    boolean bTest = true;
    // First pass: any cookie whose value contains the marker text counts as logged in.
    for (final Cookie cookie : cookies) {
    if(cookie.getValue().contains("loggedIn=yep")){
      return true;
    }
    }

    // Second pass: a cookie named loggedIn whose value is exactly "yep" also counts; bTest ends
    // the loop at the first match.
    for (int i = 0; i < cookies.length && bTest; i++) {
      if ((cookies[i].getName().equals("loggedIn"))
          && (cookies[i].getValue().equals("yep"))) {
        loginSuccess = true;
        bTest = false;
      }
    }
    return loginSuccess;
  }

  /**
   * Checks the client's cookies for the logged-in marker.
   */
  protected boolean hasLoginSucceedStSM(final HttpClient client) {
    final Cookie[] cookies = client.getState().getCookies();

    boolean loginSuccess = false;
    boolean bTest = true;
    // Uses the same two passes as hasLoginSucceed, first a value containing the marker, then an
    // exact name and value match.
    for (final Cookie cookie : cookies) {
    if(cookie.getValue().contains("loggedIn=yep")){
      return true;
    }
    }

    for (int i = 0; i < cookies.length && bTest; i++) {
      if ((cookies[i].getName().equals("loggedIn"))
          && (cookies[i].getValue().equals("yep"))) {
        loginSuccess = true;
        bTest = false;
      }
    }
    return loginSuccess;
  }


  /**
   * @return the authentication
   */
  public FtsAuthentication getAuthentication() {
    return authentication;
  }

  private HttpClient trustServerCert(final HttpClient client) {
    // Registers an "https" Protocol built on EasySSLProtocolSocketFactory, with the configured
    // port as its default, only on this client's host configuration.
    final Protocol easyHttps = new Protocol("https", new EasySSLProtocolSocketFactory(),
        authentication.getFtsPort());
    client.getHostConfiguration().setHost(authentication.getFtsUrl(),
        authentication.getFtsPort(), easyHttps);
    return client;
  }

  private HttpClient doNotTrustServerCert(final HttpClient client) throws NetworkException {
    URI hostUri = null;
    try {
      // The true flag tells URI that the built string is already escaped.
      hostUri = new URI(buildUri(), true);
    }
    catch (final URIException urie) {
      // URI parse failures are rethrown as NetworkException with code 0 and the original cause
      // attached.
      throw new NetworkException(
          "URIException in the makeClient method",
          0, urie);
    }
    client.getHostConfiguration().setHost(hostUri);
    return client;
  }

}
