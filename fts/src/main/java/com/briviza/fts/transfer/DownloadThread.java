package com.briviza.fts.transfer;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.client.DownloadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.thread.FtsThread;
import com.briviza.fts.tool.CommandQueryFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * This thread manages a download. It makes a GetThread and a
 * RemoteChecksumThread to download the file, and retries on failure.
 */
public class DownloadThread extends FtsThread {
	private GetThread getThread;
	private RemoteChecksumThread remoteChecksumThread;
	private LocalChecksumThread localChecksumThread;
	private String localCheckSum;
	private String remoteChecksum;
	private String remoteFilePath;
	private String localFilePath;
	private FtsQueryManager queryManager;
	private boolean isStopped = false;
	private HttpClient client;
	private long timeout; // timeout used when a thread is launched
	private final static int DOWNLOAD_SUCCEED = 3;
	private final static int DOWNLOAD_FAILURE = 4;

	/**
	 * This is the constructor of DownloadThread.
	 * 
	 * @param remoteFilePath is
	 *            the path of the remote file to download
	 * @param localFilePath is
	 *            the path of the destination file
	 * @param numberOfRetries
	 *            is the maximum number of consecutive retries allowed for a
	 *            download
	 * @param interval is
	 *            the interval between two consecutive retries
	 * @param resumedDownload
	 *            indicates whether this is a resumed download or not
	 * @param client is
	 *            the client used for communicate with the server
	 * @param remoteFileLength
	 *            is the length in byte of the remote file
	 * @param timeout is the timeout for running threads
	 */
	public DownloadThread(String remoteFilePath, String localFilePath,
			int numberOfRetries, long interval, boolean resumedDownload,
			HttpClient client, long remoteFileLength, long timeout) {

		// The same progress object is given to the GetThread, so bytes it counts are seen through
		// this thread too.
		this.downloadProgress = new DownloadProgressImpl(localFilePath,
				numberOfRetries, remoteFilePath, interval, resumedDownload,
				remoteFileLength);
		this.getThread = new GetThread(client, downloadProgress);
		this.remoteChecksumThread = new RemoteChecksumThread(client,
				downloadProgress.getRemoteFilePath());
		this.remoteFilePath = remoteFilePath;
		this.localFilePath = localFilePath;
		this.client = client;
		this.timeout = timeout;
		queryManager = new FtsQueryManager(client);
	}

	/**
	 * Performs a null download: the local file is replaced by an empty one
	 * and the httpGet method is called from index zero.
	 * 
	 * @throws FtsException
	 *             when an error occurred.
	 */
	private void performNullTransfer() throws FtsException {
		// erase existing local file
		File f = new File(downloadProgress.getLocalFilePath());
		// Any existing local file is replaced, so the result is a file of zero bytes.
		if (f.exists()) {
			f.delete();
		}
		try {
			// create an empty copy of it
			f.createNewFile();
		} catch (IOException e) {
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR,
					e);
		}

