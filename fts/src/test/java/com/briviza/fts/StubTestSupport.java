/*
 * Runs the client library against an FtsServerStub for the tests that extend this class. startStub
 * makes a fresh "remote" folder under the JUnit temporary folder and serves it with one account,
 * USER and PASSWORD, and the @After method stops that server again. authentication() and login()
 * reach the server's port over plain http with a basic login, so each test must call startStub
 * before them. remoteFile, randomBytes and md5 prepare the bytes on either side and check them.
 */
package com.briviza.fts;

import com.briviza.fts.client.FtsAuthentication;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.profile.FtsProfile;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stub.FtsServerStub;

/**
 * Starts the FTS server stand-in of stubs/ on a free port of localhost, serving a temporary folder.
 */
public abstract class StubTestSupport {

	protected static final String USER = "fts";
	protected static final String PASSWORD = "secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected FtsServerStub stub;
	protected Path root;

	/**
	 * Port 0 makes the server take any free port, which getPort reports once start has returned;
	 * root is kept so that remoteFile and the tests can write into the served folder.
	 */
	protected void startStub(String uploadMethod, boolean siteMinder, boolean https) throws Exception {
		root = tmp.newFolder("remote").toPath();
		stub = new FtsServerStub(root, 0, Collections.singletonMap(USER, PASSWORD), uploadMethod, siteMinder, https);
		stub.start();
	}

	@After
	public void stopStub() {
		// Null when a test never called startStub.
		if (stub != null) {
			stub.stop();
		}
	}

	protected FtsAuthentication authentication() {
		return new FtsAuthentication("localhost", stub.getPort(), "http");
	}

	protected FtsClient login() throws Exception {
		return authentication().stBasicLogin(USER, PASSWORD, FtsProfile.PROFILE_APPLICATION);
	}

	/** Writes a file of the remote space (remote /a/b is ROOT/a/b) */
	protected Path remoteFile(String remotePath, byte[] data) throws Exception {
		// The leading slash is dropped before resolve, so "/in/data.bin" gives ROOT/in/data.bin;
		// an absolute path passed to resolve would replace root.
		Path file = root.resolve(remotePath.substring(1));
		Files.createDirectories(file.getParent());
		return Files.write(file, data);
	}

	protected static int freePort() throws Exception {
		// Binds port 0 and closes the socket at once, so the port returned was free a moment ago
		// and nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	protected static byte[] randomBytes(int length) {
		byte[] data = new byte[length];
		// Seeded with the length, so the same length always gives the same bytes.
		new Random(length).nextBytes(data);
		return data;
	}

	protected static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			// %02x keeps the leading zero of each byte and gives 32 lowercase hex digits, the form
			// that the checksums of the progress objects are compared with.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
