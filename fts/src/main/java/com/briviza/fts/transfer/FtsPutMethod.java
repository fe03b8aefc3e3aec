/*
 * Sends a local file as the body of an HTTP PUT, starting at a given byte offset. The file goes
 * out in blocks the size of the global buffer, and each block's length is added to the shared
 * upload progress. A call to abort() sets a flag that the send loop checks after each read.
 */
package com.briviza.fts.transfer;

import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.http.FtsClientImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;

public class FtsPutMethod extends HttpMethodBase {
	public final int BUFFER_SIZE = FtsClientImpl.BUFFER_SIZE_GLOBAL;
	private String localFilePath;
	private long startIndex;
	/**
	 * One buffer is reused for every block that is read.
	 */
	private byte[] data=new byte[this.BUFFER_SIZE];
	private boolean mustStop=false;
	private UploadProgressImpl uploadProgress;
	public String getName() {
		return "PUT";
	}

	public FtsPutMethod(String localFilePath, String remoteFilePath, long startIndex, UploadProgressImpl uploadProgress) {
		super(remoteFilePath);
		this.localFilePath=localFilePath;
		this.startIndex=startIndex;
		this.uploadProgress=uploadProgress;
	}
	public boolean writeRequestBody(HttpState state, HttpConnection conn) throws IOException {
		FileInputStream fis = null;
		OutputStream out = null;
		int nbRead = 0, totalBytes = 0;
		try {
			fis = new FileInputStream(localFilePath);
			// Skips the bytes that were already sent so that only the rest of the file goes out.
			// For example, a 1000-byte file with startIndex 400 sends 600 bytes.
			if (this.startIndex > 0) fis.skip(this.startIndex);
				out = conn.getRequestOutputStream();
				// The read happens before the stop check, so a block read after an abort is
				// dropped and not written.
				while ((nbRead = fis.read(data)) > 0 && !this.mustStop) {
					totalBytes += nbRead;
					out.write(data, 0, nbRead);
					out.flush();
					// increment the total number of bytes sent for this block
					uploadProgress.incrementBytesTransferred(nbRead);
				}
		} catch (IllegalStateException e) {
			throw e;
		} finally {
			// Only the file stream is closed here. The output stream belongs to the connection.
			if (fis != null) {
				fis.close();
			}
		}
		return true;
	}
	@Override
	public void abort() {
		// The flag is set before the base abort so that the send loop quits at its next check.
		this.mustStop=true;
		this.uploadProgress.setStatus(UploadProgress.STATUS_STOPPED);
		super.abort();
	}
}
