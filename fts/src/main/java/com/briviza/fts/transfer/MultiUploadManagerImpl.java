package com.briviza.fts.transfer;

import com.briviza.fts.client.MultiUploadManager;
import com.briviza.fts.client.UploadManager;

import java.util.List;

/**
 * Manipulating several instances of upload.
 * 
 */

public class MultiUploadManagerImpl implements MultiUploadManager {

    private List<UploadManager> uploadManagers;

    /**
     * Constructor of MultiUploadManagerImpl.
     * 
     * @param someUploadManagers
     *            upload managers
     */
    public MultiUploadManagerImpl(List<UploadManager> someUploadManagers) {

        // The list is kept by reference, so later changes by the caller change which uploads
        // startUpload starts.
        this.uploadManagers = someUploadManagers;
    }

    /**
     * @return the uploadManager
     */
    public List<UploadManager> getUploadManagers() {

        return uploadManagers;
    }

    /**
     * @param someUploadManagers
     *            the uploadManager to set
     */
    public void setUploadManagers(List<UploadManager> someUploadManagers) {

        this.uploadManagers = someUploadManagers;
    }

    /**
     * Start the upload for each UploadThread.
     */
    public void startUpload() {

        // Managers are started one after another in list order. An exception from one stops the
        // rest from starting, and an empty list starts nothing.
        for (UploadManager uploadManager : uploadManagers) {
            uploadManager.startUpload();
        }
    }
}
