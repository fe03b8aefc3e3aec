package com.briviza.fts.common.tool;

import com.briviza.fts.http.FtsClientImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class pumps the content of an input stream into an output stream and
 * notifies its listeners of the transferred bytes.
 * 
 */
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Neither stream is closed here; closing them stays with the caller that passed them in.
 */
public class StreamHelper {
	private static final Log LOGGER = LogFactory.getLog(StreamHelper.class);

	/**
	 * Read once when the class loads, so later calls to setBufferSize do not change it.
	 */
	public final static int BUFFER_SIZE = FtsClientImpl.BUFFER_SIZE_GLOBAL; 


	private byte[] data= new byte[BUFFER_SIZE];
	private  long bytesTransferred = 0;


	private  InputStream is;
	private  OutputStream os;
	private  boolean bMustStop;
	private  List listeners = new ArrayList();


	/**
	 * Creates a new instance of StreamHelper.
	 * 
	 * @param aIs the inputstream
	 * @param aOs the outputstream
	 */
	public StreamHelper(InputStream aIs, OutputStream aOs)
	{
		this.is = aIs;
		this.os = aOs;
	}





	/**
	 * Launches the pumping.
	 * 
	 * @throws IOException if an io problem occurs.
	 */
	public void execute()  throws IOException
	{
		LOGGER.debug("StreamHelper --> execute()");
		BufferedInputStream bis = new BufferedInputStream(this.is, BUFFER_SIZE);
		BufferedOutputStream bos = null;
		if(os != null)
		{
			bos = new BufferedOutputStream(this.os, BUFFER_SIZE);
		}
		int nbRead = 0;
		int count = 0;
		Iterator it;
		try
		{
			// The read happens before the stop check, so after a stop the chunk just read is
			// neither written nor counted.
			while((nbRead = bis.read(data)) > 0 && !bMustStop)
			{
				count ++;
				// With no output stream the input is drained, but nothing is counted or reported
				// to listeners.
				if(bos != null)
				{
					bos.write(data, 0, nbRead);
					// Flushing each chunk keeps the counts given to listeners in step with what
					// has reached the underlying stream.
					bos.flush();
					bytesTransferred += nbRead;

					for(it = listeners.iterator(); it.hasNext();)
					{
						((TransfertListener) it.next()).incrementBytesTransferred(nbRead);
					}
				}
			}
		}
		catch (IOException ioe){
			LOGGER.debug("StreamHelper --> IOException message " + ioe.getMessage());
			// These messages end the transfer quietly and execute returns normally; matching is on
			// the exact message text.
			if("Socket closed".equals(ioe.getMessage()) || "Stream ended unexpectedly".equals(ioe.getMessage()))
			{
				// if the client close the connection or the client disconnect abnormally
				LOGGER.debug("StreamHelper --> Stop upload");
			}
			else
			{
				// Only these two messages reach the caller as IOException; any other goes to
				// ErrorManager.
				if("Connection reset by peer: socket write error".equals(ioe.getMessage())){
					//Throw the error to the caller module
					throw ioe;
				}

				if("No space left on device".equals(ioe.getMessage())){

					//No more space is left.
					//Throw the error to the caller module
					throw ioe;
				}
				else{

					LOGGER.debug("IOException : " + ioe.getMessage());
					ErrorManager.manageUnrecoverableException(ioe);
				}
			}
		}

		catch (Throwable e)
		{
			LOGGER.fatal("StreamHelper fatal !",e);
			// Only unchecked exceptions and errors reach here, since IOException is caught above;
			// they are logged and rethrown unchanged.
			throw e;
		}
		LOGGER.debug("StreamHelper --> END");
	}



	public OutputStream getOutputStream()
	{
		return this.os;
	}



	public void stopExecution()
	{
		this.bMustStop = true;
	}


	public long getBytesTransferred() {
		return bytesTransferred;
	}



	/*****************************************************************************
	 *                                                                           *
	 * Listener Section                                                          *
	 *                                                                           *
	 ****************************************************************************/
	public void addListener ( TransfertListener listener )
	{
		this.listeners.add ( listener );
	}

}
