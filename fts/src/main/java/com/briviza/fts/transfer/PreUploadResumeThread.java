/*
 * Sends one "preUploadResume" POST carrying the remote path and reads back the size and checksum
 * of whatever part of that remote file already exists. secureRun parses the reply into two fields,
 * and the getters return meaningful values only after it has finished. An invalid-path error is
 * taken to mean no partial file, so the size becomes 0 and the checksum null; any other
 * application error is rethrown.
 */
package com.briviza.fts.transfer;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.thread.FtsThread;
import com.briviza.fts.tool.CommandQueryFactory;
import com.briviza.fts.tool.CommandResponseManager;

import org.apache.commons.httpclient.HttpClient;

/**
 * This class retrieves the size and checksum of the partially uploaded remote file.
 * 
 */
public class PreUploadResumeThread extends FtsThread {

    private String remoteFilePath;

    /**
     * Holds 0 until secureRun stores the parsed value.
     */
    private long remotePartialFileSize;

    private String remotePartialChecksum;

    private FtsQueryManager queryManager;

    /**
     * Constructor of PreUploadResumeThread.
     * 
     * @param remoteFilePath
     *            file path of the remote file
     * @param httpClient
     *            http client
     */
    public PreUploadResumeThread(String remoteFilePath, HttpClient httpClient) {

        this.remoteFilePath = remoteFilePath;
        // Each thread builds its own query manager over the shared HTTP client.
        queryManager = new FtsQueryManager(httpClient);
    }

    public long getRemotePartialSize() {

        return remotePartialFileSize;
    }

    public String getRemotePartialChecksum() {

        return remotePartialChecksum;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briviza.fts.thread.FtsThread#secureRun()
     */
    @Override
    public void secureRun() throws FtsException {

        CommandQuery preUploadResumeQuery = CommandQueryFactory.makeCommandQueryWithOneParam("preUploadResume",
            "filePath", this.remoteFilePath);
        CommandResponse response = null;
        String serverResponse = null;

        try {
            response = queryManager.performPostQuery(preUploadResumeQuery);
            serverResponse = CommandResponseManager.getString(response);

            // the server answers "<size>_<checksum>"
            this.remotePartialFileSize = Long.parseLong(serverResponse.substring(0, serverResponse.indexOf("_")));

            // Splits at the first underscore, so a reply of "1024_ab_c" yields size 1024 and
            // checksum "ab_c".
            this.remotePartialChecksum = serverResponse.substring(serverResponse.indexOf("_") + 1, serverResponse.length());

        } catch (ApplicationException e) {
            // Error codes are compared as numbers, not as enum instances.
            if (e.getCode() == ApplicationErrorCode.INVALID_PATH_ERROR.getCode()) {

                this.remotePartialFileSize = 0;
                this.remotePartialChecksum = null;
            } else {
                throw e;
            }
        }

    }

}
