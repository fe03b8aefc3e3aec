/*
 * Holds the changing state of one download: bytes received, retries used, a status code, the
 * resume flag, the remote file length, the last failure and the final MD5. The transfer code
 * writes to it through the setters and increment methods, while callers read it back through the
 * getters. Nothing guards these fields against access from several threads at once.
 */
package com.briviza.fts.transfer;

import com.briviza.fts.client.DownloadProgress;
import com.briviza.fts.exception.FtsException;

/**
 * Download progress implementation
 */
public class DownloadProgressImpl implements DownloadProgress {
	/**
	 * Starts at 0. On a resume it is set to the local file's length, and each block that is read
	 * then adds its own size.
	 */
	private long bytesTransferred = 0;
	private int currentRetries = 0;
	private String localFilePath;
	private int numberOfRetries;
	private long interval;
	private String remoteFilePath;
	private FtsException ftsException = null;
	private boolean resumedDownload;
	/**
	 * Stays 0 until a status constant from DownloadProgress is set.
	 */
	private int status = 0;
	private long remoteFileLength;
	private String checksumMD5 = null;

	/* JavaDoc of the following methods is set in the implemented interface. */
	
	public DownloadProgressImpl(String localFilePath, int numberOfRetries,
			String remoteFilePath, long interval, boolean resumedDownload,
			long remoteFileLength) {
		this.localFilePath = localFilePath;
		this.numberOfRetries = numberOfRetries;
		this.interval = interval;
		this.remoteFilePath = remoteFilePath;
		this.resumedDownload = resumedDownload;
		this.remoteFileLength = remoteFileLength;
		this.status = 0;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public void setBytesTransferred(long bytes) {
		this.bytesTransferred = bytes;
	}

	public int getCurrentRetry() {
		return currentRetries;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public boolean isResumedDownload() {
		return resumedDownload;
	}

	public int getStatus() {
		return status;
	}

	public void incrementBytesTransferred(long byteLength) {
		bytesTransferred += byteLength;
	}

	/**
	 * Called once for each failed attempt. Retrying ends as soon as this count goes above
	 * numberOfRetries.
	 */
	public void incrementCurrentRetries() {
		currentRetries += 1;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setResumedDownload(boolean resumedDownload) {
		this.resumedDownload = resumedDownload;
	}

	public long getRemoteFileLength() {
		return remoteFileLength;
	}

	public void setRemoteFileLength(long remoteFileLength) {
		this.remoteFileLength = remoteFileLength;
	}

	/**
	 * A zero-length file reports 100 so the division below never divides by zero. Otherwise the
	 * division is integer division and truncates. For example, 1500 of 4000 bytes gives 150000 /
	 * 4000 = 37.
	 */
	public int getProgressInPercent() {
		if (remoteFileLength == 0) {
			return 100;
		} else {
			return Integer.parseInt(String.valueOf((bytesTransferred * 100)
					/ remoteFileLength));
		}
	}

	public FtsException getDownloadException() {
		return ftsException;
	}

	public void setDownloadException(FtsException ftsException) {
		this.ftsException = ftsException;
	}

	public long getIntervalBetweenRetries() {
		return interval;
	}

	public void setChecksumMD5(String checksum) {
		this.checksumMD5 = checksum;
		
	}

	public String getChecksumMD5() {
		return this.checksumMD5;
	}
	
}
