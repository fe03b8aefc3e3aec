package bxl.lta.utils;

import com.briviza.fts.client.DownloadManager;
import com.briviza.fts.client.DownloadProgress;
import com.briviza.fts.client.FtsAuthentication;
import com.briviza.fts.client.FtsClient;
import com.briviza.fts.client.ProxyConfiguration;
import com.briviza.fts.client.UploadManager;
import com.briviza.fts.client.UploadProgress;
import com.briviza.fts.element.FtsDirElement;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.profile.FtsProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

/**
 * One instance holds one FTS session: the constructor logs in and uploads a file, and the session
 * stays open until logoutFts is called.
 */
public class FtsManager {
	
	
	protected static LoggerFunctions log = LoggerFunctions.getSingleton();

	
	private boolean _useProxy = true;
	private String _proxyHost;
	private int _proxyPort;
	
	private String _host;               // Host address of the server
	private int _port = 80;            // Port of the server
	private String _login;          // User name to connect to the server
	private String _passwd;     // Password of the user
	private String _protocol = "https";          // Communication protocol



	private FtsClient _client = null;
	private String sourceFileName;
	private String targetdir;
	private String targetfileName;
	
	/**
	 * Settings come from BelugaXLLta.properties in the process working folder, not from the
	 * classpath. proxy_port and fts_port must hold integers even when use_proxy is false, or
	 * Integer.parseInt throws before any login.
	 */
	public FtsManager(String source,String targetFileName,String targetdirstr)throws Exception{
		sourceFileName = source;
		targetfileName = targetFileName;
		targetdir = targetdirstr;		
		File f = new File("BelugaXLLta.properties");
		Properties prop = new Properties();
		try (FileInputStream fis = new FileInputStream(f)) {
			prop.load(fis);
		}
		// Every field default above is overwritten here: a missing or non-"true" use_proxy means
		// no proxy, and a missing fts_protocol leaves null.
		_useProxy        = Boolean.parseBoolean(prop.getProperty("use_proxy"));
		_proxyHost      =	      prop.getProperty("proxy_host");
		_proxyPort      =     	Integer.parseInt(prop.getProperty("proxy_port"));
		_host   	   	=         prop.getProperty("fts_host");
		_port   		=	Integer.parseInt(prop.getProperty("fts_port"));
		_login   	    =         prop.getProperty("fts_login");
	    _passwd        	=         prop.getProperty("fts_password");
		_protocol       =         prop.getProperty("fts_protocol");
		// Login must come first, as uploadFile works through _client. A failed login throws here,
		// before any upload.
		loginFts(); 
		try {
			uploadFile(sourceFileName,targetfileName,targetdir);
		} catch (Exception e) {
			// nobody gets this object: its session is released here
			logoutFts();
			throw e;
		}
	}
	
	/**
	 * Expects exactly three arguments: local file, full remote file path and remote directory. Any
	 * other count does nothing. Errors are only printed as stack traces, never rethrown.
	 */
	public static void main(String[] args) {
		try{
			if(args.length == 3){
				// logoutFts is reached only after a successful upload; on a failed upload the
				// constructor has already released the session.
				new FtsManager(args[0].toString(),args[1].toString(),args[2].toString()).logoutFts();				
			}			
		}catch(Exception e){
			e.printStackTrace();
		}


	}

	/** 
	  * This function is used to log in the FTS server
	  * 
	  * @throws Exception execption if the login has failed
	  * 
	  */
	private void loginFts() throws Exception {
		// Releases any earlier session before a new one replaces _client. On the first call
		// _client is null, and only the logout message is written.
		this.logoutFts();
		 FtsAuthentication auth = null;

		try {			
			if(_useProxy)
			{
		        ProxyConfiguration proxyConfiguration=new ProxyConfiguration(_proxyHost, _proxyPort, _protocol, null, null, null, false, true);
		        auth=new FtsAuthentication(_host, _port, _protocol, proxyConfiguration);
		    }
			else
			{
		         auth=new FtsAuthentication(_host, _port, _protocol);
			}
	        
	        auth.trustServerCert(false);
			_client = auth.stBasicLogin(_login, _passwd, FtsProfile.PROFILE_APPLICATION);

			log.AddSimpleMessage("FTS Login Successfully.....");
		} catch (FtsException ex) {
			
			// Only FtsException is wrapped, and "Login failed !!!" is the message that callers and
			// the printed trace show.
			log.AddError("FTS Login failed....."+ex.getMessage());
			throw new Exception("Login failed !!!", ex);
		}
	}
	


