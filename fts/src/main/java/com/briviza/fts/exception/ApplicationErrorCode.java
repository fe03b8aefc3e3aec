package com.briviza.fts.exception;

/**
 * <p>
 * Defines the known application exceptions thrown by the business layer. The
 * definitions are static final members of the class. If one specific exception
 * does not exist, a new static final must be defined.
 * </p>
 */
public class ApplicationErrorCode extends ErrorCode {
    // ----------------------------------------------------
    // exceptions definition
    // ----------------------------------------------------
    /**
     * Can be returned each time a file or directory does not exist or isn't accessible.
     */
    public static final ErrorCode INVALID_PATH_ERROR = new ErrorCode(1, "Path does not exist.");

    /**
     * This exception is returned when the directory path does not follow the allowed format.
     */
    public static final ErrorCode BAD_FORMAT_DIRECTORY_ERROR = new ErrorCode(2,
            "The directory's path does not respect the allowed format.");

    /**
     * This exception is returned when the directory name does not follow the allowed format.
     */
    public static final ErrorCode BAD_DIRECTORY_NAME_ERROR = new ErrorCode(3,
            "The directory's name does not respect the allowed format.");

    /**
     * Raised when a directory operation is tried on an object which exists but is not a directory.
     */
    public static final ErrorCode NOT_DIRECTORY_ERROR = new ErrorCode(4, "Path exists but is not a directory.");

    /**
     * This exception is returned when the file name does not follow the allowed format.
     */
    public static final ErrorCode BAD_FORMAT_FILE_ERROR = new ErrorCode(5,
            "The file's path does not respect the allowed format.");

    /**
     * This exception is returned when creating a directory only if it does not already exists.
     */
    public static final ErrorCode DIRECTORY_ALREADY_EXISTS_ERROR = new ErrorCode(6, "The directory already exists.");

    /**
     * This exception is returned when removing a directory if it is not empty.
     */
    public static final ErrorCode DIRECTORY_NOT_EMPTY_ERROR = new ErrorCode(7, "The directory is not empty.");

    /**
     * Raised when a file operation is tried on an object which exists but is a directory.
     */
    public static final ErrorCode IS_DIRECTORY_ERROR = new ErrorCode(8, "Operation impossible on directory.");

    /**
     * Operation is impossible on dead link.
     */
    public static final ErrorCode IS_DEAD_LINK_ERROR = new ErrorCode(9, "Operation impossible on dead link.");

    /**
     * A shell command failed.
     */
    public static final ErrorCode SHELL_ERROR = new ErrorCode(10, "Shell command throw an error.");

    /**
     * Operation is impossible because file is used by another process/user.
     */
    public static final ErrorCode FILE_IN_USE_ERROR = new ErrorCode(11, "The file is in use.");

    /**
     * Raised when a file operation is tried on an object which exists but is not a file.
     */
    public static final ErrorCode NOT_FILE_ERROR = new ErrorCode(12, "Path exists but is not a file.");

    /**
     * Raised when a file operation is tried on an object which exists but is not a Symbolic link.
     */
    public static final ErrorCode NOT_SYMBOLIC_LINK_ERROR = new ErrorCode(13, "Path exists but is not a symbolic link.");

    /**
     * Raised when trying to get target path of a link but it is dead link.
     */
    public static final ErrorCode DEAD_LINK_ERROR = new ErrorCode(14, "Path exists but refers to a dead link.");

    /**
     * This exception can be raised by any command that have mandatory input parameter
     */
    public static final ErrorCode NULL_INPUT_PARAM_ERROR = new ErrorCode(15, "input param is null.");

    /**
     * This exception is returned when the checksum thread has reached a timeout.
     */
    public static final ErrorCode CHECKSUM_TIMEOUT = new ErrorCode(16, "Checksum timeout has been reached.");

    /**
     * This exception is returned when the file to upload exceeds the max file length property.
     */
    public static final ErrorCode FILE_LENGTH_EXCEED = new ErrorCode(17,
            "The file to upload exceeds the size limitation");

    /**
     * This exception is returned when a user is unknown or doesn't have this interface.
     */
    public static final ErrorCode AUTHENTIFICATION_ERROR = new ErrorCode(18, "User is unknown");

    /**
     * This exception is raised if there is not enough space on the client side for downloading file
     */
    public static final ErrorCode CLIENT_SIZE_ERROR = new ErrorCode(20,
            "Not enough space on the client side for downloading file");

    /**
     * This exception is raised if there is not enough space on the server side for uploading the
     * file
     */
    public static final ErrorCode SERVER_SIZE_ERROR = new ErrorCode(21,
            "Not enough space on the server side for uploading the file");

    /**
     * A proxy exception occurs
     */
    public static final ErrorCode PROXY_ERROR = new ErrorCode(22, "Proxy error");

    /**
     * This exception is raised if there is a difference between the client partial checksum and the
     * server partial checksum
     */
    public static final ErrorCode INCONSISTENT_PARTIAL_MD5 = new ErrorCode(23, "Partial MD5 checksums doesn't match");

