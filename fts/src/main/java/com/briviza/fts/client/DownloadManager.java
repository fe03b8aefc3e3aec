/*
 * Controls one download: start or resume it with an optional retry count and retry interval, stop
 * it, wait for it to finish and read its progress.
 */
package com.briviza.fts.client;

import com.briviza.fts.exception.ApplicationException;

public interface DownloadManager
{
	DownloadProgress getDownloadProgress();
	void waitForCompletion() throws ApplicationException;
	void startDownload();
	void startDownload(int numberOfRetries, long intervalBetweenRetries);
	void stopDownload();
	void resumeDownload();
	void resumeDownload(int numberOfRetries, long intervalBetweenRetries);
}
