package com.briviza.fts.element;

/**
 * Contains all common file elements
 *
 */
public abstract class FtsDirElement
{
	/**
	 * For directories, the full path will finish with "/"<br>
	 * <i>/tmp/toto/ for a directory</i>
	 */
	private String m_fullPath;

	/**
	 * Size of the file
	 */
	private long m_size;
	
	/**
	 * The last modification date of this file (in milliseconds)
	 */
	private long m_lastModificationDate;


	/**
	 * Leaves the path null and both the size and the date at 0 until the setters are called.
	 */
	public FtsDirElement() {
		super();
	}

	/**
	 * The path is stored exactly as given. No trailing "/" is added for directories, so callers
	 * must supply it.
	 */
	public FtsDirElement(final String fullPath) {
		super();
		m_fullPath = fullPath;
	} 

	/**
	 * @return The type of the file
	 */
	abstract String getType();

	/**
	 * For directories, the full path will finish with "/"<br>
	 * <i>/tmp/toto/ for a directory</i>
	 * @return the m_fullPath
	 */
	public String getFullPath()
	{
		return m_fullPath;
	}

	/**
	 * @param fullPath the m_fullPath to set
	 */
	public void setFullPath(String fullPath)
	{
		m_fullPath = fullPath;
	}

	/**
	 * @return the m_size
	 */
	public long getSize()
	{
		return m_size;
	}

	/**
	 * @param size the m_size to set
	 */
	public void setSize(long size)
	{
		m_size = size;
	}


	
	
	/**
	 * The last modification date of this file (in milliseconds)
	 * @return the lastModificationDate
	 */
	public long getLastModificationDate()
	{
		return m_lastModificationDate;
	}

	/**
	 * The last modification date of this file (in milliseconds)
	 * @param lastModificationDate the lastModificationDate to set
	 */
	public void setLastModificationDate(long lastModificationDate)
	{
		m_lastModificationDate = lastModificationDate;
	}

	/**
	 * For example, path /tmp/a, size 12 and date 0 give "[/tmp/a,12,0]". A null path prints as
	 * "null".
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
	    sb.append(m_fullPath);
	    sb.append(",");
	    sb.append(m_size);
	    sb.append(",");
	   	sb.append(m_lastModificationDate);
	    sb.append("]");
	    return sb.toString();
	}
}
