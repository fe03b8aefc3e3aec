package com.briviza.fts.transfer;

import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.AuthorizationException;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.exception.HttpException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.thread.FtsThread;
import com.briviza.fts.tool.CommandResponseManager;

import java.io.File;

import org.apache.commons.httpclient.HttpClient;

/**
 * This class execute the command to upload file.
 * 
 */
public class UploadAgentThread extends FtsThread {

    private String remoteFilePath;

    private String localFilePath;

    private FtsQueryManager queryManager;

    private long startIndex;

    private String remoteChecksum;

    private boolean isStopped = false;

    private String uploadMethod;

    private RemoteChecksumThread remoteChecksumThread;

    private HttpClient client;

    private long timeout;

    /**
     * Constructor of UploadAgentThread.
     * 
     * @param localFilePath
     *            local file path
     * @param remoteFilePath
     *            remote file path
     * @param httpClient
     *            http client
     * @param uploadMethod
     *            type of the http method
     * @param uploadProgress
     *            upload progression
     * @param timeout
     *            timeout
     */
    public UploadAgentThread(String localFilePath, String remoteFilePath, HttpClient httpClient, String uploadMethod,
        UploadProgressImpl uploadProgress, long timeout) {

        this.localFilePath = localFilePath;
        this.remoteFilePath = remoteFilePath;
        this.client = httpClient;
        this.uploadMethod = uploadMethod;
        this.queryManager = new FtsQueryManager(httpClient);
        this.uploadProgress = uploadProgress;
        this.timeout = timeout;
    }

    /**
     * Upload the file with post http method.
     * 
     * @throws NetworkException
     *             remote server is currently unavailable
     * @throws ApplicationException
     *             application error
     * @throws HttpException
     *             http error
     * @throws AuthenticationException
     *             user is not authenticated
     * @throws AuthorizationException
     *             user is not authorized
     */
    private void managePostUpload() throws NetworkException, ApplicationException, HttpException, AuthorizationException,
        AuthenticationException {

        // For POST, the response body of the upload itself is taken as the remote checksum, so no
        // separate checksum request is made.
        CommandResponse response = queryManager.performUploadPostQuery(localFilePath, remoteFilePath, startIndex);
        this.remoteChecksum = CommandResponseManager.getString(response);

    }

    /**
     * Upload the file with put http method.
     * 
     * @throws FtsException
     *             fts error
     */
    private void managePutUpload() throws FtsException {

        // When the remote side already holds every byte, the PUT is skipped, but the final remote
        // checksum is still fetched below.
        if (new File(localFilePath).length() == this.startIndex) {
            // nothing to transfer
        } else {
            queryManager.performUploadPutQuery(localFilePath, remoteFilePath, startIndex, uploadProgress);
        }
        // After a stop, the checksum request is skipped and remoteChecksum keeps its previous
        // value, which is null on a fresh agent.
        if (uploadProgress.getStatus() != UploadProgress.STATUS_STOPPED) {
            uploadProgress.setStatus(UploadProgress.STATUS_CHECKING_FINAL_MD5);
            remoteChecksumThread = new RemoteChecksumThread(client, remoteFilePath);
            remoteChecksumThread.start();
            // Waits at most timeout. The checksum read on the next line is only the final one if
            // the checksum thread finished in time.
            FtsThread.waitForThreadCompletion(remoteChecksumThread, timeout);
            this.remoteChecksum = remoteChecksumThread.getChecksum();
        }
    }

    /**
     * @param startIndex
     *            the startIndex to set
     */
    public void setStartIndex(long startIndex) {

        this.startIndex = startIndex;
    }

    /**
     * @return the remoteChecksum
     */
    public String getRemoteChecksum() {

        return remoteChecksum;
    }

    /**
     * Stop the upload.
     */
    public void stopUpload() {

        // The flag is set before the query is aborted, so isStopped is already true when the
        // transfer fails with a closed socket.
        this.isStopped = true;
        queryManager.stopUpload();
    }

    /**
     * @return the isStopped
     */
    public boolean isStopped() {

        return isStopped;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briviza.fts.thread.FtsThread#secureRun()
     */
    @Override
    public void secureRun() throws FtsException {

        try {

            // The length is read again at transfer time, so the percentage follows the file as it
            // is now rather than when the progress object was built.
            this.uploadProgress.setLocalFileLength(new File(localFilePath).length());
            queryManager.setTransfertListener(uploadProgress);
            // The comparison is case-sensitive: only "post" and "put" are accepted.
            if (uploadMethod.equals("post")) {
                managePostUpload();
            } else if (uploadMethod.equals("put")) {
                managePutUpload();
            } else {
                throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, "the system doesn't accept the upload method "
                    + uploadMethod);
            }

        } catch (NetworkException e) {
            // only silently ignore it if the stop button has been pressed, if not connect failure
            if (e.getMessage().equals("Socket closed")) {
                // do nothing : the stop button has been pressed, so ignore
            } else {
                throw new NetworkException("Network failure: " + e.getMessage(), 0, e);
            }

        } catch (java.lang.IllegalStateException e) {
            if (e.getMessage().equals("Connection is not open")) {
                // do nothing : the stop button has been pressed, so ignore
            } else {
                // Any other state error from the HTTP client becomes a NetworkException, so
                // callers handle one kind of network failure.
                throw new NetworkException("Network failure: " + e.getMessage(), 0, e);
            }

        } catch (ApplicationException e) {
            // Application errors pass through unchanged, without the "Network failure" wrapping.
            throw e;
        }
    }
}
