package com.briviza.fts.common.tool;

import com.briviza.fts.http.FtsClientImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * This class is used to calculate checksum for a specific file.<br>
 * <code><pre>
 *  Thread checksumThread = new ChecksumThread(getTmpFullFileName());
 *  checksumThread.start();
 *  checksumThread.join();
 * </pre></code>
 * 
 */
public class ChecksumThread extends Thread
{
	/**
	 * Copied once when this class is loaded, so later changes to the global buffer size do not
	 * reach it.
	 */
	private static final int BUFFER_SIZE = FtsClientImpl.BUFFER_SIZE_GLOBAL; 



	private byte[] buffer =  new byte[BUFFER_SIZE];
	private String path;
	/**
	 * -1 means the whole file is hashed; any other value is the number of leading bytes to hash.
	 */
	private long endIndex = -1;
	private String checksum;
	private boolean success;
	/**
	 * Volatile so that a stop request made from another thread is seen by the read loops.
	 */
	private volatile boolean bMustStop;
	private Throwable throwable;

	public ChecksumThread(String aPath)
	{
		this.path=aPath;
	}
	public ChecksumThread(String aPath,long endIndex)
	{
		this.path=aPath;
		this.endIndex=endIndex;
	}

	/**
	 * A stop request ends the loop early, and the digest then covers only the bytes read so far.
	 */
	private byte[] createChecksum(String filename) throws Exception
	{
		InputStream fis =  new FileInputStream(filename);
		MessageDigest complete = MessageDigest.getInstance("MD5");


		int numRead;
		do
		{
			numRead = fis.read(buffer);
			if (numRead > 0)
			{
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1 && !bMustStop);

		fis.close();
		return complete.digest();
	}



	/**
	 * Digests the first end bytes. With an 8192-byte buffer and end 10000, it reads 8192 bytes and
	 * then 1808, and takes the digest when the total reaches 10000.
	 */
	private byte[] createChecksum(String filename,long end) throws Exception
	{
		if(end>=new File(filename).length()){
			//END IS greater than the file length so calculate the full file's checksum
			return createChecksum(filename);
		}
		
		MessageDigest md = MessageDigest.getInstance("MD5");
		int bufferSize=buffer.length;  //Take the existing default size of the buffer in this current class
		long bytesReadSoFar =0;
		int bytesRead = 0;
		int bufferSizeForPartialRead = bufferSize;
		long totalBytesToRead = end;
		FileInputStream fis = null;    
		DigestInputStream dis = null;
		byte [] partialMD5 = null;
		byte[] in = new byte[bufferSize];

		// Shrink the read buffer when fewer bytes than its size are to be read
		long bytesRemainingToBeRead = end;
		if(bytesRemainingToBeRead < bufferSize){

			in = new byte[Integer.parseInt(bytesRemainingToBeRead+"")];
		}

		fis = new FileInputStream(filename);
		dis = new DigestInputStream(fis, md);  //Using decorator concept

		// The stream must not update md itself, because every chunk is passed to md.update by hand
		// below.
		dis.on(false);
		//Digest stream MUST be switched off till end.
		do{
			bytesRead = dis.read(in);
			md.update(in,0,bytesRead);
			bytesReadSoFar+= bytesRead;
			if(bytesReadSoFar == totalBytesToRead){
				//Partial read complete
				in = new byte[bufferSize];
				partialMD5 = md.digest();  //Get the digest from the "md" digester instance

			}
			else{
				bytesRemainingToBeRead-=bytesRead;
				// The buffer only ever shrinks, so no read asks for bytes past end.
				bufferSizeForPartialRead = Math.min(Long.valueOf(bytesRemainingToBeRead).intValue(), bufferSizeForPartialRead);
				in = new byte[bufferSizeForPartialRead];
			}

		}
		while(bytesRead !=-1 && !bMustStop && partialMD5==null);

		fis.close();
		return partialMD5;
	}
	private String getMD5Checksum(String filename) throws Exception
	{

		byte[] b=null;
		// -1 selects the whole-file digest; an end at or beyond the file length also falls back to
		// it.
		if(endIndex==-1){
			b=createChecksum(filename);
		}else{
			b=createChecksum(filename,endIndex);
		}
		
		String result = "";
		for (int i=0; b != null && i < b.length && !bMustStop; i++)
		{
			// Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero,
			// so 0x0a becomes "10a" and then "0a".
			result +=
					Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}

	public void run()
	{
		// Callers read checksum, success and throwable after join; any failure is kept in
		// throwable and success stays false.
		try
		{
			checksum = getMD5Checksum(path);
			success = true;
		}
		catch (Throwable e)
		{
			throwable = e;
		}
	}

	/*****************************************************************************
	 *                                                                           *
	 * Getters & Setters Section                                                 *
	 *                                                                           *
	 ****************************************************************************/
	public String getChecksum()
	{
		return checksum;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void stopThisThread()
	{
		this.bMustStop = true;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}
	public void setThrowable(Throwable throwable)
	{
		this.throwable = throwable;
	}
}
