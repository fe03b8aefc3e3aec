package com.briviza.fts.client;

import com.briviza.fts.exception.FtsException;

/**
 * The retry counter is getCurrentRetries here and in UploadProgress, but getCurrentRetry in
 * DownloadProgress.
 */
public interface MoveProgress
{

	/**
	 * Same codes, 0 to 6, as DownloadProgress and UploadProgress.
	 */
	public static final int	STATUS_NOT_STARTED				= 0;
	public static final int	STATUS_SUCCESSFULLY_FINISHED	= 1;
	public static final int	STATUS_IN_PROGRESS				= 2;
	public static final int	STATUS_FAILED					= 3;
	public static final int	STATUS_STOPPED					= 4;
	public static final int STATUS_CHECKING_PARTIAL_MD5     = 5;
	public static final int STATUS_CHECKING_FINAL_MD5       = 6;

	/**
	 * Get the number of bytes transferred.
	 * 
	 * @return long
	 */
	public abstract long getBytesTransferred();

	/**
	 * Number of current retries.
	 * 
	 * @return int
	 */
	public abstract int getCurrentRetries();

	/**
	 * Path to the local file.
	 * 
	 * @return String
	 */
	public abstract String getLocalFilePath();

	/**
	 * Number of retries allowed before failing the move.
	 * 
	 * @return int
	 */
	public abstract int getNumberOfRetries();

	/**
	 * Path to the remote destination.
	 * 
	 * @return String
	 */
	public abstract String getRemoteFilePath();

	/**
	 * Is resumed move enabled?
	 * 
	 * @return boolean
	 */
	public abstract boolean isResumedMove();

	/**
	 * Exception thrown during the move process.
	 * 
	 * @return FtsException
	 */
	public abstract FtsException getMoveException();

	/**
	 * Get the move progress status.
	 * 
	 * @return int
	 */
	public abstract int getStatus();

	/**
	 * Get the move progress in percentage.
	 * 
	 * @return int
	 */
	public abstract int getProgressInPercent();

	/**
	 * Get interval between retries.
	 * 
	 * @return long
	 */
	public abstract long getIntervalBetweenRetries();

	/**
	 * Get the HTTP method used.
	 * 
	 * @return String
	 */
	public abstract String getHttpMethod();

	/**
	 * Unlike DownloadProgress, the retry interval and count can be changed on the progress object
	 * itself.
	 */
	public abstract void setIntervalBetweenRetries(long intervalBetweenRetries);

	public abstract void setNumberOfRetries(int numberOfRetries);
	
    public abstract String getChecksumMD5();
}
