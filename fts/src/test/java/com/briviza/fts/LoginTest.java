/*
 * Drives each FtsAuthentication login path against the stub server: basic, through a tinyproxy
 * HTTP proxy with and without proxy credentials, over https with a self-signed certificate, and
 * the SiteMinder form and cookie flows. It also checks logout and verbose tracing. A successful
 * login is shown by listing the root and finding the one file that start put there. A refusal is
 * shown by assertRefused catching an AuthenticationException. Tests that start their own proxy
 * process or HttpServer stop it in a finally block.
 */
package com.briviza.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.fts.client.FtsAuthentication;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.client.ProxyConfiguration;
import com.briviza.fts.client.UploadManager;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.http.FtsClientImpl;
import com.briviza.fts.http.StSmAuthentication;
import com.briviza.fts.profile.FtsProfile;
import com.briviza.fts.transfer.KeepAliveThread;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Every way to log in and out (basic, proxy, https, SiteMinder).
 */
public class LoginTest extends StubTestSupport {

	/**
	 * Lets lambdas that throw checked exceptions be passed to assertRefused.
	 */
	interface Login {
		FtsClient login() throws Exception;
	}

	/** After a login the client lists the folder of the stand-in */
	private void assertListsRoot(FtsClient client) throws Exception {
		// FILTER_FILE keeps only files, so the single expected element is hello.txt.
		List elements = client.list("/", FtsClient.FILTER_FILE);
		assertEquals(1, elements.size());
		assertEquals("/hello.txt", ((com.briviza.fts.element.FtsDirElement) elements.get(0)).getFullPath());
	}

	private static void assertRefused(Login login) throws Exception {
		try {
			login.login();
			// The AssertionError from fail is not an AuthenticationException, so it escapes and
			// fails the test when the login succeeds.
			fail("login should be refused");
		} catch (AuthenticationException e) {
			// refused
		}
	}

	private void start(boolean siteMinder, boolean https) throws Exception {
		// Stub mode "post", with SiteMinder and https switched by the arguments; every test then
		// has exactly one file, /hello.txt.
		startStub("post", siteMinder, https);
		remoteFile("/hello.txt", "hello".getBytes());
	}

	@Test
	public void basicLoginListsTheFolder() throws Exception {
		start(false, false);
		assertListsRoot(authentication().stBasicLogin(USER, PASSWORD, FtsProfile.PROFILE_APPLICATION));
	}

	@Test
	public void basicLoginRefusesWrongOrMissingCredentials() throws Exception {
		start(false, false);
		FtsAuthentication auth = authentication();
		assertRefused(() -> auth.stBasicLogin(USER, "wrong", FtsProfile.PROFILE_APPLICATION));
		assertRefused(() -> auth.stBasicLogin("nobody", PASSWORD, FtsProfile.PROFILE_APPLICATION));
		// A null user, a null password and a null profile are each refused as an authentication
		// failure.
		assertRefused(() -> auth.stBasicLogin(null, PASSWORD, FtsProfile.PROFILE_APPLICATION));
		assertRefused(() -> auth.stBasicLogin(USER, null, FtsProfile.PROFILE_APPLICATION));
		assertRefused(() -> auth.stBasicLogin(USER, PASSWORD, null));
	}

