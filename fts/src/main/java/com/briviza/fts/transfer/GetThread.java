package com.briviza.fts.transfer;

import com.briviza.fts.client.DownloadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.http.FtsClientImpl;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.thread.FtsThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * This class implements a thread used to execute the get HTTP methods and
 * manage a download
 */
public class GetThread extends FtsThread {
	private FtsQueryManager queryManager;
	/**
	 * stopDownload writes this from another thread while the copy loop reads it, hence volatile.
	 */
	private volatile boolean bHasToStop = false;
	private HttpClient client;
	public static final int BUFFER_SIZE = FtsClientImpl.BUFFER_SIZE_GLOBAL;
	private byte[] data = new byte[BUFFER_SIZE];

	/**
	 * Constructor.
	 * 
	 * @param httpClient
	 *            is the client used for communicate with the server
	 * @param downL
	 *            is downloadProgress
	 */
	public GetThread(HttpClient httpClient, DownloadProgressImpl downL) {
		queryManager = new FtsQueryManager(httpClient);
		client = httpClient;
		downloadProgress = downL;
	}

	
	/**
	 * Builds the GetMethod for the remote file, starting at the resume index.
	 * @throws ApplicationException if an error occurs when building the getMethod
	 */
	private GetMethod makeGetMethod() throws ApplicationException {
		return queryManager.buildGetMethod(downloadProgress
					.getRemoteFilePath(), this.calculateStartIndex());
	}
	
	/**
	 * A resume starts at the current local length, so a 2048-byte partial file requests from index
	 * 2048. Otherwise the request starts at 0.
	 */
	private long calculateStartIndex() {
		if (downloadProgress.isResumedDownload()) {
			return (new File(downloadProgress.getLocalFilePath())).length();
		}else{
			return 0;
		}
	}

	/**
	 * Copies the body block by block until end of stream or a stop, counting bytes only when there
	 * is an output.
	 */
	private void readStream(BufferedInputStream bis, BufferedOutputStream bos)
			throws IOException, ApplicationException {
	
		int nbRead = 0;
		// count the total number of bytes for this block

		boolean bContinue = (nbRead = bis.read(data)) > 0;

		try{
			// while there are bytes to read and not stopped
			while (bContinue && !bHasToStop) {
				// if the data must be written in a file
				if (bos != null) {
					bos.write(data, 0, nbRead);
					bos.flush();

					// increment the total number of bytes received for this
					// block
					downloadProgress.incrementBytesTransferred(nbRead);
				}
				bContinue = (nbRead = bis.read(data)) > 0;
			}
		}catch(IOException e){
			// disk full: the message of a French system, or no room left for the block read
			if ("Espace insuffisant sur le disque".equals(e.getMessage())
					|| new File(downloadProgress.getLocalFilePath()).getUsableSpace() < nbRead){
				throw new ApplicationException(ApplicationErrorCode.CLIENT_SIZE_ERROR);
			}else{
				throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e);
			}
		}
	}

	/**
	 * This method stops the download immediately
	 */
	public void stopDownload() {
		// Only flags the stop. The copy loop sees it at its next block, and secureRun then aborts
		// the GET.
		downloadProgress.setStatus(DownloadProgress.STATUS_STOPPED);
		this.bHasToStop = true;
	}

	/**
	 * This method returns the downloadProgress
	 */
	public DownloadProgress getDownloadProgress() {
		return downloadProgress;
	}

	@Override
	public void secureRun() throws FtsException {
		OutputStream out = null;
		InputStream in = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		GetMethod get = null;
		try {
			get = this.makeGetMethod();
			// perform get method
			this.client.executeMethod(get);
			// an error answer carries no file data
			if (get.getStatusCode() != HttpStatus.SC_OK && get.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, "http code=" + get.getStatusCode());
			}

			// get stream and buffer it for reading easily
			in = get.getResponseBodyAsStream();
			bis = new BufferedInputStream(in);

			// creates the destination stream
			if (this.downloadProgress.isResumedDownload()) {
				out = new FileOutputStream(downloadProgress.getLocalFilePath(),
						true);
			} else {
				out = new FileOutputStream(downloadProgress.getLocalFilePath());
			}
			bos = new BufferedOutputStream(out);
			this.readStream(bis, bos);
			if (this.bHasToStop) {
				bos.flush();
				// Aborting drops the unread rest of the response before the connection is
				// released.
				get.abort();
				downloadProgress.setStatus(DownloadProgress.STATUS_STOPPED);
			}else{
				bos.flush();
                downloadProgress.setStatus(DownloadProgress.STATUS_SUCCESSFULLY_FINISHED);
			}
		} catch (HttpException e) {
			throw new com.briviza.fts.exception.HttpException(
					"GET method failed",
					ApplicationErrorCode.HTTP_ERROR.getCode(), e);
		} catch (IOException e) {
			throw new NetworkException("GET method failed",
					ApplicationErrorCode.NETWORK_ERROR.getCode(), e);
		} catch (ApplicationException e) {
			throw e;
		} finally {
			// The connection is released before the streams are closed, and close errors are
			// ignored.
			if (get != null) {
				get.releaseConnection();
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