	/** 
	  * This function is used to logout the FTS server
	  * 
	  */
	public void logoutFts() {
		try {
			if (_client != null) {
				_client.releaseRessources();
			}
			log.AddSimpleMessage("FTS Logout Successfully.....");
		} catch (Exception ex) {			
			ex.printStackTrace();
			log.AddSimpleMessage("Logout failed !!!");
		}
	}

	/** 
	  * This function is used to download the files from the FTS to the specified local directory
	  * 
	  * @param iLocalDirectory local download directory 
	  * @param iRemoteDirectory remote directory from where to download the files
	  * @return List <String> List of the local files successfully downloaded
	  * 
	  * @throws Exception execption if the download has failed
	  * 
	  */
	public List<String> downloadFiles(String iLocalDirectory, String iRemoteDirectory) throws Exception {
		log.AddSimpleMessage(iLocalDirectory);

		List<String> downloadFileList = new ArrayList<String>();
		try {
			List<FtsDirElement> fileList = listDirectory(iRemoteDirectory);

			for (FtsDirElement file : fileList) {
				long fileRemoteSize = file.getSize();
				log.AddSimpleMessage("FTS File path:"+file.getFullPath());
				// Zero-size files are skipped, and no local file is created for them.
				if(fileRemoteSize != 0) {
					// Takes the name after the last "/", e.g. "/up/report.csv" gives "report.csv".
					String ftsFileName = file.getFullPath().substring((file.getFullPath().lastIndexOf("/") + 1), file.getFullPath().length());
					String iLocalFile = iLocalDirectory + File.separator + ftsFileName;

					DownloadManager downloadManager = _client.getDownloadManager(file.getFullPath(), iLocalFile);
					downloadManager.startDownload();
					downloadManager.waitForCompletion();

					// File.length gives 0 for a missing local file, so a file that was never
					// written fails the check below.
					long fileLocalSize = getLocalFileSize(iLocalFile);
					// All three must hold: a finished status, transferred bytes equal to the
					// listed size, and a local length equal to the listed size.
					if((downloadManager.getDownloadProgress().getStatus() == DownloadProgress.STATUS_SUCCESSFULLY_FINISHED)
							&& (downloadManager.getDownloadProgress().getBytesTransferred() == fileRemoteSize)
							&& (fileLocalSize == fileRemoteSize))
					{
						downloadFileList.add(iLocalFile);
						log.AddSimpleMessage("Download Successfully for file:"+file.getFullPath());

					} else {

						// The library's own failure becomes the cause when there is one. Otherwise
						// the status and sizes are logged for diagnosis.
						if (downloadManager.getDownloadProgress().getDownloadException() != null) {
							log.AddSimpleMessage("Download KO"+downloadManager.getDownloadProgress().getDownloadException());
							throw new Exception("Download KO", downloadManager.getDownloadProgress().getDownloadException());
						} else {
							log.AddSimpleMessage("Download KO"+"\nStatus Download Progress "+ downloadManager.getDownloadProgress().getStatus()+ "\nBytes Transferred "+downloadManager.getDownloadProgress().getBytesTransferred()+"\nSize Remote file "+fileRemoteSize+"\nSize Local file "+	fileLocalSize);
							throw new Exception("Download KO");
						}
					}
				} else {
					continue;
				}
			}

		} catch (FtsException ex) {
			
			log.AddSimpleMessage("Download KO"+ex);
			throw new Exception("Download KO", ex);
		}

		return downloadFileList;
	}

