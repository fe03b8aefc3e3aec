/*
 * Holds a settable list of DownloadManager instances, with a single startDownload call for the
 * group.
 */
package com.briviza.fts.client;

import java.util.List;

public interface MultiDownloadManager
{
	List<DownloadManager> getDownloadManagers();
	public void setDownloadManagers(List<DownloadManager> downloadManagers);
    void startDownload();
}
