/*
 * Implements the FTS client API by turning each operation into a named CommandQuery, posting it
 * through the shared FtsQueryManager and decoding the CommandResponse with CommandResponseManager.
 * Transfers begin with a preDownload or preUpload command. Its underscore-separated reply supplies
 * the retry count, interval, timeout and either the remote length or the upload method. These
 * values are used to build manager objects that share the query manager's HttpClient and a
 * reference back to this client. The multi-file variants list or scan files and then call the
 * single-file factories once per file. Buffer size and verbose mode are static, so they apply to
 * every instance. releaseRessources releases the HTTP client and interrupts the keep-alive threads
 * that transfers registered.
 */
package com.briviza.fts.http;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.client.DownloadManager;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.client.MultiDownloadManager;
import com.briviza.fts.client.UploadManager;
import com.briviza.fts.common.tool.FileUtil;
import com.briviza.fts.element.FtsDirElement;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.AuthorizationException;
import com.briviza.fts.exception.HttpException;
import com.briviza.fts.exception.NetworkException;
import com.briviza.fts.tool.CommandQueryFactory;
import com.briviza.fts.tool.CommandResponseManager;
import com.briviza.fts.tool.StringUtil;
import com.briviza.fts.transfer.DownloadManagerImpl;
import com.briviza.fts.transfer.KeepAliveThread;
import com.briviza.fts.transfer.MultiDownloadManagerImpl;
import com.briviza.fts.transfer.MultiUploadManagerImpl;
import com.briviza.fts.transfer.UploadManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;

/**
 * FTS Client implementation.
 *
 */
public final class FtsClientImpl implements FtsClient {

  /**
   * Performs every server command and supplies the HttpClient passed to transfer managers.
   */
  private FtsQueryManager queryManager;
  /**
   * Keep-alive threads registered through addKeepAliveThreads; they are only interrupted, never
   * removed, so a second release interrupts them again.
   */
  private Vector keepAliveThreads;
  /**
   * Buffer size
   */
  public static int BUFFER_SIZE_GLOBAL = BUFFER_SIZE_DEFAULT;

  /**
   * Verbose mode
   */
  public static boolean VERBOSE_MODE = false;

  /**
   * Set the verbose mode
   *
   * @param value
   */
  public static void setVerboseMode(final boolean value) {
    // The level is set on the root logger, so it changes java.util.logging output for every logger
    // that inherits the root level in the JVM, not just this client's.
    VERBOSE_MODE = value;
    if (value) {
      Logger.getLogger("").setLevel(Level.INFO);
    }
    else {
      Logger.getLogger("").setLevel(Level.OFF);
    }
  }

  /**
   * Register a keep-alive thread to interrupt when resources are released.
   *
   * @param keepAliveThreadToAdd
   */
  public void addKeepAliveThreads(final KeepAliveThread keepAliveThreadToAdd) {
    // Vector is synchronized, so transfer threads may register while other threads use the client.
    keepAliveThreads.add(keepAliveThreadToAdd);
  }


  /**
   * Constructor for the FtsClientImpl object.
   *
   * @param aQueryManager
   */
  public FtsClientImpl(final FtsQueryManager aQueryManager) {
    queryManager = aQueryManager;
    keepAliveThreads = new Vector();
  }

