/*
 * Runs downloads and uploads from start to end against the server of StubTestSupport, then
 * compares status, byte count, MD5 and the bytes on disk. Each test starts the server with an
 * upload method, puts data on one side and waits for the transfer to finish. The stop-and-resume
 * tests stop a 48 MiB transfer once its first bytes have moved, then check that it finishes from
 * there. The refusal tests check through assertCode which ApplicationErrorCode each bad call
 * raises, and one test drives FtsQueryManager with no server at all.
 */
package com.briviza.fts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.fts.client.DownloadManager;
import com.briviza.fts.client.DownloadProgress;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.client.MultiDownloadManager;
import com.briviza.fts.client.UploadManager;
import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.transfer.UploadProgressImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Test;

/**
 * Downloads, uploads (post and put), stop and resume, multi-transfers.
 */
public class TransferTest extends StubTestSupport {

	/**
	 * 48 MiB: the stop tests assert that the stopped file is shorter than this, so the transfer
	 * must still be running when stopDownload or stopUpload reaches it.
	 */
	private static final int BIG = 48 * 1024 * 1024;

	@Test
	public void downloadGivesTheRemoteBytesWithTheirChecksum() throws Exception {
		// The first argument is what the stub's preUpload command answers; a download test needs
		// only a running server.
		startStub("post", false, false);
		byte[] data = randomBytes(300000);
		remoteFile("/in/data.bin", data);
		File local = new File(tmp.getRoot(), "data.bin");

		FtsClient client = login();
		DownloadManager download = client.getDownloadManager("/in/data.bin", local.getPath());
		download.startDownload();
		download.waitForCompletion();

		DownloadProgress progress = download.getDownloadProgress();
		assertEquals(DownloadProgress.STATUS_SUCCESSFULLY_FINISHED, progress.getStatus());
		assertEquals(data.length, progress.getBytesTransferred());
		assertEquals(md5(data), progress.getChecksumMD5());
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));

		// the error answer for a file removed meanwhile is no file data
		File vanished = new File(tmp.getRoot(), "vanished.bin");
		// The manager is made while the file still exists. The file is then deleted, so the stub
		// answers the GET with a 404 and a text body, and this must end as STATUS_FAILED with no
		// local file written.
		download = client.getDownloadManager("/in/data.bin", vanished.getPath());
		Files.delete(root.resolve("in/data.bin"));
		download.startDownload(0, 0);
		download.waitForCompletion();
		assertEquals(DownloadProgress.STATUS_FAILED, download.getDownloadProgress().getStatus());
		assertFalse(vanished.exists());
	}

	@Test
	public void stoppedDownloadResumesAfterThePartialChecksum() throws Exception {
		startStub("post", false, false);
		byte[] data = randomBytes(BIG);
		remoteFile("/big.bin", data);
		File local = new File(tmp.getRoot(), "big.bin");

		DownloadManager download = login().getDownloadManager("/big.bin", local.getPath());
		startThenStop(download);
		assertEquals(DownloadProgress.STATUS_STOPPED, download.getDownloadProgress().getStatus());
		assertTrue(local.length() > 0 && local.length() < data.length);

		// On the stub side, preDownloadResume checks a resume: it hashes the first index bytes of
		// the remote file and compares them with the checksum sent. A GET that has a Range header
		// is then served from that byte with status 206.
		download.resumeDownload();
		download.waitForCompletion();
		assertEquals(DownloadProgress.STATUS_SUCCESSFULLY_FINISHED, download.getDownloadProgress().getStatus());
		assertEquals(md5(data), download.getDownloadProgress().getChecksumMD5());
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void resumedDownloadFailsWhenTheRemoteFileChanged() throws Exception {
		startStub("post", false, false);
		remoteFile("/big.bin", randomBytes(BIG));
		File local = new File(tmp.getRoot(), "big.bin");
		DownloadManager download = login().getDownloadManager("/big.bin", local.getPath());
		startThenStop(download);

		// BIG + 1 gives a different seed in randomBytes and so new remote content, whose prefix
		// hash the stub no longer matches; the failure must come out as INCONSISTENT_PARTIAL_MD5.
		remoteFile("/big.bin", randomBytes(BIG + 1));
		download.resumeDownload(0, 0);
		download.waitForCompletion();

		DownloadProgress progress = download.getDownloadProgress();
		assertEquals(DownloadProgress.STATUS_FAILED, progress.getStatus());
		// The cast throws, and the test fails, if the stored exception is any other type.
		assertEquals(ApplicationErrorCode.INCONSISTENT_PARTIAL_MD5.getCode(),
				((ApplicationException) progress.getDownloadException()).getCode());
	}

	/** Stops the download once its first bytes are written */
	private static void startThenStop(DownloadManager download) throws Exception {
		download.startDownload();
		// Polls every millisecond until the first byte shows. A stop before that could leave no
		// partial file, and the callers assert that one exists.
		while (download.getDownloadProgress().getBytesTransferred() == 0) {
			Thread.sleep(1);
		}
		download.stopDownload();
		// Waits until the stop has taken effect, so that the status and the local length are final
		// when the caller asserts them.
		download.waitForCompletion();
	}

	@Test
	public void emptyRemoteFileGivesAnEmptyLocalFile() throws Exception {
		startStub("post", false, false);
		// For a zero-length file the stub sends headers with no body, and the client must still
		// create the local file.
		remoteFile("/empty.txt", new byte[0]);
		File local = new File(tmp.getRoot(), "empty.txt");

		DownloadManager download = login().getDownloadManager("/empty.txt", local.getPath());
		download.startDownload();
		download.waitForCompletion();

		assertEquals(DownloadProgress.STATUS_SUCCESSFULLY_FINISHED, download.getDownloadProgress().getStatus());
		assertTrue(local.isFile());
		assertEquals(0, local.length());
	}

	@Test
	public void downloadRefusesBadPaths() throws Exception {
		startStub("post", false, false);
		remoteFile("/a.txt", "a".getBytes());
		FtsClient client = login();
		// Each call must throw in getDownloadManager itself, before any transfer starts: first a
		// local name with no folder, then a missing local folder, then an existing directory, then
		// a remote file the stub lacks.
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR, () -> client.getDownloadManager("/a.txt", "noFolder"));
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR,
				() -> client.getDownloadManager("/a.txt", tmp.getRoot() + "/missing/a.txt"));
		assertCode(ApplicationErrorCode.DIRECTORY_ALREADY_EXISTS_ERROR,
				() -> client.getDownloadManager("/a.txt", tmp.getRoot().getPath()));
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR,
				() -> client.getDownloadManager("/missing.txt", tmp.getRoot() + "/m.txt"));
	}

	@Test
	public void uploadByPostStoresTheBytesWithTheirChecksum() throws Exception {
		startStub("post", false, false);
		checkUpload("post");
	}

	@Test
	public void uploadByPutStoresTheBytesWithTheirChecksum() throws Exception {
		startStub("put", false, false);
		checkUpload("put");
	}

	/**
	 * Serves both the post test and the put test: the stub's preUpload answers the method the stub
	 * was started with, and getHttpMethod must report that same method.
	 */
	private void checkUpload(String method) throws Exception {
		byte[] data = randomBytes(500000);
		Path local = Files.write(tmp.newFile().toPath(), data);
		// The stub's upload and PUT refuse a target whose parent is not an existing directory, so
		// "out" is made first.
		Files.createDirectory(root.resolve("out"));

		UploadManager upload = login().getUploadManager(local.toString(), "/out/data.bin");
		upload.startUpload();
		upload.waitForCompletion();

		UploadProgress progress = upload.getUploadProgress();
		assertEquals(method, progress.getHttpMethod());
		assertEquals(UploadProgress.STATUS_SUCCESSFULLY_FINISHED, progress.getStatus());
		assertEquals(data.length, progress.getBytesTransferred());
		assertEquals(md5(data), progress.getChecksumMD5());
		assertArrayEquals(data, Files.readAllBytes(root.resolve("out/data.bin")));
	}

	@Test
	public void stoppedUploadByPostResumes() throws Exception {
		startStub("post", false, false);
		checkStopAndResumeUpload();
	}

	@Test
	public void stoppedUploadByPutResumes() throws Exception {
		startStub("put", false, false);
		checkStopAndResumeUpload();
	}

	private void checkStopAndResumeUpload() throws Exception {
		byte[] data = randomBytes(BIG);
		Path local = Files.write(tmp.newFile().toPath(), data);
		UploadManager upload = login().getUploadManager(local.toString(), "/big.bin");
		upload.startUpload();
		while (upload.getUploadProgress().getBytesTransferred() == 0) {
			Thread.sleep(1);
		}
		// The stub prints each logPost command to System.out together with its transfer-code
		// header, so the output is captured while the upload stops and is checked below; the
		// finally puts the real stream back even when the wait throws.
		PrintStream out = System.out;
		ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
		System.setOut(new PrintStream(serverLog, true));
		try {
			upload.stopUpload();
			upload.waitForCompletion();
		} finally {
			System.setOut(out);
		}
		assertEquals(UploadProgress.STATUS_STOPPED, upload.getUploadProgress().getStatus());
		// The stub keeps whatever a transfer had written when the client went away, so the remote
		// file exists but is shorter than the data.
		assertTrue(Files.size(root.resolve("big.bin")) < data.length);
		assertFalse("a stopped upload logs no success", serverLog.toString().contains("transfer-code 5"));

		// The retry count must already read 2 before the upload completes.
		upload.resumeUpload(2, 10);
		assertEquals(2, upload.getUploadProgress().getNumberOfRetries());
		upload.waitForCompletion();
		assertEquals(UploadProgress.STATUS_SUCCESSFULLY_FINISHED, upload.getUploadProgress().getStatus());
		assertEquals(md5(data), upload.getUploadProgress().getChecksumMD5());
		assertArrayEquals(data, Files.readAllBytes(root.resolve("big.bin")));
	}

	@Test
	public void putUploadAfterAStopStillReportsANetworkFailure() throws Exception {
		Path local = Files.write(tmp.newFile().toPath(), "data".getBytes());
		HttpClient client = new HttpClient();
		// freePort gives a port with no listener, so the connection is refused.
		client.getHostConfiguration().setHost("localhost", freePort(), "http");
		FtsQueryManager queryManager = new FtsQueryManager(client);
		// Called on a fresh manager before any upload has run on it.
		queryManager.stopUpload();
		try {
			queryManager.performUploadPutQuery(local.toString(), "/data.txt", 0,
					new UploadProgressImpl(local.toString(), "/data.txt", 0, 0, "put", false));
			fail("no server listens");
		} catch (NetworkException e) {
			// the failure of this upload is not taken for the stop of the former one
		}
	}

	@Test
	public void emptyLocalFileIsCreatedRemotely() throws Exception {
		startStub("post", false, false);
		// The remote file starts with three bytes, so a size of 0 afterwards proves that the
		// upload replaced the old content and did not append to it.
		remoteFile("/empty.txt", "old".getBytes());
		Path local = tmp.newFile().toPath();

		UploadManager upload = login().getUploadManager(local.toString(), "/empty.txt");
		upload.startUpload();
		upload.waitForCompletion();

		assertEquals(UploadProgress.STATUS_SUCCESSFULLY_FINISHED, upload.getUploadProgress().getStatus());
		assertEquals(0, Files.size(root.resolve("empty.txt")));
	}

	@Test
	public void uploadRefusesAMissingLocalFile() throws Exception {
		startStub("post", false, false);
		FtsClient client = login();
		// Each call is refused when the manager is made, with its own code: a missing local file,
		// a local directory, then an empty path.
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR,
				() -> client.getUploadManager(tmp.getRoot() + "/missing.txt", "/m.txt"));
		assertCode(ApplicationErrorCode.NOT_FILE_ERROR, () -> client.getUploadManager(tmp.getRoot().getPath(), "/m.txt"));
		assertCode(ApplicationErrorCode.NULL_INPUT_PARAM_ERROR, () -> client.getUploadManager("", "/m.txt"));
	}

	@Test
	public void multiUploadAndMultiDownloadMoveEveryMatchingFile() throws Exception {
		startStub("post", false, false);
		File localDir = tmp.newFolder("local");
		for (String name : new String[] {"a.txt", "b.txt", "c.log"}) {
			Files.write(new File(localDir, name).toPath(), name.getBytes());
		}
		Files.createDirectory(root.resolve("multi"));
		FtsClient client = login();

		// The wildcard selects a.txt and b.txt but not c.log. Each manager is started and awaited
		// in turn, so the uploads run one after another.
		for (UploadManager upload : client.getMultiUploadManager(localDir.getPath(), "*.txt", "/multi/")
				.getUploadManagers()) {
			upload.startUpload();
			upload.waitForCompletion();
		}
		assertArrayEquals("a.txt".getBytes(), Files.readAllBytes(root.resolve("multi/a.txt")));
		assertArrayEquals("b.txt".getBytes(), Files.readAllBytes(root.resolve("multi/b.txt")));
		assertTrue(!Files.exists(root.resolve("multi/c.log")));

		File back = tmp.newFolder("back");
		// "?.txt" matches a single character before ".txt", so the same two files come back. The
		// remote folder is given here without the trailing slash that the upload used.
		MultiDownloadManager downloads = client.getMultiDownloadManager(back.getPath(), "?.txt", "/multi");
		downloads.startDownload();
		// One start call on the multi manager, then a wait on each manager it holds.
		for (DownloadManager download : downloads.getDownloadManagers()) {
			download.waitForCompletion();
		}
		assertArrayEquals("a.txt".getBytes(), Files.readAllBytes(new File(back, "a.txt").toPath()));
		assertArrayEquals("b.txt".getBytes(), Files.readAllBytes(new File(back, "b.txt").toPath()));
		// Exactly two entries, so nothing else was downloaded into back.
		assertEquals(2, back.list().length);
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so that client calls fit in lambdas.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only if the call throws an ApplicationException with the expected code. If the call
	 * returns normally, fail() raises an AssertionError, which the catch does not take. Any other
	 * exception leaves the method and fails the test. The exception's message becomes the message
	 * of the assertion.
	 */
	static void assertCode(com.briviza.fts.exception.ErrorCode code, Call call) throws Exception {
		try {
			call.run();
			fail("expected error " + code.getCode());
		} catch (ApplicationException e) {
			assertEquals(e.getMessage(), code.getCode(), e.getCode());
		}
	}
}
