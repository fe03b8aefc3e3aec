/*
 * Defines the remote operations a logged-in client offers: managers for single and multiple file
 * transfers, checksums, directory and symlink creation and removal, moves, deletes, existence
 * checks, listings and a transfer buffer size. Each operation declares the same family of
 * exceptions, which keeps authentication, authorization, network, HTTP and application failures
 * apart, and releaseRessources declares only the first three.
 */
package com.briviza.fts.client;

import com.briviza.fts.element.FtsDirElement;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.AuthenticationException;
import com.briviza.fts.exception.AuthorizationException;
import com.briviza.fts.exception.HttpException;
import com.briviza.fts.exception.NetworkException;

import java.util.List;

public interface FtsClient
{

	/**
	 * Values for the filter argument of list: one per entry kind, plus FILTER_ALL.
	 */
	static final int	FILTER_FILE			= 1;
	static final int	FILTER_SYM_LINK		= 2;
	static final int	FILTER_DIRECTORY	= 3;
	static final int	FILTER_ALL			= 4;

	/**
	 * Buffer size presets in bytes, each twice the one before: 8 KiB, 16 KiB, 32 KiB and 64 KiB.
	 */
	static final int	BUFFER_SIZE_LOW		= 8192;
	static final int	BUFFER_SIZE_NORMAL	= 16384;
	static final int	BUFFER_SIZE_MEDIUM	= 32768;
	static final int	BUFFER_SIZE_HIGH	= 65536;
	/**
	 * The default is the largest preset, 65536 bytes.
	 */
	static final int	BUFFER_SIZE_DEFAULT	= BUFFER_SIZE_HIGH;

	/**
	 * The boolean result lets an implementation refuse a size, so callers should check it rather
	 * than assume getBufferSize has changed.
	 */
	public boolean setBufferSize(int bufferSize);
	public int getBufferSize();

	/**
	 * Arguments come remote first and local second here, but local first and remote second for
	 * getUploadManager, in the direction the data travels.
	 */
	public abstract DownloadManager getDownloadManager(String remoteFilePath, String localFilePath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract UploadManager getUploadManager(String localFilePath, String remoteFilePath)
		throws ApplicationException, AuthenticationException, NetworkException, HttpException, AuthorizationException;
	
    /**
     * The multi variants take a directory path as well as single local and remote paths, and their
     * managers hold a list of per-file managers.
     */
    public MultiUploadManager getMultiUploadManager(String directoryPath, String localFilePath, String remoteFilePath)
        throws ApplicationException, AuthenticationException, NetworkException, HttpException, AuthorizationException;

    public MultiDownloadManager getMultiDownloadManager(String directoryPath, String localFilePath, String remoteFilePath)
        throws ApplicationException, AuthenticationException, NetworkException, HttpException, AuthorizationException;

	public abstract String computeChecksum(String filePath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	/**
	 * The new directory's name is passed apart from its parent path, unlike the single-path
	 * methods.
	 */
	public abstract void createDirectory(String parentPath, String directoryName)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	/**
	 * pathToLink is the same kind of path that deleteSymLink, symLinkExists and
	 * getSymLinkDestination take.
	 */
	public abstract void createSymLink(String pathToLink, String destinationPath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract void moveFile(String sourcePath, String destinationPath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	/**
	 * The three delete forms take a full path, a directory with an exact file name, or, for
	 * deleteFiles, a directory with a name pattern.
	 */
	public abstract void deleteFile(String filePath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract void deleteFile(String directoryPath, String fileName)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract void deleteFiles(String directoryPath, String fileNamePattern)
			throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;
		
	/**
	 * overwrite decides what happens when fileName already exists in directoryPath.
	 */
	public abstract void createEmptyFile(String directoryPath, String fileName, boolean overwrite)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract void deleteSymLink(String pathToLink)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	/**
	 * Existence is checked separately for each entry kind: directories here, files and symlinks
	 * below.
	 */
	public abstract boolean directoryExists(String directoryPath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract boolean fileExists(String filePath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	/**
	 * Returns one entry as FtsDirElement, the same type that CommandResponseList holds.
	 */
	public abstract FtsDirElement getElement(String filePath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract String getSymLinkDestination(String pathToLink)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	/**
	 * Returns a raw List. Pass one of the FILTER constants; the overload also takes a name
	 * pattern.
	 */
	public abstract List list(String directoryPath, int filter)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract List list(String directoryPath, int filter, String pattern)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	/**
	 * Unlike the other operations, this does not declare ApplicationException or
	 * AuthorizationException.
	 */
	public abstract void releaseRessources()
		throws AuthenticationException, NetworkException, HttpException;

	public abstract void removeDirectory(String directoryPath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;

	public abstract boolean symLinkExists(String linkPath)
		throws AuthenticationException, NetworkException, HttpException, ApplicationException, AuthorizationException;
}
