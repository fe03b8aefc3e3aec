package com.briviza.fts.transfer;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.http.FtsQueryManager;
import com.briviza.fts.thread.FtsThread;
import com.briviza.fts.tool.CommandQueryFactory;

import java.io.File;

import org.apache.commons.httpclient.HttpClient;

/**
 * Thread dealing with file upload over HTTP; this thread itself deals with resume functionality and calls internally a
 * {@link UploadAgentThread} to do the effective upload over HTTP
 */
public class UploadThread extends FtsThread {

    /**
     * Transfer code for failed transfer
     */
    private static final int UPLOAD_FAILURE = 6;

    /**
     * Transfer code for successful transfer
     */
    private static final int UPLOAD_SUCCEED = 5;

    /**
     * Thread checking the resume status of the upload
     */
    private PreUploadResumeThread preUploadResumeThread;

    /**
     * Thread effectively doing the upload
     */
    private UploadAgentThread uploadAgentThread;

    /**
     * Thread computing the checksum of the source file
     */
    private LocalChecksumThread localChecksumThread;

    /**
     * Local path of the source file
     */
    private String localFilePath;

    /**
     * Remote path of the target file
     */
    private String remoteFilePath;

    /**
     * (HTTPClient) used to communicate with FTService
     */
    private HttpClient client;

    /**
     * Method used for upload
     */
    private String uploadMethod;
    
    /**
     * Number of bytes already exisiting on the remote file system
     */
    private long startIndexByte;
    
    /**
     * Partial remote checksum (if any)
     */
    private String remotePartialChecksum;
    
    /**
     * Retrieves local checksum (if any) from the {@link LocalChecksumThread}
     */
    private String localChecksum;
    
    /**
     * Retrieves the overall remote checksum (if any) at the end of transfer
     */
    private String remoteChecksum;
    
    /**
     * Timeout configured for the client
     */    
    private long timeout;
    
    /**
     * Performs the management of user queries
     */
    private FtsQueryManager queryManager;

    /**
     * Upload constructor
     * @param localFilePath file path of the source file
     * @param remoteFilePath file path of the target file
     * @param numberOfRetries number of retries 
     * @param intervalBetweenRetries interval between two retries
     * @param uploadMethod upload method
     * @param resumedUpload tries to resume the upload
     * @param client already configured FTS client
     * @param timeout HTTPClient timeout
     */
    public UploadThread(String localFilePath, String remoteFilePath, int numberOfRetries, long intervalBetweenRetries,
            String uploadMethod, boolean resumedUpload, HttpClient client, long timeout) {
        // The progress is built before setup, because setup hands it to the agent thread.
        uploadProgress = new UploadProgressImpl(localFilePath, remoteFilePath, numberOfRetries, intervalBetweenRetries, uploadMethod,
                resumedUpload);
        
        setup(localFilePath, remoteFilePath, client, uploadProgress, uploadMethod, timeout);
    }
    
    /**
     * Constructor reusing an existing upload progress monitor
     * @param localFilePath file path of the source file
     * @param remoteFilePath file path of the target file
     * @param client already configured FTS client
     * @param uploadProgress upload progress monitor
     * @param uploadMethod upload method
     * @param timeout HTTPClient timeout
     */
    public UploadThread(String localFilePath, String remoteFilePath, HttpClient client, UploadProgressImpl uploadProgress, 
            String uploadMethod, long timeout) {
        setup(localFilePath, remoteFilePath, client, uploadProgress, uploadMethod, timeout);        
    }
    
    /**
     * Setup all attributes of the upload
     * @param localFilePath file path of the source file
     * @param remoteFilePath file path of the target file
     * @param client already configured FTS client
     * @param uploadProgress upload progress monitor
     * @param uploadMethod upload method
     * @param timeout HTTPClient timeout
     */    
    private void setup(String localFilePath, String remoteFilePath, HttpClient client, UploadProgressImpl uploadProgress,
            String uploadMethod, long timeout) {
        // The agent shares this progress object, so its byte counts and status changes are seen
        // here and by stopUpload.
        this.uploadAgentThread = new UploadAgentThread(localFilePath, remoteFilePath, client, uploadMethod, uploadProgress, timeout);
        this.uploadProgress = uploadProgress;
        this.remoteFilePath = remoteFilePath;
        this.localFilePath = localFilePath;
        this.client = client;
        this.uploadMethod = uploadMethod;
        this.queryManager = new FtsQueryManager(client);
        this.timeout = timeout;        
    }

    /**
     * Asks to stop the upload
     */
    public void stopUpload() {
        // The status is set before the agent is stopped, so the STATUS_STOPPED checks in the agent
        // and in runWithoutRecover already see the stop.
        uploadProgress.setStatus(UploadProgress.STATUS_STOPPED);
        uploadAgentThread.stopUpload();
    }    
    