  /**
   * {@inheritDoc}
   *
   *
   * @param _remoteFile
   * @param _localPath
   * @exception ApplicationException
   * @throws ApplicationException
   * @throws AuthenticationException
   * @throws HttpException
   * @throws NetworkException
   */
  public DownloadManager getDownloadManager(final String _remoteFile,
      final String _localPath) throws AuthenticationException, NetworkException,
      HttpException, ApplicationException,AuthorizationException {

    // Both arguments are checked for null or empty before any other work.
    StringUtil.checkNullOrEmpty(_remoteFile, "remoteFile");
    StringUtil.checkNullOrEmpty(_localPath, "localPath");

    final Map resulMap = new HashMap();
    File localFolder = null;
    File localFile = null;
    int numberOfRetry = 0;
    long interval = 0L;
    long remoteFileLength = 0;


    final HttpClient httpClient = queryManager.getHttpClient();

    // The local path must contain the platform File.separator; for example, "a.bin" on its own is
    // rejected, while "/tmp/a.bin" splits into the folder "/tmp".
    if (_localPath.lastIndexOf(File.separator) == -1) {
      throw new ApplicationException(ApplicationErrorCode.INVALID_PATH_ERROR,
          _localPath);
    }

    localFolder = new File(_localPath.substring(0, _localPath.lastIndexOf(File.separator)));

    // The parent folder must already exist as a directory; it is not created here.
    if (!localFolder.isDirectory() || !localFolder.exists()) {
      throw new ApplicationException(ApplicationErrorCode.INVALID_PATH_ERROR,
          _localPath.substring(0, _localPath.lastIndexOf(File.separator)));
    }

    localFile = new File(_localPath);

    // An existing regular file at the target is accepted, but an existing directory with that name
    // is rejected.
    if (localFile.exists() && localFile.isDirectory()) {
      throw new ApplicationException(
          ApplicationErrorCode.DIRECTORY_ALREADY_EXISTS_ERROR, _localPath);
    }

    // The server request is sent only after all local path checks pass, so invalid local paths
    // fail without contacting the server for preDownload.
    resulMap.putAll(preDownload(_remoteFile));
    // Values arrive as strings and are parsed here, so a non-numeric field throws
    // NumberFormatException.
    numberOfRetry = Integer.parseInt((String) resulMap.get("numberOfRetrieves"));
    interval = Long.parseLong((String) resulMap.get("interval"));
    remoteFileLength = Long.parseLong((String) resulMap.get("remoteFileLength"));

    return new DownloadManagerImpl(_remoteFile, _localPath, httpClient,
        numberOfRetry, interval, remoteFileLength,Long.parseLong((String) resulMap.get("timeout")),this);
  }
  /**
   * {@inheritDoc}
   *
   *
   * @param _localPath
   * @param _remotePath
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws NetworkException
   * @throws AuthenticationException
   * @throws HttpException
   */
  public UploadManager getUploadManager(final String _localPath,
      final String _remotePath) throws ApplicationException,
      AuthenticationException, NetworkException, HttpException, AuthorizationException {

    // The remote path is checked first, then the local path.
    StringUtil.checkNullOrEmpty(_remotePath, "remotePath");
    StringUtil.checkNullOrEmpty(_localPath, "localPath");

    final HttpClient httpClient = queryManager.getHttpClient();
    Map resulMap = new HashMap();
    File localFile = null;
    int numberOfRetry = 0;
    long interval = 0L;
    String uploadMethod = "";

    localFile = new File(_localPath);

    // A missing path and a path that exists but is not a regular file are reported with different
    // error codes.
    if (!localFile.exists()) {
      throw new ApplicationException(ApplicationErrorCode.INVALID_PATH_ERROR,
          _localPath);
    }

    if (!localFile.isFile()) {
      throw new ApplicationException(ApplicationErrorCode.NOT_FILE_ERROR,
          _localPath);
    }

    // The local file length is sent with preUpload, which is why the preUpload reply carries no
    // length field.
    resulMap.putAll(preUpload(_remotePath, localFile.length()));

    // The upload method comes back as a raw token and is passed to UploadManagerImpl unchanged.
    uploadMethod = (String) resulMap.get("uploadMethod");
    numberOfRetry = Integer.parseInt((String) resulMap.get("numberOfRetrieves"));
    interval = Long.parseLong((String) resulMap.get("interval"));
    final long timeout = Long.parseLong((String) resulMap.get("timeout"));

    final UploadManager uploadManager = new UploadManagerImpl(_localPath, _remotePath,false, httpClient,
        uploadMethod, numberOfRetry, interval ,timeout , this);
    return uploadManager;
  }

  /**
   * {@inheritDoc}
   *
   *
   * @param localPath
   *  @param wildcards
   * @param remotePath
   * @exception ApplicationException
   * @throws ApplicationException
   * @throws AuthorizationException
   * @throws NetworkException
   * @throws AuthenticationException
   * @throws HttpException
   */
  public MultiUploadManagerImpl getMultiUploadManager(final String localPath, final String wildcards,
                                            final String remotePath) throws ApplicationException,
      AuthenticationException, NetworkException, HttpException, AuthorizationException {

    // A null result from the wildcard scan leaves the list empty, so an empty multi-upload manager
    // is returned.
    final File[] localFiles = FileUtil.getWildCardFiles(localPath,wildcards);
    final List<UploadManager> uploadManagers = new ArrayList();

    UploadManager manager = null;
    if(localFiles != null) {
      for (File file: localFiles) {
        // The remote name is plain concatenation, so remotePath must end with its separator; for
        // example, "/in/" + "a.txt" gives "/in/a.txt", while "/in" would give "/ina.txt".
        manager = getUploadManager(file.getPath(), remotePath+file.getName());
        // Each file triggers its own preUpload request; an exception on any file aborts the loop,
        // and no manager is returned for the files already prepared.
        uploadManagers.add(manager);
      }
    }

    return new MultiUploadManagerImpl(uploadManagers);
  }

