/*
 * Upload counterpart of DownloadManager with the same calls: start or resume with an optional
 * retry count and interval, stop, wait and read progress.
 */
package com.briviza.fts.client;

import com.briviza.fts.exception.ApplicationException;

public interface UploadManager
{
	UploadProgress getUploadProgress();
	void waitForCompletion() throws ApplicationException;
	void startUpload();
	void startUpload(int numberOfRetries, long intervalBetweenRetries);
	void stopUpload();
	void resumeUpload();
	void resumeUpload(int numberOfRetries, long intervalBetweenRetries);
}
