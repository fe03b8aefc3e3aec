package com.briviza.fts.transfer;

import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.common.tool.TransfertListener;
import com.briviza.fts.exception.FtsException;

import java.io.File;

/**
 * This class describes the status of then upload thread execution.
 * 
 */
public class UploadProgressImpl implements UploadProgress, TransfertListener {

    /**
     * bytesTransferred and status are volatile, so threads polling progress see values written by
     * the upload threads.
     */
    private volatile long bytesTransferred = 0;

    private long localFileLength = 0;

    private int currentRetries = 0;

    private String localFilePath;

    /**
     * Defaults are overwritten by the constructor.
     */
    private int numberOfRetries = 1;

    private long interval = 1000;

    private String remoteFilePath;

    private boolean resumedUpload;

    private String uploadMethod = "post";

    private volatile int status = 0;

    private String checksumMD5 = null;

    private FtsException uploadException;

    /**
     * Constructor of UploadProgressImpl.
     * 
     * @param localFilePath
     *            local file path
     * @param remoteFilePath
     *            remote file path
     * @param numberOfRetries
     *            number of time to retries http connection if an error occur
     * @param interval
     *            interval between each retry
     * @param uploadMethod
     *            type of the http method
     * @param resumeUpload
     *            true if should only resuming upload false if it should start upload from beginning
     */
    public UploadProgressImpl(String localFilePath, String remoteFilePath, int numberOfRetries, long interval,
        String uploadMethod, boolean resumeUpload) {

        this.localFilePath = localFilePath;
        // File.length returns 0 for a missing file, and UploadAgentThread sets the length again
        // when the transfer begins.
        this.localFileLength = new File(localFilePath).length();
        this.numberOfRetries = numberOfRetries;
        this.remoteFilePath = remoteFilePath;
        this.resumedUpload = resumeUpload;
        this.interval = interval;
        this.uploadMethod = uploadMethod;
        this.status = 0;

    }

    public long getBytesTransferred() {

        return bytesTransferred;
    }

    public int getCurrentRetries() {

        return currentRetries;
    }

    public String getLocalFilePath() {

        return localFilePath;
    }

    public int getNumberOfRetries() {

        return numberOfRetries;
    }

    public int getProgressInPercent() {

        // An empty file counts as complete, which also avoids dividing by zero.
        if (localFileLength == 0) {

            return 100;
        } else {
            // Multiplying before dividing keeps precision, and the result is truncated: 512 of
            // 2048 bytes gives 25.
            return Integer.parseInt(String.valueOf((bytesTransferred * 100) / localFileLength));
        }
    }

    public String getRemoteFilePath() {

        return remoteFilePath;
    }

    public int getStatus() {

        return status;
    }

    public boolean isResumedUpload() {

        return resumedUpload;
    }

    public void setStatus(int aStatus) {

        this.status = aStatus;
    }

    public void setResumeUpload(boolean resumeUpload) {

        this.resumedUpload = resumeUpload;
    }

    public void incrementCurrentRetries() {

        currentRetries++;
    }

    public FtsException getUploadException() {

        return uploadException;
    }

    public void setUploadException(FtsException aUploadException) {

        this.uploadException = aUploadException;
    }

    /**
     * Called as chunks are sent, so the count grows during the transfer rather than only at its
     * end.
     */
    public void incrementBytesTransferred(long addedValue) {

        bytesTransferred += addedValue;

    }

    /**
     * @param aLocalFileLength
     *            the localFileLength to set
     */
    public void setLocalFileLength(long aLocalFileLength) {

        this.localFileLength = aLocalFileLength;
    }

    /**
     * @return the localFileLength
     */
    public long getLocalFileLength() {

        return localFileLength;
    }

    /**
     * @param aBytesTransferred
     *            the bytesTransferred to set
     */
    public void setBytesTransferred(long aBytesTransferred) {

        this.bytesTransferred = aBytesTransferred;
    }

    public String getHttpMethod() {

        return uploadMethod;
    }

    public long getIntervalBetweenRetries() {

        return interval;
    }

    public void setIntervalBetweenRetries(long anInterval) {

        this.interval = anInterval;
    }

    public void setNumberOfRetries(int aNumberOfRetries) {

        this.numberOfRetries = aNumberOfRetries;
    }

    public void setChecksumMD5(String aChecksumMD5) {
        this.checksumMD5 = aChecksumMD5;

    }

    public String  getChecksumMD5() {
        return this.checksumMD5;
    }

}
