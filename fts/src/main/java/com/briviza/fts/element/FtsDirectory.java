package com.briviza.fts.element;

/**
 * This represents a directory element
 *
 */
public class FtsDirectory extends FtsDirElement
{
	/**
	 * Label of the element DIR 
	 */
	public static final String TYPE = "DIR";


	/**
	 * Leaves the full path null until setFullPath is called.
	 */
	public FtsDirectory() {
	}
	
	public FtsDirectory(final String _fullPath) {
		super(_fullPath);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}
}