		// The GET is sent from index zero, but its body is never read. Only the connection is
		// released in finally.
		GetMethod method = null;
		try {
			// request the remote file from index zero
			method = queryManager.buildGetMethod(downloadProgress
					.getRemoteFilePath(), 0);
			client.executeMethod(method);
		} catch (HttpException e) {
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR,
					e);
		} catch (IOException e) {
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR,
					e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}

	}

	/**
	 * In this method the getThread to download and a remote hashThread to get
	 * the remote file digest are made.
	 * 
	 * @throws FtsException if an error occurs.
	 */
	private void effectiveDownload() throws FtsException {
		// start the downloaded thread
		getThread.start();
		// Both threads run at the same time, so the remote digest is fetched while data arrives.
		remoteChecksumThread.start();
		// Only a TIMEOUT code stops the GetThread and marks the progress failed. In every case the
		// method goes on to wait for the remote checksum.
		try {
			// thread will wait on a certain amount of time on this thread
			FtsThread.waitForThreadCompletion(getThread, timeout);
		} catch (ApplicationException e) {
			// if downlad fails because of timed out
			if (e.getCode() == ApplicationErrorCode.TIMEOUT.getCode()) {
				getThread.stopDownload();
				downloadProgress.setStatus(DownloadProgress.STATUS_FAILED);
			}
		}

		// Any exception from this wait reaches secureRun and counts as a failed attempt.
		FtsThread.waitForThreadCompletion(remoteChecksumThread, timeout);

		// After a stop request, verification and success logging are skipped. The status stays as
		// the stop left it.
		if (!this.isStopped) {
			this.verifyMd5();
			downloadProgress.setStatus(DownloadProgress.STATUS_SUCCESSFULLY_FINISHED);
			this.logSuccessfullCompletion();
		}
	}

	/**
	 * <p>
	 * This method controls if the length of the remote file is zero . If so,
	 * calls performNullTransfer() to make a fake download and create an empty
	 * file.
	 * </p>
	 * <p>
	 * Else calls effectiveDownload() to download the file.
	 * </p>
	 * 
	 * @throws FtsException if an error occurs.
	 */
	private void runWithoutRecover() throws FtsException {
		// A resume of a non-empty remote file first takes the local length as bytes done and
		// checks the partial MD5 with the server.
		if (downloadProgress.isResumedDownload()
				&& downloadProgress.getRemoteFileLength() != 0L) {
			this.manageResumeDownload();
		}

		downloadProgress.setStatus(DownloadProgress.STATUS_IN_PROGRESS);

		// When bytes done already equal the remote length, nothing is fetched. For example, a
		// resume of a 1000-byte file with 1000 bytes on disk ends here. A zero-length file still
		// gets an empty local file.
		if (downloadProgress.getBytesTransferred() != downloadProgress
				.getRemoteFileLength()) {
			this.effectiveDownload();
		} else {
			downloadProgress.setStatus(DownloadProgress.STATUS_SUCCESSFULLY_FINISHED);
			if (downloadProgress.getRemoteFileLength() == 0) {
				this.performNullTransfer();
				this.logSuccessfullCompletion();
			}
		}
	}

	/**
	 * Gets the remote file's checksum and local's file checksum and verifies if
	 * they are equal.
	 * 
	 * @throws ApplicationException if an FTS application error occurs (With the File System for ex.).
	 * @throws NetworkException if network problem(s) happen.
	 */
	private void verifyMd5() throws FtsException {
		downloadProgress.setStatus(DownloadProgress.STATUS_CHECKING_FINAL_MD5);
		remoteChecksum = this.remoteChecksumThread.getChecksum();
		localCheckSum = getLocalChecksum();
		// A mismatch throws INCONSISTENT_COMPLETE_MD5, which secureRun treats as a failed attempt.
		if (localCheckSum.equals(remoteChecksum)) {
			downloadProgress.setStatus(DownloadProgress.STATUS_SUCCESSFULLY_FINISHED);
			downloadProgress.setChecksumMD5(localCheckSum);
		} else {
			throw new ApplicationException(
					ApplicationErrorCode.INCONSISTENT_COMPLETE_MD5);
		}
	}

	/**
	 * This method is called when a resume download request is performed.
	 * 
	 * @throws FtsException if an error occurs.
	 */
	private void manageResumeDownload() throws FtsException {
		// With no local file, bytesTransferred is left unchanged and no partial check is made.
		if (new File(localFilePath).exists()) {
			long localLength = new File(localFilePath).length();
			downloadProgress.setBytesTransferred(localLength);
			this.checkMD5consistency();
		}
	}

	/**
	 * Statuses log file successfull completion
	 */
	private void logSuccessfullCompletion() throws FtsException {
		StringBuffer sb = new StringBuffer(
				"DOWNLOAD SUCCESSFULLY COMPLETES|");
		sb.append("file [").append(this.remoteFilePath).append("]").append(
				" downloaded in [").append(this.localFilePath).append("]")
				.append("|");
		// The size is read from disk at logging time, not from the progress counter.
		sb.append("file size = ").append(new File(localFilePath).length()).append(
				" bytes|");
		this.logDownloadCompletion(sb.toString(), DOWNLOAD_SUCCEED);

	}

	/**
	 * Statuses log file failure completion
	 */
	@Override
	public void logFailureCompletion() throws FtsException {
		StringBuffer sb = new StringBuffer(
				"DOWNLOAD FAILED|");
		sb.append("file [").append(this.remoteFilePath).append("]").append(
				" downloaded in [").append(this.localFilePath).append("]")
				.append("|");
		sb.append("transfer size = ").append(
				downloadProgress.getBytesTransferred()).append(" bytes|");
		// The message comes from the exception stored on the progress object.
		sb.append("Error cause : ").append(
				downloadProgress.getDownloadException().getMessage());
		this.logDownloadCompletion(sb.toString(), DOWNLOAD_FAILURE);

	}

	/**
	 * Calculates Local Md5.
	 * 
	 * @return the checksum of the local file
	 * @throws ApplicationException if an FTS application error occurs (With the File System for ex.).
	 * @throws NetworkException if network problem(s) happen.
	 */
	public String getLocalChecksum() throws FtsException {

		// A new thread is made on each call, and it waits at most timeout for the local digest.
		this.localChecksumThread = new LocalChecksumThread(downloadProgress
				.getLocalFilePath());
		this.localChecksumThread.start();
		FtsThread.waitForThreadCompletion(this.localChecksumThread, timeout);
		return localChecksumThread.getChecksum();
	}

	public DownloadProgress getDownloadProgress() {
		// secureRun replaces the GetThread on each retry, but every GetThread shares the same
		// progress object.
		return this.getThread.getDownloadProgress();
	}

	/**
	 * Calls getThread.stopDownload to stop a running getThread.
	 */
	public void stopImmediately() {
		// if the client is in transfer, it stops
		if (getThread != null) {
			getThread.stopDownload();
		}
		// The flag is set after the GetThread stops, so effectiveDownload skips verification once
		// the transfer returns.
		this.isStopped = true;
	}

	/**
	 * In case of resume download, the local and remote partial checksum for
	 * consistency control are calculated.
	 * 
	 * @throws NetworkException if network problems happen.
	 * @throws ApplicationException if an FTS application error occurs (With the File System for ex.).
	 * @throws FtsException if an error occurs.
	 */
	private void checkMD5consistency() throws FtsException {
		this.downloadProgress.setStatus(DownloadProgress.STATUS_CHECKING_PARTIAL_MD5);
		String partialLocalChecksum = this.getPartialLocalChecksum();

		// The server gets the local length as index and the MD5 of those bytes. For example, a
		// 4096-byte partial file sends index 4096.
		CommandQuery query = CommandQueryFactory
				.makeCommandQueryWithThreeParams("preDownloadResume",
						"filePath", this.remoteFilePath, "checksum",
						partialLocalChecksum, "index", String.valueOf((new File(
								this.localFilePath)).length()));
		queryManager.performPostQuery(query);

	}

	/**
	 * Sends the log text with a transfer header, 3 for success and 4 for failure.
	 */
	private void logDownloadCompletion(String content, int headerCode)
			throws FtsException {
		CommandQuery query = CommandQueryFactory
				.makeCommandQueryWithOneParam("logPost", "value", content);
		query.addCustomHeader(FtsQueryManager.TRANSFER_HEADER, String.valueOf(headerCode));
		queryManager.performPostQuery(query);
	}

	/**
	 * Calculates the local file MD5 with specific length.
	 * 
	 * @return a partial local md5 one
	 * @throws FtsException if an error occurs.
	 */
	private String getPartialLocalChecksum() throws FtsException {
		File fPartial = new File(localFilePath);
		// The size is the file's own length, so LocalChecksumThread digests the whole current
		// local file.
		long size = fPartial.length();

		String partialMD5 = null;
		LocalChecksumThread localPartialChecksumThread = new LocalChecksumThread(
				localFilePath, size);

		localPartialChecksumThread.start();
		FtsThread.waitForThreadCompletion(localPartialChecksumThread, timeout);
		partialMD5 = localPartialChecksumThread.getChecksum();

		return partialMD5;
	}

	/**
	 * Runs one attempt. On failure it counts a retry, sleeps, then tries again as a resume.
	 */
	@Override
	public void secureRun() throws FtsException {
		try {
			this.runWithoutRecover();
		} catch (FtsException e) {
			// Every failure counts as a retry and makes the next attempt a resume, so data already
			// on disk is kept.
			downloadProgress.incrementCurrentRetries();
			this.downloadProgress.setResumedDownload(true);
			// The count is compared after incrementing, so a count equal to numberOfRetries still
			// retries.
			if (downloadProgress.getCurrentRetry() > downloadProgress
					.getNumberOfRetries()) {
				throw e;
			} else {
				try {
					Thread.sleep(downloadProgress.getIntervalBetweenRetries());
				} catch (InterruptedException e1) {
					throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e1);
				}

				// A Thread can be started only once, so new GetThread and RemoteChecksumThread
				// objects are built. The progress object carries over.
				this.getThread = new GetThread(client, downloadProgress);
				this.remoteChecksumThread = new RemoteChecksumThread(client,
						downloadProgress.getRemoteFilePath());

				// Retries recurse, adding one stack frame per attempt.
				this.secureRun();
			}
		}

	}
}
