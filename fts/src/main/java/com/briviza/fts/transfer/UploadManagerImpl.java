package com.briviza.fts.transfer;

import com.briviza.fts.client.UploadManager;
import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.http.FtsClientImpl;

import org.apache.commons.httpclient.HttpClient;

/**
 * This class puts in place upload of file.
 * 
 */

public class UploadManagerImpl implements UploadManager {

    private String remoteFilePath;

    private String localPath;

    private boolean resumedUpload;

    private int numberOfRetries;

    private HttpClient client;

    private UploadThread uploadThread;

    private String uploadMethod;

    private long intervalRetrieval;

    private FtsClientImpl currentFtsClient;

    private long timeout;

    /**
     * Constructor of UploadManagerImpl.
     * 
     * @param localPath
     *            local path of the directory/file to upload
     * @param remoteFilePath
     *            path of the remote file to upload
     * @param resumedUpload
     *            true if should resume upload when starting, false if it should start upload from beginning
     * @param httpClient
     *            http client
     * @param uploadMethod
     *            method used to upload file (post or put)
     * @param numberOfRetries
     *            number of time to retries http connection if an error occur
     * @param intervalRetrieval
     *            interval between each retry
     * @param timeout
     *            timeout
     * @param aCurrentfts
     *            client keeping track of the keep alive threads
     */
    public UploadManagerImpl(String localPath, String remoteFilePath, boolean resumedUpload, HttpClient httpClient,
        String uploadMethod, int numberOfRetries, long intervalRetrieval, long timeout, FtsClientImpl aCurrentfts) {

        this.remoteFilePath = remoteFilePath;
        // The remote path always starts with "/", so "dir/a.txt" becomes "/dir/a.txt".
        // UploadThread.createFile splits the path on its last "/".
        if (!remoteFilePath.startsWith("/")) {
            this.remoteFilePath = "/" + remoteFilePath;
        }

        this.localPath = localPath;

        this.resumedUpload = resumedUpload;
        this.client = httpClient;
        this.uploadMethod = uploadMethod;
        this.numberOfRetries = numberOfRetries;
        this.intervalRetrieval = intervalRetrieval;
        this.timeout = timeout;
        this.currentFtsClient = aCurrentfts;

    }

    public UploadProgress getUploadProgress() {

        // Before any start, every call builds a new progress object, so changes made to it are not
        // kept.
        if (uploadThread == null) {
            return new UploadProgressImpl(localPath, remoteFilePath, this.numberOfRetries, this.intervalRetrieval, this.uploadMethod,
                this.resumedUpload);
        } else {
            return uploadThread.getUploadProgress();
        }

    }

    public void resumeUpload(int aNumberOfRetries, long anIntervalRetrieval) {

        this.numberOfRetries = aNumberOfRetries;
        this.intervalRetrieval = anIntervalRetrieval;
        resumeUpload();
    }

    public void resumeUpload() {

        // The flag stays true, so any later startUpload on this manager also resumes.
        this.resumedUpload = true;
        startUpload();
    }

    public void startUpload(int aNumberOfRetries, long anIntervalRetrieval) {

        this.numberOfRetries = aNumberOfRetries;
        this.intervalRetrieval = anIntervalRetrieval;
        startUpload();
    }

    public void startUpload() {

        // On a restart, the new progress keeps the earlier paths, method and byte count. It takes
        // the retries and interval currently set here, and its retry counter starts again at 0.
        if (uploadThread != null) {
            UploadProgressImpl progressImpl = new UploadProgressImpl(getUploadProgress().getLocalFilePath(), getUploadProgress()
                .getRemoteFilePath(), this.numberOfRetries, this.intervalRetrieval,
                getUploadProgress().getHttpMethod(), this.resumedUpload);
            progressImpl.setBytesTransferred(getUploadProgress().getBytesTransferred());

            uploadThread = new UploadThread(this.localPath, this.remoteFilePath, client, progressImpl, uploadMethod, timeout);
        } else {
            uploadThread = new UploadThread(this.localPath, this.remoteFilePath, this.numberOfRetries, this.intervalRetrieval,
                this.uploadMethod, this.resumedUpload, client, timeout);
        }

        // The upload thread is started before the keep-alive thread that watches it. Every start
        // registers one more keep-alive thread with the client.
        uploadThread.start();
        KeepAliveThread kalThread = new KeepAliveThread(this.client, uploadThread);
        kalThread.start();
        currentFtsClient.addKeepAliveThreads(kalThread);
    }

    public void stopUpload() {

        if (uploadThread != null) {
            uploadThread.stopUpload();
        }
    }

    public void waitForCompletion() throws ApplicationException {

        try {
            if (uploadThread != null) {
                // Only the most recently started thread is joined. If nothing was started, this
                // returns at once.
                uploadThread.join();
            }

        } catch (InterruptedException e) {
            // An interruption while waiting is reported as INTERNAL_ERROR.
            throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR);
        }
    }

}
