/*
 * Exercises FtsManager end to end against an FtsServerStub that serves a temporary "remote" folder
 * with an "up" subfolder, started before each test and stopped after it. Each test begins with a
 * BelugaXLLta.properties in the working folder that points at the stub's port with login lta, and
 * the main-method runs get their own copies in separate folders. Remote effects are checked by
 * reading the stub's root folder directly. Expected failures are checked by exact message through
 * assertMessage.
 */
package bxl.lta.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.fts.element.FtsDirElement;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.FtsServerStub;

/**
 * FtsManager against the FTS server stand-in, started on a free port of localhost.
 */
public class FtsManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtsServerStub stub;
	private Path root;

	@Before
	public void startStub() throws Exception {
		root = tmp.newFolder("remote").toPath();
		Files.createDirectory(root.resolve("up"));
		// The settings written next embed stub.getPort(), so they are written only after start.
		stub = new FtsServerStub(root, 0, Collections.singletonMap("lta", "secret"), "post", false, false);
		stub.start();
		// the working folder of the tests (target/test-run)
		writeSettings(Paths.get("").toAbsolutePath(), "secret", false, 3128);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	private void writeSettings(Path folder, String password, boolean useProxy, int proxyPort) throws Exception {
		Files.createDirectories(folder);
		Files.writeString(folder.resolve("BelugaXLLta.properties"), "use_proxy=" + useProxy + "\nproxy_host=127.0.0.1\n"
				+ "proxy_port=" + proxyPort + "\nfts_host=localhost\nfts_port=" + stub.getPort() + "\nfts_login=lta\n"
				+ "fts_password=" + password + "\nfts_protocol=http\n");
	}

	/**
	 * Files go to the temporary root, so writing the same name twice replaces the content.
	 */
	private Path localFile(String name, byte[] data) throws Exception {
		return Files.write(tmp.getRoot().toPath().resolve(name), data);
	}

	/** Runs FtsManager.main in its own JVM, from a working folder holding its settings */
	private String runMain(String password, String... args) throws Exception {
		// A fresh folder per run keeps this settings file apart from the one in the shared working
		// folder, so a wrong password here affects only the child.
		Path folder = tmp.newFolder().toPath();
		writeSettings(folder, password, false, 3128);
		// The child reuses this JVM's java binary and classpath, plus one extra module export.
		List<String> command = new java.util.ArrayList<String>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-exports", "java.naming/com.sun.jndi.toolkit.url=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), FtsManager.class.getName()));
		command.addAll(List.of(args));
		// Standard error is merged into the output, so the returned text holds both streams.
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
		// Waits at most 60 seconds; if the program is still running, the test fails here.
		assertTrue("the program should end with its work", process.waitFor(60, TimeUnit.SECONDS));
		return new String(process.getInputStream().readAllBytes());
	}

	@Test
	public void mainUploadsOneFileWithTheSettingsOfTheWorkingFolder() throws Exception {
		// 11 bytes repeated 5000 times gives 55,000 bytes to upload.
		byte[] data = "report;1;2\n".repeat(5000).getBytes();
		Path local = localFile("report.csv", data);

		// Arguments are the local file, the remote file path and the remote folder.
		String output = runMain("secret", local.toString(), "/up/report.csv", "/up");

		assertTrue(output, output.contains("Upload Successfully for file name:" + local));
		assertArrayEquals(data, Files.readAllBytes(root.resolve("up/report.csv")));
	}

	@Test
	public void mainReportsAWrongPassword() throws Exception {
		Path local = localFile("report.csv", "x".getBytes());
		String output = runMain("wrong", local.toString(), "/up/report.csv", "/up");
		assertTrue(output, output.contains("Login failed !!!"));
		// With the wrong password nothing reaches the remote folder.
		assertFalse(Files.exists(root.resolve("up/report.csv")));
	}

	private FtsManager manager() throws Exception {
		// Building a manager logs in and uploads first.txt into /up, as the proxy test checks, and
		// later tests rely on that file.
		return new FtsManager(localFile("first.txt", "first".getBytes()).toString(), "/up/first.txt", "/up");
	}

	@Test
	public void loginGoesThroughTheProxyWhenTheSettingsSaySo() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port to hand to tinyproxy.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Turns the proxy on in the shared settings, so managers built from now on connect through
		// that port.
		writeSettings(Paths.get("").toAbsolutePath(), "secret", true, port);
		Path conf = Files.writeString(tmp.newFile().toPath(), "Port " + port
				+ "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\nMaxClients 20\nLogLevel Error\n");
		// Needs tinyproxy on the PATH; -d keeps it in the foreground, so destroy can stop it.
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).inheritIO().start();
		try {
			// Polls up to 100 times at 50 ms, about five seconds, without failing if the proxy
			// never listens.
			for (int i = 0; i < 100 && !listening(port); i++) {
				Thread.sleep(50);
			}
			manager();
			assertTrue(Files.exists(root.resolve("up/first.txt")));
		} finally {
			// Waiting for the exit makes sure the proxy port is closed before the next check.
			proxy.destroy();
			proxy.waitFor();
		}
		// The settings still ask for the proxy, which is now gone, so login is expected to fail,
		// showing that traffic went through it.
		assertMessage("Login failed !!!", this::manager);
	}

	/**
	 * A successful TCP connect counts as listening; the socket is closed at once.
	 */
	private static boolean listening(int port) {
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void downloadFilesBringsEveryNonEmptyFile() throws Exception {
		FtsManager manager = manager();
		Files.writeString(root.resolve("up/second.txt"), "second");
		Files.write(root.resolve("up/empty.txt"), new byte[0]);
		File localDir = tmp.newFolder("down");

		List<String> files = manager.downloadFiles(localDir.getPath(), "/up");

		// Paths come back as folder plus separator plus name, first.txt before second.txt, and the
		// zero-byte empty.txt is left out and never created locally.
		assertEquals(List.of(localDir + File.separator + "first.txt", localDir + File.separator + "second.txt"), files);
		assertEquals("second", Files.readString(Paths.get(files.get(1))));
		assertFalse(new File(localDir, "empty.txt").exists());
	}

	@Test
	public void downloadFileBringsOneFileOrSaysItIsMissing() throws Exception {
		FtsManager manager = manager();
		File localDir = tmp.newFolder("down");

		String file = manager.downloadFile(localDir.getPath(), "/up/first.txt");

		assertEquals(localDir + File.separator + "first.txt", file);
		assertEquals("first", Files.readString(Paths.get(file)));
		// A missing remote file is reported by exception message, not by a null result.
		assertMessage("File /up/none.txt doesn't exist !!!", () -> manager.downloadFile(localDir.getPath(), "/up/none.txt"));
	}

	@Test
	public void listDirectoryIsWrittenAsPathSizeAndDateLines() throws Exception {
		FtsManager manager = manager();
		List<FtsDirElement> listing = manager.listDirectory("/up");
		File out = tmp.newFile();

		manager.writeContent(out.getPath(), listing);

		long date = Files.getLastModifiedTime(root.resolve("up/first.txt")).toMillis();
		// One line per entry as path;size;millis, where 5 is the length of "first" and millis is
		// the last-modified time of the stub's file.
		assertEquals("/up/first.txt;5;" + date + "\n", Files.readString(out.toPath()));
		assertMessage("Directory /none doesn't exist !!!", () -> manager.listDirectory("/none"));
	}

	@Test
	public void deleteFileRemovesOnlyAListedFile() throws Exception {
		FtsManager manager = manager();
		// The listing is taken before later.txt exists, so deleting later.txt with it leaves that
		// file in place.
		List<FtsDirElement> listing = manager.listDirectory("/up");
		Files.writeString(root.resolve("up/later.txt"), "later");

		manager.deleteFile("/up/later.txt", listing);
		manager.deleteFile("/up/first.txt", listing);

		assertTrue(Files.exists(root.resolve("up/later.txt")));
		assertFalse(Files.exists(root.resolve("up/first.txt")));
	}

	@Test
	public void logoutReleasesTheSession() throws Exception {
		FtsManager manager = manager();
		manager.logoutFts();
		// Any exception other than AuthenticationException propagates and fails the test.
		try {
			manager.listDirectory("/up");
			fail("the session should be over");
		} catch (com.briviza.fts.exception.AuthenticationException e) {
			// logged out
		}
	}

	/**
	 * Unlike Runnable, this lets lambdas throw checked exceptions.
	 */
	interface Call {
		void run() throws Exception;
	}

	private static void assertMessage(String message, Call call) throws Exception {
		try {
			call.run();
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
