/*
 * Collects FtsDirElement items in insertion order as an XMLSerializable command output.
 */
package com.briviza.fts.bean;

import com.briviza.fts.element.FtsDirElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommandResponseList implements XMLSerializable
{

	private List	list	= new ArrayList();

	public CommandResponseList()
	{
	}

	public void addItem(FtsDirElement item)
	{
		list.add(item);
	}

	public int size()
	{
		return list.size();
	}

	/**
	 * An index outside 0 to size()-1 throws IndexOutOfBoundsException.
	 */
	public FtsDirElement getItem(int indice)
	{
		return (FtsDirElement) list.get(indice);
	}

	/**
	 * Returns the backing list itself, so changes made through it alter this response.
	 */
	public List toArray()
	{
		return list;
	}

	public Iterator iterator()
	{
		return list.iterator();
	}
}
