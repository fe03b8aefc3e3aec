/*
 * Gives Apache Commons HttpClient TLS sockets from one lazily built SSLContext whose trust manager
 * accepts every client and server certificate chain without checking it. Every createSocket
 * variant goes through getSSLContext, so the context is built by the first socket request and then
 * reused.
 */
package com.briviza.fts.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL socket factory accepting the server's certificate without checking it (self-signed certificates).
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLContext sslContext;

	/**
	 * Builds the context only while the field is null. A GeneralSecurityException from getInstance
	 * or init is rethrown as an IOException, which is the exception type the socket factory
	 * methods declare.
	 */
	private SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
				}

				public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			try {
				sslContext = SSLContext.getInstance("TLS");
				// Null key managers and a null random source let the installed providers supply
				// their defaults; only the trust manager is replaced.
				sslContext.init(null, new TrustManager[] {trustAll}, null);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return sslContext;
	}

	public Socket createSocket(final String host, final int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(final String host, final int port, final InetAddress clientHost, final int clientPort)
			throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(final String host, final int port, final InetAddress localAddress, final int localPort,
			final HttpConnectionParams params) throws IOException {
		// A zero connection timeout takes the plain connect path. Any other value connects an
		// unconnected socket with that timeout, in milliseconds.
		final int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		final Socket socket = getSSLContext().getSocketFactory().createSocket();
		// Binding before connect makes the connection leave from the requested local address and
		// port.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
			throws IOException {
		// Wraps an already connected socket in TLS; autoClose decides whether closing the TLS
		// socket also closes the wrapped one.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