  /**
   * {@inheritDoc}
   *
   *
   * @param localPath
   * @param wildcards
   * @param remotePath
   * @exception ApplicationException
   * @throws ApplicationException
   * @throws AuthorizationException
   * @throws NetworkException
   * @throws AuthenticationException
   * @throws HttpException
   */
  public MultiDownloadManager getMultiDownloadManager(final String localPath, final String wildcards,
                                               final String remotePath) throws ApplicationException,
      AuthenticationException, NetworkException, HttpException, AuthorizationException {

    // Remote matching is done by the server through the three-argument list, using FILTER_ALL.
    final List remoteFiles = list(remotePath,FILTER_ALL,wildcards);
    final List<DownloadManager> downloadManagers = new ArrayList();

    DownloadManager manager = null;

    for (final Iterator it = remoteFiles.iterator(); it.hasNext();) {
      final FtsDirElement element = (FtsDirElement) it.next();
      // The local target is localPath plus the remote name, including its leading "/"; for
      // example, "/home/dl" and "/out/a.txt" give "/home/dl/a.txt". Each target then goes through
      // getDownloadManager's local path checks.
      manager = getDownloadManager(element.getFullPath(),localPath+element.getFullPath().substring(element.getFullPath().lastIndexOf("/")));
      downloadManagers.add(manager);
    }

    return new MultiDownloadManagerImpl(downloadManagers);
  }


  /**
   * {@inheritDoc}
   *
   *
   * @param _filePath
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws AuthenticationException
   * @throws HttpException
   * @throws NetworkException
   */
  public String computeChecksum(final String _filePath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_filePath, "filePath");
    // The server's reply string is returned as the checksum without further parsing.
    final CommandQuery checksumQuery = CommandQueryFactory.makeCommandQueryWithOneParam("checksum", "filePath", _filePath);
    final CommandResponse response = queryManager.performPostQuery(checksumQuery);