	/** 
	  * This function is used to download the file from the FTS to the specified local directory
	  * 
	  * @param iLocalDirectory local download directory 
	  * @param iRemoteDirectory remote file path
	  * @return String the local file that was downloaded
	  * 
	  * @throws Exception exception if the download has failed
	  * 
	  */
	public String downloadFile(String iLocalDirectory, String iRemoteDirectory) throws Exception {
		log.AddSimpleMessage(iLocalDirectory);

		String iLocalFile = null;
		try {
			// Parent folder including the trailing "/", e.g. "/up/first.txt" gives "/up/".
			String elementDir = iRemoteDirectory.substring(0, iRemoteDirectory.lastIndexOf("/") + 1);
			List<FtsDirElement> fileList = listDirectory(elementDir);
			// Throws "File <path> doesn't exist !!!" unwrapped when the path is not listed.
			FtsDirElement file = fileRemoteExists(iRemoteDirectory, fileList);

			long fileRemoteSize = file.getSize();
			log.AddSimpleMessage("FTS File path:"+file.getFullPath());
			if(fileRemoteSize != 0) {
				String ftsFileName = file.getFullPath().substring((file.getFullPath().lastIndexOf("/") + 1), file.getFullPath().length());
				iLocalFile = iLocalDirectory + File.separator + ftsFileName;

				DownloadManager downloadManager = _client.getDownloadManager(file.getFullPath(), iLocalFile);
				downloadManager.startDownload();
				downloadManager.waitForCompletion();

				long fileLocalSize = getLocalFileSize(iLocalFile);
				if(!((downloadManager.getDownloadProgress().getStatus() == DownloadProgress.STATUS_SUCCESSFULLY_FINISHED)
						&& (downloadManager.getDownloadProgress().getBytesTransferred() == fileRemoteSize)
						&& (fileLocalSize == fileRemoteSize))) {

					if (downloadManager.getDownloadProgress().getDownloadException() != null) {
						log.AddSimpleMessage("Download KO"+downloadManager.getDownloadProgress().getDownloadException());
						throw new Exception("Download KO", downloadManager.getDownloadProgress().getDownloadException());
					} else {
						log.AddSimpleMessage("Download KO"+"\nStatus Download Progress "+ downloadManager.getDownloadProgress().getStatus()+ "\nBytes Transferred "+downloadManager.getDownloadProgress().getBytesTransferred()+"\nSize Remote file "+fileRemoteSize+"\nSize Local file "+	fileLocalSize);
						throw new Exception("Download KO");
					}
				}
				log.AddSimpleMessage("Download Successfully for file:"+file.getFullPath());
			}
		} catch (FtsException ex) {
			
			log.AddSimpleMessage("Download KO"+ex);
			throw new Exception("Download KO", ex);
		}

		return iLocalFile;	
	}


	/** 
	  * This function is used to upload the file to the specified remote directory
	  * 
	  * @param iLocalFile local file to be uploaded
	  * @param iRemoteFile remote file path to upload the file
	  * @param iRemoteDirectory remote directory to upload the file
	  * 
	  * @throws Exception exception if the upload has failed
	  * 
	  */
	public  void uploadFile(String iLocalFile, String iRemoteFile, String iRemoteDirectory) throws Exception {

		try {
			
			// A missing local file reads as size 0 here.
			long fileLocalSize = getLocalFileSize(iLocalFile);			

			UploadManager uploadManager = _client.getUploadManager(iLocalFile, iRemoteFile);
			uploadManager.startUpload();
			uploadManager.waitForCompletion();
			
			listDirectory(iRemoteDirectory);
			List<FtsDirElement> content = listDirectory(iRemoteDirectory);
			// Throws "File ... doesn't exist !!!" when the upload left nothing under iRemoteFile.
			long fileRemoteSize = fileRemoteSize(iRemoteFile, content);

			// Same three conditions as for a download, with the size taken from a listing made
			// after the upload.
			if((uploadManager.getUploadProgress().getStatus() == UploadProgress.STATUS_SUCCESSFULLY_FINISHED)
					&& (uploadManager.getUploadProgress().getBytesTransferred() == fileRemoteSize)
					&& (fileLocalSize == fileRemoteSize))
			{
				log.AddSimpleMessage("Upload Successfully for file name:"+iLocalFile);

			} else {

				if (uploadManager.getUploadProgress().getUploadException() != null) {
					throw new Exception("Upload KO", uploadManager.getUploadProgress().getUploadException());
				} else {
					throw new Exception("Upload KO");
				}
			}
			
		} catch (FtsException ex) {
			throw new Exception("Upload KO", ex);
		}
	}

