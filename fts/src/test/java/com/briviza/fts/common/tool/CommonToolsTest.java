/*
 * Checks three helpers of this package with no server involved. ChecksumThread runs to completion
 * on a temporary file, and its MD5 is compared with one computed here. The failed CommandResponse
 * that ErrorManager builds from an ApplicationException is checked field by field. FileUtil's path
 * split, wildcard listing and delete run on a temporary folder.
 */
package com.briviza.fts.common.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ChecksumThread, ErrorManager, FileUtil.
 */
public class CommonToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * MD5 of only the first length bytes, in the lowercase hex form that getChecksum is compared
	 * with.
	 */
	private static String md5(byte[] data, int length) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(data, 0, length);
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String checksum(ChecksumThread thread) throws Exception {
		// Joins before reading, so the result is read only after the thread has ended; isSuccess
		// is asserted first, so a failed run is reported here and not as a null checksum.
		thread.start();
		thread.join();
		assertTrue(thread.isSuccess());
		return thread.getChecksum();
	}

	@Test
	public void checksumThreadGivesTheWholeOrPartialMd5() throws Exception {
		byte[] data = new byte[200000];
		new Random(1).nextBytes(data);
		String path = Files.write(tmp.newFile().toPath(), data).toString();

		assertEquals(md5(data, data.length), checksum(new ChecksumThread(path)));
		// The second argument limits the bytes hashed: 100 and 150000 give checksums of a prefix,
		// and a limit 10 bytes past the 200000-byte file gives the MD5 of the whole file.
		assertEquals(md5(data, 100), checksum(new ChecksumThread(path, 100)));
		assertEquals(md5(data, 150000), checksum(new ChecksumThread(path, 150000)));
		assertEquals(md5(data, data.length), checksum(new ChecksumThread(path, data.length + 10)));
	}

	@Test
	public void checksumThreadKeepsTheErrorOfAMissingFile() throws Exception {
		ChecksumThread thread = new ChecksumThread(tmp.getRoot() + "/missing");
		thread.start();
		thread.join();
		assertFalse(thread.isSuccess());
		assertNull(thread.getChecksum());
		// The failure stays on the thread and is read back with getThrowable; here it is the
		// FileNotFoundException from opening a missing path.
		assertTrue(thread.getThrowable() instanceof java.io.FileNotFoundException);
	}

	@Test
	public void errorManagerTurnsAnExceptionIntoAnErrorResponse() {
		ApplicationException exception = new ApplicationException(ApplicationErrorCode.INVALID_PATH_ERROR, "/a");
		CommandResponse response = ErrorManager.manageApplicationException(exception, new CommandQuery("list"));
		assertEquals("list", response.getCommandName());
		assertFalse(response.hasSucceed());
		// INVALID_PATH_ERROR appears as error code 1. The message is the exception's argument,
		// then " : ", then the code's own text.
		assertEquals(1, response.getError().getErrorCode());
		assertEquals("/a : Path does not exist.", response.getError().getMessage());
		// A null query still gives a response, whose command name is "unknown".
		assertEquals("unknown", ErrorManager.manageApplicationException(exception, null).getCommandName());
	}

	@Test
	public void fileUtilSplitsPathsListsByWildcardAndDeletes() throws Exception {
		assertArrayEquals(new String[] {"/folder/subfolder", "file.txt"},
				FileUtil.splitFullFilePath("/folder/subfolder/file.txt"));

		File dir = tmp.newFolder();
		for (String name : new String[] {"a.txt", "b.txt", "c.log"}) {
			new File(dir, name).createNewFile();
		}
		File[] files = FileUtil.getWildCardFiles(dir.getPath(), "*.txt");
		// Sorted before comparing, because the listing order is not fixed.
		Arrays.sort(files);
		assertArrayEquals(new File[] {new File(dir, "a.txt"), new File(dir, "b.txt")}, files);
		// A missing folder gives null, not an empty array.
		assertNull(FileUtil.getWildCardFiles(dir + "/missing", "*"));

		// deleteFile gives true when it removed the file and false the second time, when nothing
		// is left to remove.
		assertTrue(FileUtil.deleteFile(new File(dir, "c.log").getPath()));
		assertFalse(new File(dir, "c.log").exists());
		assertFalse(FileUtil.deleteFile(new File(dir, "c.log").getPath()));
	}
}
