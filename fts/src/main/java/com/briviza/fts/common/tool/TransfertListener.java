package com.briviza.fts.common.tool;

/**
 * This interface is notified of the progress of a stream transfer.
 * Each transferred block starts an update of this listener.
 * 
 */
public interface TransfertListener
{
	/**
	 * Increment the number of bytes transferred.
	 *
	 * @param nbRead number of read bytes
	 */
	public void incrementBytesTransferred(final long nbRead);
}
