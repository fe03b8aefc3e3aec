package com.briviza.fts.thread;

import com.briviza.fts.client.DownloadProgress;
import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.transfer.DownloadProgressImpl;
import com.briviza.fts.transfer.UploadProgressImpl;

/**
 * Base of the FTS threads: runs secureRun() and keeps the exception it throws, so that the waiting thread gets it
 * back from waitForThreadCompletion.
 */
public abstract class FtsThread extends Thread {

	/**
	 * Set by subclasses. When not null, a failure of secureRun marks it failed with the exception.
	 */
	protected DownloadProgressImpl downloadProgress;

	protected UploadProgressImpl uploadProgress;

	private FtsException ftsException;

	/**
	 * The work of the thread.
	 * 
	 * @throws FtsException if the work fails
	 */
	public abstract void secureRun() throws FtsException;

	@Override
	public void run() {
		// Only FtsException is caught. Any other exception ends the thread without setting the
		// progress or ftsException.
		try {
			secureRun();
		} catch (FtsException e) {
			// Read by waitForThreadCompletion after join, which makes this write visible to the
			// waiting thread.
			ftsException = e;
			if (downloadProgress != null) {
				downloadProgress.setDownloadException(e);
				downloadProgress.setStatus(DownloadProgress.STATUS_FAILED);
			}
			if (uploadProgress != null) {
				uploadProgress.setUploadException(e);
				uploadProgress.setStatus(UploadProgress.STATUS_FAILED);
			}
			try {
				logFailureCompletion();
			} catch (FtsException e1) {
				// the failure is already kept, its log is optional
			}
		}
	}

	/**
	 * Called when secureRun() has failed, after the failure is set on the progress.
	 * 
	 * @throws FtsException if the log fails
	 */
	public void logFailureCompletion() throws FtsException {
	}

	/**
	 * Waits for the end of a thread.
	 * 
	 * @param thread the thread to wait for
	 * @param timeout the longest wait in milliseconds
	 * @throws FtsException TIMEOUT if the thread still runs, or the exception the thread failed with
	 */
	public static void waitForThreadCompletion(FtsThread thread, long timeout) throws FtsException {
		try {
			thread.join(timeout);
		} catch (InterruptedException e) {
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e);
		}
		// join returns once the timeout runs out even if the thread still runs; a timeout of 0
		// waits without limit.
		if (thread.isAlive()) {
			throw new ApplicationException(ApplicationErrorCode.TIMEOUT);
		}
		if (thread.ftsException != null) {
			// The same exception object is rethrown, keeping the stack trace from the worker
			// thread.
			throw thread.ftsException;
		}
	}
}