    /**
     * This exception is raised if there is a difference between the client checksum and the server
     * checksum
     */
    public static final ErrorCode INCONSISTENT_COMPLETE_MD5 = new ErrorCode(24, "MD5 checksums doesn't match");

    /**
     * Path exists but not the right object type.
     */
    public static final ErrorCode NOT_A_FILE_OR_FOLDER = new ErrorCode(25, "Path exists but is not a file or directory");

    /**
     * Path already exists for a resource (file,folder or SymLink)
     */
    public static final ErrorCode PATH_ALREADY_EXISTS = new ErrorCode(26,
            "The sym link cannot be created because a resource (file,folder or symlink) "
                    + "already exists for this path.");

    /**
     * Like every constant here, its number and message reach the client through
     * ApplicationException.getCode and getMessage and then
     * ErrorManager.manageApplicationException. Changing either value therefore changes what
     * clients receive. For example, new ApplicationException(EMPTY_FILE, "a.txt").getMessage()
     * returns "a.txt : The file to transfer is empty." The numbers are compared by clients as
     * plain integers, so a new constant should take a number whose meaning callers can tell apart
     * from the existing ones. The message text is returned to the client as written, so it should
     * stay readable without the code.
     */
    public static final ErrorCode EMPTY_FILE = new ErrorCode(27, "The file to transfer is empty."); 

    /**
     * This exception is returned when creating a file only if it does not already exists.
     */
    public static final ErrorCode FILE_ALREADY_EXISTS_ERROR = new ErrorCode(28, "The file already exists.");

    /**
     * This error code is returned when the transfer duration exceeds the allowed timeout
     */
    public static final ErrorCode TIMEOUT = new ErrorCode(29, "The transfer duration exceeds the allowed timeout.");

    /**
     * This exception is getting when moving a file from exchanged to store, but the exchanged
     * folder is over the max storage quota
     */
    public static final ErrorCode MOVE_QUOTA_STORE_ERROR = new ErrorCode(30,
            "Move not authorized : Quota storaged reached.");

    /**
     * This exception is getting when moving a file from store to exchanged, but the store folder is
     * over the max exchanged quota
     */
    public static final ErrorCode MOVE_QUOTA_EXCHANGE_ERROR = new ErrorCode(31,
            "Move not authorized : Quota exchanged reached.");

    /**
     * This exception is getting when copying a file in store and exchanged folder but the storage
     * folder is already over the max storage quota
     */
    public static final ErrorCode QUOTA_STORE_START_ERROR = new ErrorCode(32,
            "Upload not authorized : Quota Storage reached on the main folder.");

    /**
     * This exception is getting when copying a file in store and exchanged folder but the storage
     * folder will then be over the max storage quota
     */
    public static final ErrorCode QUOTA_STORE_END_ERROR = new ErrorCode(33,
            "Upload not authorized : Quota Storage will reached on the main folder after the upload.");

    /**
     * This exception is getting when transferring a file but the exchanged
     * folder is already over the exchanged quota.
     */
    public static final ErrorCode QUOTA_EXCHANGED_ERROR = new ErrorCode(34,
            "Upload/Download not authorized : Quota exchanged reached on the main folder.");

    // ----------------------------------------------------
    // Errors coming from WS
    // ----------------------------------------------------
    /**
     * User is trying to access a main folder without any rights defined
     */
    public static final ErrorCode ACCESS_DENIED_NO_RIGHT = new ErrorCode(90, "No Right defined for the folder");

    /**
     * User is trying to access a main folder from an invalid right
     */
    public static final ErrorCode ACCESS_DENIED_INVALID_RIGHT = new ErrorCode(90, "Invalid right defined for the folder");

    /**
     * HTTP Errors
     */
    public static final ErrorCode HTTP_ERROR = new ErrorCode(91, "Access Denied");

    /**
     * Network Errors
     */
    public static final ErrorCode NETWORK_ERROR = new ErrorCode(92, "Access Denied");

    /**
     * This error occurs when the shell command time is over the max command timeout
     */
    public static final ErrorCode SHELL_TIMEOUT = new ErrorCode(93, "Shell command has been killed.");

    /**
     * This error occurs when the received command has no format controller available.<br>
     * This error is sent only if mandatory mode is on.
     */
    public static final ErrorCode CONTROL_MANDATORY = new ErrorCode(97, "No format controller found for this command.");

    /**
     * This error occurs when not expected exception occurs
     */
    public static final ErrorCode INTERNAL_ERROR = new ErrorCode(99, "Unexpected internal error.");

    /**
     * Construct one ErrorCode
     * @param aCode the code
     */
    protected ApplicationErrorCode(final int aCode) {
        // Only subclasses can call this. It leaves the message null, so getMessage on such an
        // instance returns null, and an ApplicationException built from it yields null or "prefix
        // : null". The constants above do not use it. Each one is a plain ErrorCode made with the
        // public two-argument constructor, so each always carries both a number and a message.
        // This class mainly serves as a holder for those shared definitions.
        super(aCode);
    }
}
