package com.briviza.fts.element;

/**
 * This represents a file element
 *
 */
public class FtsFile extends FtsDirElement
{
	/**
	 * Label of the element FILE 
	 */
	public static final String TYPE = "FILE";
	
	/**
	 * Leaves the full path null until setFullPath is called.
	 */
	public FtsFile() {
	}
	
	public FtsFile(final String _fullPath) {
		super(_fullPath);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}
}