    /**
     * Creates the file when it has size 0
     * @throws FtsException if an error occurs during the upload
     */
    private void createFile() throws FtsException {                
        // A fresh upload overrides an existing remote file, while a resumed one asks the server to
        // keep it.
        boolean bOverride = !uploadProgress.isResumedUpload();
        String stOverride = "false";        
        if (bOverride)
        {
            stOverride = "true";
        }
        
        // "/docs/a.txt" gives path "/docs" and name "a.txt", while "/a.txt" gives an empty path.
        String path = remoteFilePath.substring(0, remoteFilePath.lastIndexOf("/"));
        String fileName = remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);            
        CommandQuery createFile = CommandQueryFactory.makeCommandQueryWithThreeParams("createFile", "path", path,
                "fileName", fileName, "override", stOverride);
    
        queryManager.performPostQuery(createFile);
        
        // An empty file has no checksum check: success is set and logged as soon as the file is
        // created.
        uploadProgress.setStatus(UploadProgress.STATUS_SUCCESSFULLY_FINISHED);
        logSuccessfullCompletion();        
    }
    
    /**
     * Beginning of the effective upload
     * @throws FtsException if an error occurs during the upload
     */
    private void effectiveUpload() throws FtsException {        
        // The checksum of the whole local file is computed while the upload runs.
        localChecksumThread = new LocalChecksumThread(localFilePath);
        localChecksumThread.start();
                   
        // Must be set before start, since the agent reads the start index when it runs.
        uploadAgentThread.setStartIndex(startIndexByte);
        uploadAgentThread.start();
        
        try {
            FtsThread.waitForThreadCompletion(localChecksumThread, timeout);
        }
        catch (FtsException e) {
            // the upload already started must not go on beside the one of the retry
            uploadAgentThread.stopUpload();
            throw e;
        }
        
        // If no local checksum is known yet, we get the one from the LocalChecksumThread
        if (localChecksum == null) {  
            // This instance is reused across retries, so the full local checksum is computed on
            // the first attempt and kept afterwards.
            localChecksum = localChecksumThread.getChecksum();
        }
        
        try {
            FtsThread.waitForThreadCompletion(uploadAgentThread, timeout);
        }
        catch(ApplicationException e) {
            // If timeout, we stop the upload and switch the status
            if (e.getCode() == ApplicationErrorCode.TIMEOUT.getCode()) {                
                uploadAgentThread.stopUpload();
                // The status becomes FAILED, not STOPPED, so manageAfterUpload still compares
                // checksums.
                uploadProgress.setStatus(UploadProgress.STATUS_FAILED);
            }            
        }
    }

    /**
     * End of the transfer
     * @throws ApplicationException if an error occurs during the comparison of checksums 
     */
    private void manageAfterUpload() throws ApplicationException {
        // in case of a stopped upload, we do not do any comparison of checksum
        if (uploadProgress.getStatus() != UploadProgress.STATUS_STOPPED) {
            remoteChecksum = uploadAgentThread.getRemoteChecksum();
            // A null remote checksum, for example after a timeout, fails this comparison and sends
            // secureRun into a retry.
            if (! localChecksum.equals(remoteChecksum)) {
                throw new ApplicationException(ApplicationErrorCode.INCONSISTENT_COMPLETE_MD5);
            }
            // Recorded only after the local and remote checksums match.
            uploadProgress.setChecksumMD5(localChecksum);            
        }
    }
    
    /**
     * Manages resume upload
     */
    private void manageResumeUpload() throws FtsException {                 
        preUploadResumeThread = new PreUploadResumeThread(remoteFilePath, client);
        preUploadResumeThread.start();
        uploadProgress.setStatus(UploadProgress.STATUS_CHECKING_PARTIAL_MD5);
        FtsThread.waitForThreadCompletion(preUploadResumeThread, timeout);
        
        // The remote size becomes both the offset to send from and the starting byte count. It is
        // 0 when no remote file exists.
        startIndexByte = preUploadResumeThread.getRemotePartialSize();
        uploadProgress.setBytesTransferred(startIndexByte);        
        remotePartialChecksum = preUploadResumeThread.getRemotePartialChecksum();        
        // Computed with startIndexByte so that it can be compared with the remote partial
        // checksum.
        localChecksumThread = new LocalChecksumThread(localFilePath, startIndexByte);
        localChecksumThread.start();
        FtsThread.waitForThreadCompletion(localChecksumThread, timeout);    
        
        // Comparison succeeds if there is no partial checksum already on the remote side, or
        // if the partial remote checksum on the remote side is identical to the one from the LocalChecksumThread
        if (remotePartialChecksum != null && ! localChecksumThread.getChecksum().equals(remotePartialChecksum))  {
            // A retry resumes again and repeats this same check.
            throw new ApplicationException(ApplicationErrorCode.INCONSISTENT_PARTIAL_MD5);
        }
         
        // Returns to IN_PROGRESS once the partial check passes.
        uploadProgress.setStatus(UploadProgress.STATUS_IN_PROGRESS);
    }
    
    /**
     * Calls the FTS protocol command that logs upload completion both successful or with failure
     * @param content either success or error message 
     * @param headerCode either success or failure code
     * @throws FtsException if an error occurs during the upload
     */
    private void logUploadCompletion(String content, int headerCode) throws FtsException {
        CommandQuery query = CommandQueryFactory.makeCommandQueryWithOneParam("logPost", "value", content);
        // The header carries UPLOAD_SUCCEED (5) or UPLOAD_FAILURE (6).
        query.addCustomHeader(FtsQueryManager.TRANSFER_HEADER, String.valueOf(headerCode));
        queryManager.performPostQuery(query);                
    }

    @Override
    public void logFailureCompletion() throws FtsException {  
        StringBuffer sb = new StringBuffer("UPLOAD FAILED|");
        sb.append("file [").append(localFilePath).append("] uploaded in [").append(remoteFilePath).append("]|");
        sb.append("transfer size = ").append(uploadProgress.getBytesTransferred()).append(" bytes|");
        // getUploadException must be non-null when this is called.
        sb.append("Error cause : ").append(uploadProgress.getUploadException().getMessage());
        
        logUploadCompletion(sb.toString(), UPLOAD_FAILURE);
    }

    /**
     * Writes into the dynamic log on the FTS successful completion for this file upload
     * @throws FtsException if an error occurs during the upload
     */
    private void logSuccessfullCompletion() throws FtsException {
        StringBuffer sb = new StringBuffer("UPLOAD SUCCESSFULLY COMPLETES|");
        sb.append("file [").append(this.localFilePath).append("] uploaded in [").append(this.remoteFilePath).append("]|");
        sb.append("file size = ").append(new File(localFilePath).length()).append(" bytes|");
        sb.append("transfer size = ").append(uploadProgress.getBytesTransferred()).append(" bytes");
        logUploadCompletion(sb.toString(), UPLOAD_SUCCEED);
    }

    /**
     * Getter for the upload progress monitor
     * @return upload progress monitor
     */
    public UploadProgress getUploadProgress() {
        return this.uploadProgress;
    }

    /**
     * If the source file is empty, creates it; otherwise, executes upload (with resume if resume mode has been asked) 
     */
    public void runWithoutRecover() throws FtsException {
        // A missing local file also has length 0, so it is created empty on the remote side.
        if (new File(localFilePath).length() == 0) {
            createFile();
        }
        else {
            uploadProgress.setStatus(UploadProgress.STATUS_IN_PROGRESS);
            if (uploadProgress.isResumedUpload()) {
                manageResumeUpload();
            }
            effectiveUpload();
            manageAfterUpload();
            // a stopped upload is not complete: no success is logged
            if (uploadProgress.getStatus() != UploadProgress.STATUS_STOPPED) {
                // Logged before the status becomes FINISHED, so a logging failure enters the retry
                // path without marking the upload as successful.
                logSuccessfullCompletion();
                uploadProgress.setStatus(UploadProgress.STATUS_SUCCESSFULLY_FINISHED);
            }
        }
    }    
    
    /**
     * Runs the upload, retrying with resume in case of error
     */
    @Override
    public void secureRun() throws FtsException {
        try {
            runWithoutRecover();
        }
        catch (FtsException e){
            // Every failure counts as a retry and switches to resume mode, so the next attempt
            // continues from the remote size. With numberOfRetries 2 there are at most 3 attempts,
            // and the third failure is rethrown.
            uploadProgress.incrementCurrentRetries();
            uploadProgress.setResumeUpload(true);            
            if (uploadProgress.getCurrentRetries() > uploadProgress.getNumberOfRetries()) {
                throw e;
            }
            else {
                try {
                    // Waits the configured interval, in milliseconds, before the next attempt.
                    Thread.sleep(uploadProgress.getIntervalBetweenRetries());
                }
                catch (InterruptedException interruptedException) {
                    throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, interruptedException);
                }
                
                // A Java thread can only be started once, so each attempt needs a new agent.
                uploadAgentThread = new UploadAgentThread(localFilePath, remoteFilePath, client, uploadMethod, uploadProgress, timeout);                
                // The recursion depth is bounded by numberOfRetries. Fields such as localChecksum
                // carry over to the next attempt.
                secureRun();
            }
        }
    }
    

}
