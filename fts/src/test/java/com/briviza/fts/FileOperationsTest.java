/*
 * Exercises FtsClient's remote file operations against a stub server that is started and logged
 * into before each test. Results are checked both through the client and directly on the local
 * folder root that the stub serves: remoteFile("/d/a.txt") appears as root.resolve("d/a.txt").
 * Failures are checked by their ApplicationErrorCode through assertCode.
 */
package com.briviza.fts;

import static com.briviza.fts.TransferTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briviza.fts.client.FtsClient;
import com.briviza.fts.element.FtsDirElement;
import com.briviza.fts.element.FtsDirectory;
import com.briviza.fts.element.FtsFile;
import com.briviza.fts.element.FtsSymLink;
import com.briviza.fts.exception.ApplicationErrorCode;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The remote file operations of FtsClient.
 */
public class FileOperationsTest extends StubTestSupport {

	/**
	 * A fresh logged-in client for each test, set by startAndLogin.
	 */
	private FtsClient client;

	@Before
	public void startAndLogin() throws Exception {
		// Uses the same arguments LoginTest.start passes with SiteMinder and https both off.
		startStub("post", false, false);
		client = login();
	}

	/**
	 * Reduces list results to their full paths so assertions compare ordered path lists; every
	 * item must be an FtsDirElement.
	 */
	private static List<String> paths(List elements) {
		List<String> paths = new ArrayList<String>();
		for (Object element : elements) {
			paths.add(((FtsDirElement) element).getFullPath());
		}
		return paths;
	}

	@Test
	public void directoriesAreCreatedTestedAndRemoved() throws Exception {
		// The directory is checked on disk and through directoryExists, including a false result
		// for a path that was never created.
		client.createDirectory("/", "docs");
		assertTrue(Files.isDirectory(root.resolve("docs")));
		assertTrue(client.directoryExists("/docs"));
		assertFalse(client.directoryExists("/other"));

		client.removeDirectory("/docs");
		assertFalse(Files.exists(root.resolve("docs")));

		// the query is read in the charset it declares, whatever the charset of the platform
		client.createDirectory("/", "café €");
		assertTrue(Files.isDirectory(root.resolve("café €")));
	}

