package com.briviza.fts.common.tool;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * This util class give access to file tools like deletion, path parsing and
 * wildcard listing.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Method uses to split a full file path into the directory path string and
     * the file name string. <br>
     * Example, the fullFilePath "/folder/subfolder/file.txt" give back
     * <ul>
     * <li>"/folder/subfolder"
     * <li>"file.txt"
     * </ul>
     * 
     * @param fullPath the full file path
     * @return An array with the directory path location at the first index and
     *         the file name at the second index
     */
    public static String[] splitFullFilePath(String fullPath) {
        // Only "/" is a separator here. Trailing empty pieces are dropped, so "/a/b/" gives "/a"
        // and "b". A name without "/" gives an empty directory and the name itself, and
        // "/file.txt" also gives an empty directory.
        String[] tableFullPath = fullPath.split("/");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tableFullPath.length - 1; i++) {
            sb.append(tableFullPath[i]);
            sb.append("/");
        }
        String directoryPath = sb.toString();
        if (directoryPath.length() > 0) {
            directoryPath = directoryPath.substring(0, directoryPath.length() - 1);
        }
        String fileName = tableFullPath[tableFullPath.length - 1];
        return new String[]{directoryPath, fileName};
    }

    /**
     * Default delete the file
     * 
     * @param path the full path file
     * @return true if file has been erased
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false rather than throwing when the file is missing or is a non-empty directory.
        return file.delete();
    }

    /**
     * Returns an array of abstract pathnames denoting the files and directories
     * in the directory, given by wildcards.
     * 
     * @param _path the directory to list
     * @param _wildcards the wildcard pattern to match
     * @return the matching files, or null if the directory cannot be listed
     */
    public static File[] getWildCardFiles(String _path, String _wildcards) {
        File directory = new File(_path);
        FileFilter fileFilter = new WildcardFileFilter(_wildcards);
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] files = directory.listFiles(fileFilter);
        return files;
    }
}
