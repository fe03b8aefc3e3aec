/*
 * Upload counterpart: a settable list of UploadManager instances and a single startUpload call.
 */
package com.briviza.fts.client;

import java.util.List;

public interface MultiUploadManager
{
	List<UploadManager> getUploadManagers();
	public void setUploadManagers(List<UploadManager> uploadManagers);
    void startUpload();
}