	@Test
	public void directoryErrorsArriveWithTheServerCode() throws Exception {
		// Writing a file under /full creates that directory with content, so it serves both the
		// already-exists case and the not-empty case.
		remoteFile("/full/a.txt", "a".getBytes());
		assertCode(ApplicationErrorCode.DIRECTORY_ALREADY_EXISTS_ERROR, () -> client.createDirectory("/", "full"));
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR, () -> client.createDirectory("/missing", "d"));
		assertCode(ApplicationErrorCode.DIRECTORY_NOT_EMPTY_ERROR, () -> client.removeDirectory("/full"));
		assertCode(ApplicationErrorCode.NOT_DIRECTORY_ERROR, () -> client.removeDirectory("/full/a.txt"));
		// An empty directory name is refused with NULL_INPUT_PARAM_ERROR.
		assertCode(ApplicationErrorCode.NULL_INPUT_PARAM_ERROR, () -> client.createDirectory("/", ""));
	}

	@Test
	public void listFiltersByKindAndWildcard() throws Exception {
		// After these steps /d holds two files, one subdirectory and one link, which is why
		// FILTER_ALL returns 4 items below.
		remoteFile("/d/a.txt", "aaa".getBytes());
		remoteFile("/d/b.log", "b".getBytes());
		Files.createDirectory(root.resolve("d/sub"));
		client.createSymLink("/d/a.txt", "/d/link");

		List files = client.list("/d", FtsClient.FILTER_FILE);
		assertEquals(List.of("/d/a.txt", "/d/b.log"), paths(files));
		FtsDirElement first = (FtsDirElement) files.get(0);
		assertTrue(first instanceof FtsFile);
		// The size is 3 because the file holds the three bytes of "aaa".
		assertEquals(3, first.getSize());
		assertEquals(Files.getLastModifiedTime(root.resolve("d/a.txt")).toMillis(), first.getLastModificationDate());

		// Directory paths come back with a trailing slash.
		assertEquals(List.of("/d/sub/"), paths(client.list("/d", FtsClient.FILTER_DIRECTORY)));
		assertTrue(client.list("/d", FtsClient.FILTER_DIRECTORY).get(0) instanceof FtsDirectory);
		List links = client.list("/d", FtsClient.FILTER_SYM_LINK);
		assertEquals("/d/a.txt", ((FtsSymLink) links.get(0)).getTargetFullPath());
		assertEquals(4, client.list("/d", FtsClient.FILTER_ALL).size());
		// The wildcard matches names, so with FILTER_ALL only a.txt matches "*.txt"; b.log, sub
		// and link do not.
		assertEquals(List.of("/d/a.txt"), paths(client.list("/d", FtsClient.FILTER_ALL, "*.txt")));
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR, () -> client.list("/missing", FtsClient.FILTER_ALL));
	}

	@Test
	public void filesAreCreatedMovedTestedAndDescribed() throws Exception {
		Files.createDirectory(root.resolve("d"));
		client.createEmptyFile("/d", "new.txt", false);
		assertTrue(client.fileExists("/d/new.txt"));
		// Creating the same file again without the overwrite flag fails.
		assertCode(ApplicationErrorCode.FILE_ALREADY_EXISTS_ERROR, () -> client.createEmptyFile("/d", "new.txt", false));
		remoteFile("/d/new.txt", "xy".getBytes());
		// With the overwrite flag the two-byte file written just before is truncated to 0 bytes.
		client.createEmptyFile("/d", "new.txt", true);
		assertEquals(0, Files.size(root.resolve("d/new.txt")));

		client.moveFile("/d/new.txt", "/moved.txt");
		assertFalse(client.fileExists("/d/new.txt"));
		assertTrue(client.fileExists("/moved.txt"));
		// fileExists is false for a path that is a directory.
		assertFalse(client.fileExists("/d"));
		// Moving a source that no longer exists gives INVALID_PATH_ERROR.
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR, () -> client.moveFile("/d/new.txt", "/x.txt"));

		FtsDirElement element = client.getElement("/moved.txt");
		assertEquals("/moved.txt", element.getFullPath());
		assertTrue(element instanceof FtsFile);
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR, () -> client.getElement("/nothing"));
	}

	@Test
	public void filesAreDeletedByPathAndByWildcard() throws Exception {
		remoteFile("/d/a.txt", "a".getBytes());
		remoteFile("/d/b.txt", "b".getBytes());
		remoteFile("/d/c.log", "c".getBytes());
		remoteFile("/e/a.txt", "a".getBytes());
		remoteFile("/e/b.log", "b".getBytes());

		client.deleteFile("/d/a.txt");
		assertFalse(Files.exists(root.resolve("d/a.txt")));
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR, () -> client.deleteFile("/d/a.txt"));
		// deleteFile refuses a directory path.
		assertCode(ApplicationErrorCode.IS_DIRECTORY_ERROR, () -> client.deleteFile("/d"));

		// a.txt is already gone, so the pattern removes b.txt and leaves only c.log.
		client.deleteFile("/d", "*.txt");
		assertEquals(List.of("/d/c.log"), paths(client.list("/d", FtsClient.FILTER_ALL)));

		// In /e, deleteFiles removes b.log and keeps a.txt.
		client.deleteFiles("/e", "*.log");
		assertEquals(List.of("/e/a.txt"), paths(client.list("/e", FtsClient.FILTER_ALL)));
	}

	@Test
	public void checksumIsTheMd5OfTheRemoteBytes() throws Exception {
		// The checksum returned by the server is compared with the MD5 of the same 70000 bytes
		// computed in the test.
		byte[] data = randomBytes(70000);
		remoteFile("/data.bin", data);
		assertEquals(md5(data), client.computeChecksum("/data.bin"));
		assertCode(ApplicationErrorCode.INVALID_PATH_ERROR, () -> client.computeChecksum("/none.bin"));
	}

	@Test
	public void symbolicLinksAreCreatedFollowedAndDeleted() throws Exception {
		remoteFile("/target.txt", "t".getBytes());
		client.createSymLink("/target.txt", "/link");
		assertTrue(Files.isSymbolicLink(root.resolve("link")));
		assertTrue(client.symLinkExists("/link"));
		// symLinkExists is false for a regular file.
		assertFalse(client.symLinkExists("/target.txt"));
		assertEquals("/target.txt", client.getSymLinkDestination("/link"));
		assertCode(ApplicationErrorCode.PATH_ALREADY_EXISTS, () -> client.createSymLink("/target.txt", "/link"));
		assertCode(ApplicationErrorCode.NOT_SYMBOLIC_LINK_ERROR, () -> client.getSymLinkDestination("/target.txt"));

		// Deleting the link must leave its target file in place.
		client.deleteSymLink("/link");
		assertFalse(Files.exists(root.resolve("link")));
		assertTrue(Files.exists(root.resolve("target.txt")));
	}

	@Test
	public void bufferSizeTakesOnlyTheKnownSizes() throws Exception {
		try {
			// setBufferSize returns false for a size that is not one of the known constants and
			// keeps the current size.
			assertTrue(client.setBufferSize(FtsClient.BUFFER_SIZE_LOW));
			assertEquals(FtsClient.BUFFER_SIZE_LOW, client.getBufferSize());
			assertFalse(client.setBufferSize(1000));
			assertEquals(FtsClient.BUFFER_SIZE_LOW, client.getBufferSize());
		} finally {
			// Restores the default even when an assertion fails, so later tests start from
			// BUFFER_SIZE_DEFAULT.
			client.setBufferSize(FtsClient.BUFFER_SIZE_DEFAULT);
		}
	}
}
