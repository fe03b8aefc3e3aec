package com.briviza.fts.transfer;

import com.briviza.fts.client.DownloadManager;
import com.briviza.fts.client.MultiDownloadManager;

import java.util.List;

/**
 * Manipulating several instances of download.
 * 
 */
public class MultiDownloadManagerImpl implements MultiDownloadManager {

    private List<DownloadManager> downloadManagers;

    /**
     * Constructor of MultiDownloadManager.
     * 
     * @param someDownloadManagers
     *            download managers
     */
    public MultiDownloadManagerImpl(List<DownloadManager> someDownloadManagers) {

        // The list is kept by reference, so later changes by the caller show here.
        this.downloadManagers = someDownloadManagers;

    }

    /**
     * @return the downloadManager
     */
    public List<DownloadManager> getDownloadManagers() {

        return downloadManagers;
    }

    /**
     * @param someDownloadManagers
     *            the downloadManager to set
     */
    public void setDownloadManagers(List<DownloadManager> someDownloadManagers) {

        this.downloadManagers = someDownloadManagers;
    }

    /**
     * Start the download for each DownloadThread.
     */
    public void startDownload() {

        // Starts each download in turn without waiting, since each runs on its own threads. A null
        // list throws NullPointerException.
        for (DownloadManager downloadManager : downloadManagers) {
            downloadManager.startDownload();
        }
    }
}
