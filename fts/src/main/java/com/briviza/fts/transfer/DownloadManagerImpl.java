package com.briviza.fts.transfer;

import com.briviza.fts.client.DownloadManager;
import com.briviza.fts.client.DownloadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.http.FtsClientImpl;

import org.apache.commons.httpclient.HttpClient;

/**
 * Download transfer concrete class. Manage downloads.
 */
public class DownloadManagerImpl implements DownloadManager {
	private String remoteFilePath;
	private String localPath = null;
	boolean resumedDownload;
	private int numberOfRetries;
	private long intervalBetweenRetry;
	private long remoteFileLength;
	private HttpClient client;
	private DownloadThread downloadThread;
	private FtsClientImpl currentFtsClient;
	private long timeout;

	/**
	 * Download constructor.
	 * 
	 * @param remoteFilePath
	 *            is the path of the remote file to download
	 * @param localPath
	 *            is the local path of the downloaded file
	 * @param client
	 *            is the client used for the downloads
	 * @param numberOfRetries
	 *            is the maximum number of retries
	 * @param interval
	 *            is the interval between two retries
	 * @param remoteFileLength
	 *            is the length of the file to download
	 * @param timeout is the timeout of running threads
	 * @param ftsClient is the associated client
	 */
	public DownloadManagerImpl(String remoteFilePath, String localPath,
			HttpClient client, int numberOfRetries, long interval, long remoteFileLength, long timeout, FtsClientImpl ftsClient) {
		this.remoteFilePath = remoteFilePath;
		// Remote paths always start with "/", so "data/a.txt" becomes "/data/a.txt". A null
		// remoteFilePath throws NullPointerException here.
		if (!remoteFilePath.startsWith("/")){
			this.remoteFilePath=  "/" + remoteFilePath;
		}
		this.localPath = localPath;
		this.client = client;
		this.numberOfRetries = numberOfRetries;
		this.intervalBetweenRetry = interval;
		this.remoteFileLength = remoteFileLength;
		this.timeout = timeout;
		this.currentFtsClient = ftsClient;
	}


	/**
	 * {@inheritDoc} If the download thread does not exist yet, a new progress
	 * object built from the current settings is returned.
	 */
	public DownloadProgress getDownloadProgress() {
		// Before any start there is no thread, so a fresh progress object is built from the
		// current settings. Later transfers never update it.
		if (downloadThread == null) {
			return new DownloadProgressImpl(localPath, numberOfRetries,
					remoteFilePath, intervalBetweenRetry, resumedDownload, remoteFileLength);
		} else {
			return downloadThread.getDownloadProgress();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void startDownload() {
		// Each call builds a new DownloadThread and replaces the reference. getDownloadProgress,
		// stopDownload and waitForCompletion then act only on the newest one.
		downloadThread = new DownloadThread(remoteFilePath, localPath,
				numberOfRetries, intervalBetweenRetry, this.resumedDownload,
				this.client, remoteFileLength, timeout);
		downloadThread.start();
		
		// One keep-alive thread is made per start. It pings while this download thread is alive
		// and is registered with the client.
		KeepAliveThread kalThread = new KeepAliveThread(this.client, downloadThread);
		kalThread.start();
		this.currentFtsClient.addKeepAliveThreads(kalThread);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startDownload(int number, long interval) {
		// The new retry settings overwrite the fields, so later starts or resumes on this manager
		// keep them.
		this.numberOfRetries = number;
		this.intervalBetweenRetry = interval;
		startDownload();
	}

	/**
	 * {@inheritDoc}
	 */
	public void waitForCompletion() throws ApplicationException {
		try {
			if (downloadThread != null) {
				// Waits with no time limit, and returns at once if the download was never started.
				downloadThread.join();
			}
		} catch (InterruptedException e) {
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void stopDownload() {
		if (downloadThread != null) {
			downloadThread.stopImmediately();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void resumeDownload() {
		// The flag is never reset, so every later startDownload on this manager is also a resume.
		this.resumedDownload = true;
		startDownload();
	}

	public void resumeDownload(int number, long interval) {
		this.numberOfRetries = number;
		this.intervalBetweenRetry = interval;
		this.resumeDownload();
		
	}

}
