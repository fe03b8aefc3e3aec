package com.briviza.fts.http;

import com.briviza.fts.common.tool.StreamHelper;
import com.briviza.fts.common.tool.TransfertListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * Extension of a FilePart from org.apache.commons
 * allow to support resumeOnRead for the raw data 
 */
public class ResumeFilePart extends FilePart {
	

    /**
     * Number of leading file bytes left out of both the data and its length.
     */
    private long byteIndex;
    
    private StreamHelper streamHelper;
    
    private TransfertListener transferListener;

    /**
     * Default constructor of a ResumeFilePart
     * 
     * @param name the name of the form part
     * @param file the file to send
     * @param byteIndex index of the first byte to send
     * @exception FileNotFoundException if the FilePartSource cannot be created
     */
	public ResumeFilePart(String name, File file, long byteIndex) 
			throws FileNotFoundException {
		 super(name, file);
		 this.byteIndex=byteIndex;
	 }

    /**
     * Cette méthode est override pour permettre le RESUME_ON_READ
     * 
     * @see org.apache.commons.httpclient.methods.multipart.FilePart#sendData(java.io.OutputStream)
     */
    @Override
    public void sendData(OutputStream out) throws IOException 
	{
        InputStream is = null;
        
        try
		{
			is = this.getSource().createInputStream();
			/** On saute le nombre d'octets **/
			is.skip(byteIndex);

		}
		catch (IOException e)
		{
			throw e;
		}
		
        // Each call opens a new stream and skips byteIndex again, so a resent request starts from
        // the same offset.
        this.streamHelper = new StreamHelper(is, out);
        
        // The listener only takes effect if it is set before sendData runs, because it is attached
        // here to the new helper.
        if (this.transferListener != null)
        	this.streamHelper.addListener(this.transferListener);
        
        this.streamHelper.execute();    
    }

    /**
     * Overide parent method to substract byteIndex to the file length
     */
	@Override
	protected long lengthOfData() throws IOException
	{
		// The declared length must match the bytes sendData writes: a 1000-byte file resumed at
		// byteIndex 400 declares 600.
		long length = super.lengthOfData();
		
		if (byteIndex != 0)
			length -= byteIndex;
			
		return length;
	}
    
	/**
	 * Set the transfert listener which allow to follow the data sends
	 * @param transfer
	 */
	public void setTransfertListener(TransfertListener transfer)
	{
		this.transferListener = transfer;
	}


}
