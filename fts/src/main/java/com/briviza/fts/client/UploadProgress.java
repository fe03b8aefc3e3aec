/*
 * Reports an upload's state like DownloadProgress, with the same status codes. It adds the HTTP
 * method in use and setters that change the retry count and retry interval.
 */
package com.briviza.fts.client;

import com.briviza.fts.exception.FtsException;

public interface UploadProgress
{

	/**
	 * These codes match DownloadProgress value for value, so both kinds of progress can share
	 * status handling.
	 */
	public static final int	STATUS_NOT_STARTED				= 0;
	public static final int	STATUS_SUCCESSFULLY_FINISHED	= 1;
	public static final int	STATUS_IN_PROGRESS				= 2;
	public static final int	STATUS_FAILED					= 3;
	public static final int	STATUS_STOPPED					= 4;
    public static final int STATUS_CHECKING_PARTIAL_MD5     = 5;
    public static final int STATUS_CHECKING_FINAL_MD5       = 6;

	public abstract long getBytesTransferred();
	/**
	 * Named getCurrentRetries here but getCurrentRetry in DownloadProgress.
	 */
	public abstract int getCurrentRetries();
	public abstract String getLocalFilePath();
	public abstract int getNumberOfRetries();
	public abstract String getRemoteFilePath();
	public abstract boolean isResumedUpload();
	public abstract FtsException getUploadException();
	public abstract int getStatus();
	public abstract int getProgressInPercent();
	public abstract long getIntervalBetweenRetries();
	public abstract String getHttpMethod();
	public abstract void setIntervalBetweenRetries(long intervalBetweenRetries);
	public abstract void setNumberOfRetries(int numberOfRetries);	
	public abstract String getChecksumMD5();
}
