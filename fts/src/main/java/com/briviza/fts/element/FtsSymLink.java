package com.briviza.fts.element;

/**
 * This represents a sym link element
 *
 */
public class FtsSymLink extends FtsDirElement
{
	/**
	 * Label of the element LINK 
	 */
	static String TYPE = "LINK";

	/**
	 * Full path to the target of the link
	 */
	private String m_targetFullPath;
	
	
	/**
	 * Both the link path and the target stay null until the setters are called.
	 */
	public FtsSymLink() {
	}
	
	/**
	 * The link path becomes the base full path. The target is stored separately and is neither
	 * resolved nor checked here.
	 */
	public FtsSymLink(final String _linkFullPath, final String _targetFullPath) {
		super(_linkFullPath);
		m_targetFullPath = _targetFullPath;

	}



	@Override
	public String getType()
	{
		return TYPE;
	}
	/**
	 * Full path to the target of the link
	 * @return the m_targetFullPath
	 */
	public String getTargetFullPath()
	{
		return m_targetFullPath;
	}

	/**
	 * Full path to the target of the link
	 * @param targetFullPath the m_targetFullPath to set
	 */
	public void setTargetFullPath(String targetFullPath)
	{
		m_targetFullPath = targetFullPath;
	}


}