	/** Starts Debian's tinyproxy on a free port of localhost, with basic authentication when a user is given */
	private Process tinyproxy(int port, String user, String password) throws Exception {
		File conf = tmp.newFile();
		Files.writeString(conf.toPath(), "Port " + port + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\n"
				+ "MaxClients 20\nLogLevel Error\n" + (user == null ? "" : "BasicAuth " + user + " " + password + "\n"));
		// With -d tinyproxy stays in the foreground, so this Process handle can stop it; inheritIO
		// sends its output to the test console.
		Process process = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).inheritIO().start();
		// Polls up to 100 times, 50 ms apart, about five seconds in all, until a connection
		// succeeds; try-with-resources closes each probe socket.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		// Stops the process if the port never opened.
		process.destroy();
		throw new IllegalStateException("tinyproxy did not start");
	}

	private FtsClient loginThroughProxy(int proxyPort, String user, String password, boolean anonymous)
			throws Exception {
		// The last argument is the anonymous flag; the client reaches the stub on localhost over
		// http through the proxy.
		ProxyConfiguration proxy = new ProxyConfiguration("127.0.0.1", proxyPort, "http", user, password, null, false,
				anonymous);
		return new FtsAuthentication("localhost", stub.getPort(), "http", proxy).stBasicLogin(USER, PASSWORD,
				FtsProfile.PROFILE_APPLICATION);
	}

	@Test
	public void loginThroughAnAnonymousProxy() throws Exception {
		start(false, false);
		int port = freePort();
		Process proxy = tinyproxy(port, null, null);
		try {
			assertListsRoot(loginThroughProxy(port, null, null, true));
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void loginThroughAProxyWithUserAndPassword() throws Exception {
		start(false, false);
		int port = freePort();
		Process proxy = tinyproxy(port, "puser", "ppass");
		try {
			assertListsRoot(loginThroughProxy(port, "puser", "ppass", false));
			// Against a proxy that requires credentials, both a wrong proxy password and an
			// anonymous connection are refused as AuthenticationException.
			assertRefused(() -> loginThroughProxy(port, "puser", "wrong", false));
			assertRefused(() -> loginThroughProxy(port, null, null, true));
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void httpsLoginTrustsTheSelfSignedCertificateOnlyWhenAsked() throws Exception {
		start(false, true);
		FtsAuthentication auth = new FtsAuthentication("localhost", stub.getPort(), "https");
		// With trust on, login accepts the stub's self-signed certificate.
		auth.trustServerCert(true);
		assertListsRoot(auth.stBasicLogin(USER, PASSWORD, FtsProfile.PROFILE_APPLICATION));

		// Reusing the same auth object with trust off shows that the setting is read again at each
		// login: the handshake fails with an SSLException wrapped in a NetworkException.
		auth.trustServerCert(false);
		try {
			auth.stBasicLogin(USER, PASSWORD, FtsProfile.PROFILE_APPLICATION);
			fail("the self-signed certificate should be refused");
		} catch (NetworkException e) {
			assertTrue(e.getCause() instanceof javax.net.ssl.SSLException);
		}
	}

	@Test
	public void basicLoginFallsThroughToTheSiteMinderForm() throws Exception {
		// With the SiteMinder stub, a basic login has to go through the form step to succeed.
		start(true, false);
		FtsAuthentication auth = authentication();
		FtsClient client = auth.stBasicLogin(USER, PASSWORD, FtsProfile.PROFILE_APPLICATION);
		assertListsRoot(client);
		// downloads send the csrf token of the sign-in in their query: the stand-in refuses another one
		File local = new File(tmp.getRoot(), "hello.txt");
		com.briviza.fts.client.DownloadManager download = client.getDownloadManager("/hello.txt", local.getPath());
		download.startDownload();
		download.waitForCompletion();
		// Expects the download progress status to equal 1 after completion.
		assertEquals(1, download.getDownloadProgress().getStatus());
		// Releases this session before the refused attempt on the same auth object.
		client.releaseRessources();

		assertRefused(() -> auth.stBasicLogin(USER, "wrong", FtsProfile.PROFILE_APPLICATION));
	}

	@Test
	public void stLoginWithCredentialsOrWithTheCookiesOfASignIn() throws Exception {
		start(true, false);
		FtsAuthentication auth = authentication();
		// With no cookies, stLogin signs in through the form with the credentials; a null user is
		// refused.
		assertListsRoot(auth.stLogin(null, null, USER, PASSWORD, FtsProfile.PROFILE_APPLICATION));
		assertRefused(() -> auth.stLogin(null, null, USER, "wrong", FtsProfile.PROFILE_APPLICATION));
		assertRefused(() -> auth.stLogin(null, null, null, PASSWORD, FtsProfile.PROFILE_APPLICATION));

		Map<String, String> cookies = signIn();
		// The cookies of another client's sign-in are enough on their own: no credentials and no
		// profile are given.
		assertListsRoot(auth.stLogin(cookies.get("SMSESSION"), cookies.get("FDX"), null, null, null));
		assertRefused(() -> auth.stLogin("expired", "expired", null, null, null));
	}

	@Test
	public void stLoginRefusesAServerWithoutItsSignInForm() throws Exception {
		start(false, false);
		// a server that does not redirect to a sign-in form
		assertRefused(() -> authentication().stLogin(null, null, USER, PASSWORD, FtsProfile.PROFILE_APPLICATION));

		// a server whose sign-in page holds no form
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The sign-in page lives on this server's own ephemeral port.
		String page = "http://localhost:" + server.getAddress().getPort() + "/sso/login.html";
		server.createContext("/", ex -> {
			// The root answers with a 302 redirect to the sign-in page carrying an SMAGENTNAME
			// query; a length of -1 sends headers with no body.
			if (ex.getRequestURI().getPath().equals("/")) {
				ex.getResponseHeaders().add("Location", page + "?SMAGENTNAME=-SM-agent");
				ex.sendResponseHeaders(302, -1);
			} else {
				// Any other path returns a page without a form, which the login must refuse.
				byte[] body = "<html><body>Service closed</body></html>".getBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			// Each exchange is closed so the client's request completes.
			ex.close();
		});
		server.start();
		try {
			assertRefused(() -> new FtsAuthentication("localhost", server.getAddress().getPort(), "http").stLogin(null,
					null, USER, PASSWORD, FtsProfile.PROFILE_APPLICATION));
		} finally {
			// Stops the server without waiting for exchanges to finish.
			server.stop(0);
		}
	}

	@Test
	public void smLoginWithASiteMinderCookie() throws Exception {
		start(true, false);
		FtsAuthentication auth = authentication();
		String smSession = signIn().get("SMSESSION");
		// stSmLoginUA takes an extra user agent; it must also log in with the same session cookie.
		assertListsRoot(auth.stSmLogin(smSession, FtsProfile.PROFILE_APPLICATION));
		assertListsRoot(auth.stSmLoginUA(smSession, FtsProfile.PROFILE_APPLICATION, "Caller/1.0"));
		assertRefused(() -> auth.stSmLogin("not-a-session", FtsProfile.PROFILE_APPLICATION));
		// An empty session value is refused as well.
		assertRefused(() -> auth.stSmLoginUA("", FtsProfile.PROFILE_APPLICATION, "Caller/1.0"));
	}

	@Test
	public void smAuthenticationLoginSmPostsTheCredentialsToTheFormPage() throws Exception {
		start(true, false);
		// StSmAuthentication wraps an FtsAuthentication and posts the credentials to the form page
		// itself.
		StSmAuthentication sm = new StSmAuthentication(authentication());
		assertListsRoot(sm.loginSM(null, null, USER, PASSWORD, FtsProfile.PROFILE_APPLICATION));
		assertRefused(() -> sm.loginSM(null, null, USER, "wrong", FtsProfile.PROFILE_APPLICATION));
	}

	/** A sign-in of another client at the form page: its SMSESSION and FDX cookies */
	private Map<String, String> signIn() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + stub.getPort()
				+ "/siteminder/login.html").openConnection();
		// Posts an empty body with a basic Authorization header, the way a browser form sign-in
		// reaches the stub.
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Authorization",
				"basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes()));
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new byte[0]);
		}
		assertEquals(200, connection.getResponseCode());
		Map<String, String> cookies = new HashMap<String, String>();
		// getHeaderField returns only the last Set-Cookie header, so this relies on the stub
		// sending both cookies in one header separated by commas. Each part is cut at its first
		// ';' and split at its first '='.
		for (String cookie : connection.getHeaderField("Set-Cookie").split(",")) {
			String pair = cookie.split(";")[0].trim();
			cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return cookies;
	}

	/**
	 * Takes a snapshot of the live KeepAliveThread instances through getAllStackTraces.
	 */
	private static Set<KeepAliveThread> keepAliveThreads() {
		Set<KeepAliveThread> threads = new HashSet<KeepAliveThread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof KeepAliveThread) {
				threads.add((KeepAliveThread) thread);
			}
		}
		return threads;
	}

	@Test
	public void logoutEndsTheSessionAndItsKeepAliveThreads() throws Exception {
		start(false, false);
		FtsClient client = login();
		// Removing the threads that existed before leaves only those started by this upload, which
		// must be exactly one.
		Set<KeepAliveThread> before = keepAliveThreads();
		UploadManager upload = client.getUploadManager(Files.writeString(tmp.newFile().toPath(), "x").toString(),
				"/x.txt");
		upload.startUpload();
		upload.waitForCompletion();
		Set<KeepAliveThread> started = keepAliveThreads();
		started.removeAll(before);
		assertEquals(1, started.size());

		// Logging out must end each new keep-alive thread within five seconds.
		client.releaseRessources();

		for (KeepAliveThread thread : started) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
		// After logout the old session is refused with an AuthenticationException.
		try {
			client.list("/", FtsClient.FILTER_ALL);
			fail("the session should be over");
		} catch (AuthenticationException e) {
			// logged out
		}
	}

	@Test
	public void verboseModeTracesTheSiteMinderSteps() throws Exception {
		start(true, false);
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Captures System.out in a buffer with autoflush on, so the trace can be read right after
		// each call.
		System.setOut(new PrintStream(trace, true));
		try {
			// Verbose mode is set through a static method, so the finally block switches it off
			// and restores System.out even when an assertion fails.
			FtsClientImpl.setVerboseMode(true);
			authentication().stBasicLogin(USER, PASSWORD, FtsProfile.PROFILE_APPLICATION).list("/", 4);
			// The verbose trace must include the SiteMinder form URL login.fcc that the login
			// followed.
			assertTrue(trace.toString().contains("locationURL : http://localhost:" + stub.getPort()
					+ "/siteminder/login.fcc"));
			FtsClientImpl.setVerboseMode(false);
			trace.reset();
			authentication().stBasicLogin(USER, PASSWORD, FtsProfile.PROFILE_APPLICATION).list("/", 4);
			// With verbose mode off, the same login and list must print nothing at all.
			assertEquals("", trace.toString());
		} finally {
			FtsClientImpl.setVerboseMode(false);
			System.setOut(out);
		}
	}
}