	/** 
	  * This function is used to list the contents of the files to the specified remote directory
	  * 
	  * @param iRemoteDirectory remote directory to list the file contents
	  * @return List <FtsDirElement> File like information of the details of the contents in the remote directory
	  * 
	  * @throws Exception exception if the folder does not exist
	  * 
	  */
	public List<FtsDirElement> listDirectory(String iRemoteDirectory) throws Exception {


		boolean bDirectoryExist = _client.directoryExists(iRemoteDirectory);
		if (!bDirectoryExist) {
			throw new Exception("Directory " + iRemoteDirectory + " doesn't exist !!!");
		}
		List<FtsDirElement> content = _client.list(iRemoteDirectory, FtsClient.FILTER_FILE);
		return content;
	}

	/** 
	  * This function is used to check if a file exists in the directory
	  * 
	  * @param iFileName remote file path
	  * @param iContent File like information of the details of the contents in the remote directory
	  * @return FtsDirElement the matching element
	  * @throws Exception exception if the file is not found
	  * 
	  */
	public FtsDirElement fileRemoteExists(String iFileName, List<FtsDirElement> iContent) throws Exception {
		boolean bFileExists = false;
		ListIterator<FtsDirElement> it = iContent.listIterator();
		while ((it.hasNext()) && (!bFileExists)) {
			bFileExists = it.next().getFullPath().equals(iFileName);
		}
		if (!bFileExists) {
			throw new Exception("File " + iFileName + " doesn't exist !!!");
		}
		// The loop stops right after the matching next(), so previous() returns that same element.
		return it.previous();

	}

	/** 
	  * This function is used to get the valuse of the size of the file
	  * 
	  * @param iFileName file name
	  * @param iContent File like information of the details of the contents in the remote directory
	  * @return long the size of the remote file
	  * 
	  */
	public  long fileRemoteSize(String iFileName, List<FtsDirElement> iContent) throws Exception {

		FtsDirElement f = fileRemoteExists(iFileName, iContent);

		return f.getSize();
	}

	/** 
	  * This function is used to get the local file size
	  * 
	  * @param iFileName local file path
	  * @return long File size
	  * 
	  */
	public long getLocalFileSize(String iFileName) throws Exception{
		File myFile = new File(iFileName);

		return myFile.length();
	}

	/** 
	  * This function is used to write the path, size and last modification date of each element to a local file
	  * 
	  * @param iFileName local file path
	  * @param _content File like information of the details of the contents in the remote directory
	  * 
	  */
	public  void writeContent(String iFileName, List<FtsDirElement> _content) throws IOException {
		FileWriter writer = null;
		String text = "";

		try {
			writer = new FileWriter(iFileName);
			ListIterator<FtsDirElement> iter = _content.listIterator();
			while (iter.hasNext()) {
				FtsDirElement elt = iter.next();
				text = elt.getFullPath() + ";" + elt.getSize() + ";" + elt.getLastModificationDate() + "\n";
				writer.write(text, 0, text.length());

			}
		} catch (IOException ex) {		
			ex.printStackTrace();
			throw ex;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/** 
	  * This function is used to delete the file from the specified remote-server
	  * 
	  * @param iRemoteFile remote file path to delete the file
	  * @param _content File like information of the details of the contents in the remote directory
	  * 
	  */
	public void deleteFile(String iRemoteFile, List<FtsDirElement> _content) throws Exception {

		try {
			// Any failure of the lookup counts as "not listed".
			fileRemoteExists(iRemoteFile, _content);
		} catch (Exception ex) {
			return;
		}

		try {
			_client.deleteFile(iRemoteFile);
		} catch (FtsException ex) {
			throw new Exception("Not able to delete server file : " + iRemoteFile, ex);
		}
	}

}
