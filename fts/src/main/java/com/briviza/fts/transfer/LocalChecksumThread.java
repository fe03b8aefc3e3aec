package com.briviza.fts.transfer;

import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;
import com.briviza.fts.exception.FtsException;
import com.briviza.fts.thread.FtsThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * This class retrieves the MD5 checksum of the file
 * 
 */
public class LocalChecksumThread extends FtsThread {

    private byte[] buffer = new byte[BUFFER_SIZE];

    private String path;

    private String checksum;

    /**
     * -1 means the whole file. Any other value limits the digest to the first endIndex bytes.
     */
    private long endIndex = -1;

    private boolean bMustStop;

    private static final int BUFFER_SIZE = 8192;

    /**
     * Constructor of LocalChecksumThread.
     * 
     * @param aPath
     *            path of the local to return the checksum
     */
    public LocalChecksumThread(String aPath) {

        this.path = aPath;
    }

    /**
     * Constructor of LocalChecksumThread.
     * 
     * @param aPath
     *            path of the local to return the checksum
     * @param aendIndex
     *            endindex at which we should stop calculating checksum
     */
    public LocalChecksumThread(String aPath, long aendIndex) {

        this.path = aPath;
        this.endIndex = aendIndex;
    }

    /**
     * Compute the checksum from the input stream have to be read.
     * 
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private byte[] createChecksum(String filename) throws Exception {

        InputStream fis = new FileInputStream(filename);
        MessageDigest complete = null;
        try {
            complete = MessageDigest.getInstance("MD5");
            int numRead;
            // The stop flag is checked after each block, so a stopped run digests only what was
            // read so far.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while ((numRead != -1) && (!bMustStop));
        } catch (Exception e) {
            throw (e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return complete.digest();
    }

    /**
     * Compute the checksum from the input stream have to be read.
     * 
     * @param filename
     *            the name of the file to calculate the checksum
     * @param lEndIndex
     *            this is the index up to which we want to calculate the checksum
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private byte[] createChecksum(String filename, long lEndIndex) throws Exception {

        long fileLength = new File(filename).length();
        // An end index at or past the length means the whole file, e.g. endIndex 5000 on a
        // 4000-byte file.
        if (lEndIndex >= fileLength) {
            return createChecksum(filename);
        } else {

            MessageDigest md;
            md = MessageDigest.getInstance("MD5");

            int bufferSize = 8 * 1024; // 8K
            int bytesRead = 0;
            long bytesReadTillNow = 0;
            long bytesRemainingToBeRead;
            long totalBytesToRead = lEndIndex;
            FileInputStream fis = null;
            DigestInputStream dis = null;
            byte[] partialMD5 = null;
            int bufferSizeForPartialRead = bufferSize;

            byte[] in = new byte[bufferSize];

            bytesRemainingToBeRead = lEndIndex;
            // A range under 8 KB gets a buffer of exactly that size, so 3000 bytes read into a
            // 3000-byte buffer.
            if (bytesRemainingToBeRead < bufferSize) {
                // Just read the remaining bytes instead of allocating 8K to read them.
                in = new byte[Integer.parseInt("" + bytesRemainingToBeRead)];
            }
            try {
                fis = new FileInputStream(filename);
                dis = new DigestInputStream(fis, md);
                // The stream's own digesting is off, and md is updated by hand with each block, so
                // no byte is counted twice.
                dis.on(false);
                do {
                    bytesRead = dis.read(in);

                    md.update(in, 0, bytesRead);
                    bytesReadTillNow = bytesReadTillNow + bytesRead;
                    // The digest is taken only when the count hits lEndIndex exactly, and the
                    // shrinking buffer keeps reads from passing it. For example, 20000 bytes are
                    // read as 8192, 8192, then 3616.
                    if (bytesReadTillNow == totalBytesToRead) {
                        in = new byte[bufferSize];
                        partialMD5 = md.digest();
                    } else {
                        bytesRemainingToBeRead -= bytesRead;
                        bufferSizeForPartialRead = Math.min(Long.valueOf(bytesRemainingToBeRead).intValue(),
                            bufferSizeForPartialRead);
                        in = new byte[bufferSizeForPartialRead];
                    }

                } while ((bytesRead != -1) && (!bMustStop) && (partialMD5 == null));

            } catch (Exception e) {
                throw e;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // fts won't stop if we can't close the file
                    }
                }
            }
            // Stays null when a stop ends the loop before lEndIndex bytes are read.
            return partialMD5;
        }
    }

    /**
     * Compute the MD5 checksum on a file.
     * 
     * @param filename
     *            name of the file
     * @return MD5 checkum
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private String getMD5Checksum(String filename) throws Exception {

        byte[] b = null;

        if (endIndex == -1) {
            b = createChecksum(filename);
        } else {
            b = createChecksum(filename, endIndex);
        }
        String result = "";

        for (int i = 0; i < b.length; i++) {
            if (!bMustStop) {
                // Each byte becomes two lowercase hex digits. Adding 0x100 forces a leading 1 that
                // substring drops, so 0x0a gives "10a" and then "0a".
                result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
            }

        }
        return result;
    }

    /**
     * @return the checksum
     */
    public String getChecksum() {

        return checksum;
    }

    /**
     * Stop the current thread.
     */
    public void stopThisThread() {

        this.bMustStop = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briviza.fts.thread.FtsThread#secureRun()
     */
    @Override
    public void secureRun() throws FtsException {

        try {
            // Any failure, such as a missing file, is wrapped as INTERNAL_ERROR, and checksum then
            // stays null.
            checksum = getMD5Checksum(this.path);
        } catch (Exception e) {
            throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e);

        }
    }
}