    return CommandResponseManager.getString(response);
  }

  /**
   *{@inheritDoc}
   *
   *
   * @param _path
   * @param _directoryName
   * @exception ApplicationException
   * @throws ApplicationException
   * @throws AuthorizationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public void createDirectory(final String _path, final String _directoryName)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {

    StringUtil.checkNullOrEmpty(_path, "path");
    // Both values are sent as separate parameters, and the server composes the directory location.
    StringUtil.checkNullOrEmpty(_directoryName, "_directoryName");

    final CommandQuery createDirectory = CommandQueryFactory.makeCommandQueryWithTwoParams("createDirectory", "path", _path, "directoryName", _directoryName);
    queryManager.performPostQuery(createDirectory);
  }

  /**
   * Create a symbolic link.
   *
   *
   * @param _fileFullPath
   *            Full path of the file pointed by the symbolic link
   * @param _linkFullPath
   *            Full path of the symbolic link
   * @exception ApplicationException
   * @throws ApplicationException
   * @throws AuthorizationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public void createSymLink(final String _fileFullPath,
      final String _linkFullPath) throws AuthenticationException,
      NetworkException, HttpException, ApplicationException, AuthorizationException {

    StringUtil.checkNullOrEmpty(_fileFullPath, "fileFullPath");
    StringUtil.checkNullOrEmpty(_linkFullPath, "linkFullPath");
    // The query lists the link path before the target path, the reverse of this method's parameter
    // order.
    final CommandQuery createSymLink = CommandQueryFactory.makeCommandQueryWithTwoParams(
        "createSymLink", "linkFullPath",
        _linkFullPath, "fileFullPath", _fileFullPath);
    queryManager.performPostQuery(createSymLink);
  }

  /**
   * {@inheritDoc}
   * @param _fromFullPath
   * @param _toFullPath
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   * @throws ApplicationException
   * @throws AuthorizationException
   */
  public void moveFile(final String _fromFullPath, final String _toFullPath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {

    StringUtil.checkNullOrEmpty(_fromFullPath, "fromFullPath");
    StringUtil.checkNullOrEmpty(_toFullPath, "toFullPath");
    // Both full paths are sent in a single moveFile command.
    final CommandQuery moveFile = CommandQueryFactory.makeCommandQueryWithTwoParams(
        "moveFile", "fromFullPath",
        _fromFullPath, "toFullPath", _toFullPath);
    queryManager.performPostQuery(moveFile);
  }

  /**
   * {@inheritDoc}
   *
   *
   * @param _filePath
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws ApplicationException
   * @throws NetworkException
   * @throws AuthenticationException
   * @throws HttpException
   */
  public void deleteFile(final String _filePath) throws AuthenticationException,
      NetworkException, HttpException, ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_filePath, "filePath");
    // One deleteFile command is sent per call with the given path.
    final CommandQuery deleteFile = CommandQueryFactory.makeCommandQueryWithOneParam("deleteFile", "filePath", _filePath);
    queryManager.performPostQuery(deleteFile);
  }

  public void deleteFile(final String _remotePath, final String _wildcard) throws AuthenticationException,
      NetworkException, HttpException, ApplicationException, AuthorizationException {


    // Neither argument is checked for null or empty before the list request.
    final List remoteFiles = list(_remotePath,FILTER_ALL,_wildcard);

       for (final Iterator it = remoteFiles.iterator(); it.hasNext();) {
      final FtsDirElement element = (FtsDirElement) it.next();
      // Each match costs one request; if a deletion throws, the remaining files stay undeleted.
      deleteFile(element.getFullPath());
    }
  }

  public void deleteFiles(final String _path, String _wildCards) throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException {
    // Unlike the per-file variant, this sends a single deleteFiles command and leaves wildcard
    // matching to the server, without local argument checks.
    final CommandQuery deleteFiles = CommandQueryFactory.makeCommandQueryWithTwoParams(
            "deleteFiles", "dirPath", _path,
            "wildcards", _wildCards);
    queryManager.performPostQuery(deleteFiles);
  }

  /**
   * Delete a symbolic link
   *
   *
   * @param _linkFullPath full path of the symbolic link to delete
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws ApplicationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public void deleteSymLink(final String _linkFullPath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_linkFullPath, "linkFullPath");
    // One deleteSymLink command is sent with the link path.
    final CommandQuery deleteSymLink = CommandQueryFactory.makeCommandQueryWithOneParam(
        "deleteSymLink", "linkFullPath",
        _linkFullPath);
    queryManager.performPostQuery(deleteSymLink);
  }

  /**
   * Check if the given directory path exists and points to a directory
   *
   *
   * @param _directoryPath
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws AuthenticationException
   * @throws ApplicationException
   * @throws NetworkException
   * @throws HttpException
   */
  public boolean directoryExists(final String _directoryPath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_directoryPath, "directoryPath");
    final CommandQuery directoryExistsQuery = CommandQueryFactory.makeCommandQueryWithOneParam(
        "directoryExists", "directoryPath",
        _directoryPath);
    // The existence answer is decoded from the response as a boolean.
    final CommandResponse response = queryManager.performPostQuery(directoryExistsQuery);
    return CommandResponseManager.getBoolean(response);
  }

  /**
   * {@inheritDoc}
   *
   *
   * @param _filePath
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws ApplicationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public boolean fileExists(final String _filePath) throws AuthenticationException,
      NetworkException, HttpException, ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_filePath, "filePath");
    final CommandQuery fileExistsQuery = CommandQueryFactory.makeCommandQueryWithOneParam("fileExists", "filePath", _filePath);
    // Same exchange as directoryExists, but using the fileExists command.
    final CommandResponse response = queryManager.performPostQuery(fileExistsQuery);
    return CommandResponseManager.getBoolean(response);
  }

  /**
   * Get an FtsDirElement object related to given path
   *
   *
   * @param _filePath
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws ApplicationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public FtsDirElement getElement(final String _filePath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_filePath, "filePath");
    final CommandQuery getElementCommand = CommandQueryFactory.makeCommandQueryWithOneParam("getElement", "filePath", _filePath);
    final CommandResponse response = queryManager.performPostQuery(getElementCommand);
    // Only the first element of the returned list is used; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    return (FtsDirElement) CommandResponseManager.getList(response).get(0);
  }

  /**
   * Get a symbolic link destination
   *
   *
   * @param _linkFullPath
   *            Full path of the symbolic link
   * @return Path to symbolic link's destination
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws ApplicationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public String getSymLinkDestination(final String _linkFullPath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_linkFullPath, "linkFullPath");
    final CommandQuery symLinkDestinationQuery = CommandQueryFactory.makeCommandQueryWithOneParam("getSymLinkDestination", "linkFullPath", _linkFullPath);
    // The destination string is returned as the server sent it.
    final CommandResponse response = queryManager.performPostQuery(symLinkDestinationQuery);
    return CommandResponseManager.getString(response);
  }

  /**
   * Get a list of the files/directories from the given directory's path
   *
   *
   * @param _directoryPath
   * @param _filter
   * @throws ApplicationException
   * @throws AuthorizationException
   * @throws ApplicationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public List list(final String _directoryPath, final int _filter)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_directoryPath, "directoryPath");
    // The filter is sent as its decimal string, and the server applies it.
    final CommandQuery listCommand = CommandQueryFactory.makeCommandQueryWithTwoParams("list", "directoryPath", _directoryPath, "filter", String.valueOf(_filter));
    final CommandResponse response = queryManager.performPostQuery(listCommand);
    return CommandResponseManager.getList(response);
  }

  public List list(final String _directoryPath, final int _filter, final String _wildcard) throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException {
    // Only the directory path is checked; the wildcard is passed to the query as given.
    StringUtil.checkNullOrEmpty(_directoryPath, "directoryPath");
    final CommandQuery listCommand = CommandQueryFactory.makeCommandQueryWithThreeParams(
            "list", "directoryPath",
            _directoryPath, "filter", String.valueOf(_filter), "wildcard", _wildcard);
    final CommandResponse response = queryManager.performPostQuery(listCommand);
    return CommandResponseManager.getList(response);
  }

  /**
   * {@inheritDoc}
   *
   *
   * @exception NetworkException
   * @exception AuthenticationException
   * @throws HttpException
   */
  public void releaseRessources() throws AuthenticationException, NetworkException, HttpException {
    try {
      // The finally block makes sure keep-alive threads are interrupted even when releasing the
      // client throws.
      queryManager.releaseClient();
    } finally {
      KeepAliveThread ka;
      for (int i = 0; i < keepAliveThreads.size(); i++) {
        // Each interrupt is in its own try block, so one failing thread does not stop the others
        // from being interrupted.
        try {
          ka = (KeepAliveThread)keepAliveThreads.get(i);
          ka.interrupt();
        } catch(Exception e) {

        }
      }
    }

  }

  /**
   * Remove a directory
   *
   *
   * @param _directoryPath
   * @exception ApplicationException
   * @throws AuthorizationException
   * @throws ApplicationException
   * @throws NetworkException
   * @throws HttpException
   * @throws AuthenticationException
   */
  public void removeDirectory(final String _directoryPath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_directoryPath, "directoryPath");
    final CommandQuery removeDirectoryQuery = CommandQueryFactory.makeCommandQueryWithOneParam("removeDirectory", "directoryPath", _directoryPath);
    queryManager.performPostQuery(removeDirectoryQuery);
  }

  /**
   * Check if symbolic link exists and is a symbolic link
   *
   *
   * @param _linkFullPath
   *            Full path of the symbolic link
   * @return True if symbolic link exists, else it returns false
   * @exception ApplicationException
   * @throws ApplicationException
   * @throws AuthorizationException
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   */
  public boolean symLinkExists(final String _linkFullPath)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {
    StringUtil.checkNullOrEmpty(_linkFullPath, "linkFullPath");
    final CommandQuery symLinkExistsQuery = CommandQueryFactory.makeCommandQueryWithOneParam("symLinkExists", "linkFullPath", _linkFullPath);
    final CommandResponse response = queryManager.performPostQuery(symLinkExistsQuery);
    return CommandResponseManager.getBoolean(response);
  }

  private Map preDownload(final String _filePath) throws NetworkException,
      HttpException, ApplicationException, AuthorizationException, AuthenticationException {

    final Map results = new HashMap();
    String chaineResultat = null;
    StringTokenizer tokenizer = null;
    final CommandQuery preDownloadQuery = CommandQueryFactory.makeCommandQueryWithOneParam(
        "preDownload", "filePath", _filePath);
    // The command carries only the remote path.
    final CommandResponse response = queryManager.performPostQuery(preDownloadQuery);
    chaineResultat = CommandResponseManager.getString(response);
    // StringTokenizer merges adjacent "_" characters and skips empty fields; for example,
    // "3_1000_2048_60000" yields retries 3, interval 1000, length 2048 and timeout 60000.
    tokenizer = new StringTokenizer(chaineResultat, "_");
    // The tokenizer is built before this null check, which only decides whether the map is filled.
    if (response != null) {
      // Tokens are read strictly in the order retries, interval, length, timeout; fewer than four
      // throws NoSuchElementException, and extra tokens are ignored.
      results.put("numberOfRetrieves", tokenizer.nextToken());
      results.put("interval", tokenizer.nextToken());
      results.put("remoteFileLength", tokenizer.nextToken());
      results.put("timeout", tokenizer.nextToken());
    }

    return results;
  }

  private Map preUpload(final String _filePath, final long fileLength)
      throws NetworkException, HttpException, ApplicationException, AuthorizationException, AuthenticationException {

    StringTokenizer tokenizer = null;
    String chaineResultat = null;
    final Map results = new HashMap();

    final CommandQuery preUploadQuery = CommandQueryFactory.makeCommandQueryWithTwoParams(
        "preUpload", "filePath", _filePath,
        "fileLength", String.valueOf(fileLength));
    final CommandResponse response = queryManager.performPostQuery(preUploadQuery);
    chaineResultat = CommandResponseManager.getString(response);
    // Uses the same splitting rules as preDownload.
    tokenizer = new StringTokenizer(chaineResultat, "_");
    if (response != null) {

      // The reply order here is upload method, retries, interval, timeout; there is no length
      // token.
      results.put("uploadMethod", tokenizer.nextToken());
      results.put("numberOfRetrieves", tokenizer.nextToken());
      results.put("interval", tokenizer.nextToken());

      results.put("timeout", tokenizer.nextToken());
    }
    return results;
  }

  /**
   * {@inheritDoc}
   *
   * @param _path
   * @param _fileName
   * @param _override
   * @throws AuthenticationException
   * @throws NetworkException
   * @throws HttpException
   * @throws ApplicationException
   * @throws AuthorizationException
   */
  public void createEmptyFile(final String _path, final String _fileName, final boolean _override)
      throws AuthenticationException, NetworkException, HttpException,
      ApplicationException, AuthorizationException {

    StringUtil.checkNullOrEmpty(_path, "path");
    StringUtil.checkNullOrEmpty(_fileName, "_fileName");

    // The override flag is sent as the string "true" or "false".
    final CommandQuery createFile = CommandQueryFactory.makeCommandQueryWithThreeParams("createFile", "path", _path, "fileName", _fileName,"override", String.valueOf(_override));
    queryManager.performPostQuery(createFile);
  }

  /**
   * {@inheritDoc}
   *
   * Define the buffer size to user
   *
   * @param size
   */
  public boolean setBufferSize(int size){
    // Only the four BUFFER_SIZE_* constants are accepted; any other value returns false and leaves
    // the current size unchanged.
    switch(size){
      case BUFFER_SIZE_LOW:
        // The size is written to a static field, so the change applies to every client instance at
        // once.
        BUFFER_SIZE_GLOBAL = size;
        return true;
      case BUFFER_SIZE_NORMAL:
        BUFFER_SIZE_GLOBAL = size;
        return true;
      case BUFFER_SIZE_MEDIUM:
        BUFFER_SIZE_GLOBAL = size;
        return true;
      case BUFFER_SIZE_HIGH:
        BUFFER_SIZE_GLOBAL = size;
        return true;
      default:
        return false;
    }
  }

  /**
   * {@inheritDoc}
   *
   * Get the buffer size set by user
   */
  public int getBufferSize(){
    // Returns the shared static value, which holds BUFFER_SIZE_DEFAULT until any instance changes
    // it.
    return BUFFER_SIZE_GLOBAL;
  }
}
