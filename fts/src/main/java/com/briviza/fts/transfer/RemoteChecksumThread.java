package com.briviza.fts.transfer;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.thread.FtsThread;
import com.briviza.fts.tool.CommandQueryFactory;
import com.briviza.fts.tool.CommandResponseManager;

import org.apache.commons.httpclient.HttpClient;

/**
 * This class retrieves the remote md5 checksum of the provided file.
 * 
 */

public class RemoteChecksumThread extends FtsThread {

    private String remoteFilePath;

    private FtsQueryManager queryManager;

    private String checksum;

    /**
     * Constructor of RemoteChecksumThread.
     * 
     * @param httpClient
     *            http client
     * @param remoteFilePath
     *            file path of the remote file
     */
    public RemoteChecksumThread(HttpClient httpClient, String remoteFilePath) {

        this.remoteFilePath = remoteFilePath;
        // Each instance builds its own query manager around the supplied HTTP client.
        queryManager = new FtsQueryManager(httpClient);
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {

        // Stays null until secureRun has stored the server's answer, so callers should read it
        // only after the run has finished.
        return checksum;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briviza.fts.thread.FtsThread#secureRun()
     */
    @Override
    public void secureRun() throws FtsException {

        CommandResponse response = null;

        // Sends a "checksum" command whose single "filePath" parameter carries the remote path
        // exactly as given to the constructor.
        CommandQuery checksumQuery = CommandQueryFactory.makeCommandQueryWithOneParam("checksum",
            "filePath", this.remoteFilePath);

        response = queryManager.performPostQuery(checksumQuery);
        checksum = CommandResponseManager.getString(response);

    }

}
