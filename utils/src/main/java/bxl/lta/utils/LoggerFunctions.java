package bxl.lta.utils;

import java.util.Date;

/*******************************************************************************
 * LoggerFunctions is the object containing the Utils functions
 * for the Trace
 ******************************************************************************/
public class LoggerFunctions
{	
	// Attribut contenant l'unique instance de la classe
	private static volatile LoggerFunctions Singleton = null;
	
	private int	OutputTraceLevel = 0;
	private int	Tab = 0;
	
	private static final String DefaultBoxSize = "###########################################################################################################################################";
	private static final String DefaultSeparatorSize = "# -----------------------------------------------------------------------------------------------------------------------------------------";
	private static final String DefaultBlockTabulation = "#   ";
	private static final String DefaultMessageTabulation = "  ";

  	/**
	 * Returns the unique instance
	 * @return LoggerFunctions
	 */
	public static LoggerFunctions getSingleton()
	{
      // The field is volatile, so this unlocked check only ever sees a fully constructed instance;
      // the lock is taken only while it is still null.
      if (Singleton == null) 
      {
    	  synchronized(LoggerFunctions.class)
    	  {
    		  // Checked again under the lock so that two threads racing past the first check
    		  // create only one instance.
    		  if (Singleton == null) 
    		  {
    			  Singleton = new LoggerFunctions();
    		  }
    	  }
      }
      return Singleton;
	}
 
	/**
	 * Private constructor
	 */
	private LoggerFunctions()
	{
	}
	
	//=============================================================================================================
	// Service
	//=============================================================================================================	
	/**
	 * ChangeTraceLevel
	 * @param iNewTraceLevel int
	 */
	public void ChangeTraceLevel(int iNewTraceLevel)
	{
		OutputTraceLevel = iNewTraceLevel;
	}
	
	/**
	 * Add an empty line
	 */
	public void AddEmptyLine()
	{
		AddMessage("#", OutputTraceLevel);
	}
	
	/**
	 * Add a simple Message
	 * @param iText String
	 */
	public void AddSimpleMessage(String iText)
	{
		AddMessage(DefaultBlockTabulation + iText, OutputTraceLevel);
	}
	
	/**
	 * Add a simple Message
	 * @param iText String
	 * @param iTraceLevel int
	 */
	public void AddSimpleMessage(String iText, int iTraceLevel)
	{
		String strPt = "";
		AddMessage(DefaultBlockTabulation+strPt + iText, iTraceLevel);
	}
	
	/**
	 * Add a partial Message, printed without line break when it is the first part
	 * @param iText String
	 * @param iFirstMessage boolean
	 */
	public void AddPartialMessage (String iText, boolean iFirstMessage)
	{
		AddPartialMessage (iText, iFirstMessage, OutputTraceLevel);
	}

	public void AddPartialMessage (String iText, boolean iFirstMessage,int iTraceLevel)
	{
		AddPendingMessage(iText, iFirstMessage,iTraceLevel);
	}
	
	/**
	 * Create a Block with a message
	 * @param iText String
	 */
	public void StartBlock(String iText)
	{
		StartBlock(iText, OutputTraceLevel);
	}

	/**
	 * Create a Block with a message
	 * @param iText String
	 * @param iTraceLevel int
	 */
	public void StartBlock(String iText, int iTraceLevel)
	{
		// Tab is raised even when the level filter hides the header, so the nesting stays in step
		// with EndBlock, which always lowers it.
		Tab ++;
		// A message prints only when its level is at or below the current output level; with the
		// default of 0, only levels of 0 or less appear.
		if (OutputTraceLevel >= iTraceLevel)
		{
			Block(iTraceLevel);
			AddMessage("# " + iText, iTraceLevel);
			AddSeparator(iTraceLevel);
		}
	}

	/**
	 * Indicate which operation is started
	 * Add also the date of the operation
	 * @param iText String
	 */
	public void AddOperation(String iText)
	{
		AddOperation(iText, OutputTraceLevel);
	}	
	
	/**
	 * Indicate which operation is started
	 * Add also the date of the operation
	 * @param iText String
	 * @param iTraceLevel int
	 */
	public void AddOperation(String iText, int iTraceLevel)
	{
		if (OutputTraceLevel >= iTraceLevel)
		{
			AddEmptyLine();
			AddSeparator(iTraceLevel);
			AddMessage("# " + iText + " [" + new Date().toString() + "]", iTraceLevel);
			AddSeparator(iTraceLevel);
		}
	}	
	
	public void EndAllBlock()
	{
		// Stops at Tab 1, so the outermost block is left open.
		while (Tab > 1)
		{
			AddEmptyLine();
			// Passing the current output level means closing rules always print, whatever level
			// the blocks were opened with.
			Block(OutputTraceLevel);
			Tab --;
		}
	}
	
	/**
	 * Close the current Block
	 */
	public void EndBlock()
	{
		EndBlock(OutputTraceLevel);
	}	
	
	/**
	 * Close the current Block
	 * @param iTraceLevel int
	 */
	public void EndBlock(int iTraceLevel)
	{
		// The blank line always prints and Tab is always lowered, whatever the level.
		AddEmptyLine();
		Tab --;
	}	
	
	/**
	 * Add an error with "ERROR" as a block name
	 * @param iText String
	 */
	public void AddError(String iText)
	{
		AddSimpleBox("ERROR", iText, OutputTraceLevel);
	}

	public void AddError(String iText, int iTraceLevel)
	{
		AddSimpleBox("ERROR", iText, iTraceLevel);
	}

	/**
	 * Add an warning with "WARNING" as a block name
	 * @param iText String
	 */
	public void AddWarning(String iText)
	{
		AddSimpleBox("WARNING", iText, OutputTraceLevel);
	}

	public void AddWarning(String iText, int iTraceLevel)
	{
		AddSimpleBox("WARNING", iText, iTraceLevel);
	}
	
	/**
	 * Add a line
	 */
	public void AddSeparator()
	{
		AddSeparator(OutputTraceLevel);
	}
	
	/**
	 * Add a line
	 * @param iTraceLevel int
	 */
	public void AddSeparator(int iTraceLevel)
	{
		if (OutputTraceLevel >= iTraceLevel)
		{
			// Check the size of the line (size of Tab * Tabulation)
			int SizeTab = DefaultBlockTabulation.length() * Tab;
			String Separator = "";
			if (DefaultSeparatorSize.length() >= SizeTab)
			{
				// The rule shrinks by four characters per Tab level while the indent adds (Tab -
				// 1) * 4, so nested rules keep the same right edge. With Tab 2, the rule loses 8
				// characters and gains a 4 character indent. If the indent exceeds the rule's
				// length, no rule is drawn and only the indent prints.
				Separator = DefaultSeparatorSize.substring(0, DefaultSeparatorSize.length()-SizeTab);
			}
			AddMessage(Separator, iTraceLevel);
		}
	}

	//=============================================================================================================
	// Private service
	//=============================================================================================================
	/**
	 * Print the message on the console
	 * @param iText String
	 * @param iTraceLevel int
	 */
	private void AddMessage(String iText, int iTraceLevel)
	{
		if (OutputTraceLevel >= iTraceLevel)
		{
			// Add Tabulation in front of the message
			String FormattedText = AddTabInMessage (iText);

			OutputConsole(FormattedText);
		}
	}
	/**
	 * Print the message on the console, without line break for the first part
	 * @param iText String
	 * @param iFirstMessage boolean
	 * @param iTraceLevel int
	 */
	private void AddPendingMessage(String iText,boolean iFirstMessage, int iTraceLevel)
	{
		if (OutputTraceLevel >= iTraceLevel)
		{
			// Continuation parts are printed as given, with no indent.
			String FormattedText = iText;
			// Add Tabulation in front of the message
			if (iFirstMessage)
			{
				FormattedText = AddTabInMessage (DefaultBlockTabulation + iText);
				// The first part is printed without a line break; the next non-first part, or any
				// other output, continues on that same line.
				OutputPendingConsole(FormattedText);
			}
			else
			{
				OutputConsole(FormattedText);
			}
		}
	}

	/**
	 * Add a block to indicate a new part inside the file
	 * @param iTraceLevel int
	 */
	private void Block(int iTraceLevel)
	{
		if (OutputTraceLevel >= iTraceLevel)
		{
			// Check the size of the line (size of Tab * Tabulation)
			int SizeTab = DefaultBlockTabulation.length() * Tab;
			String Box = "";
			if (DefaultBoxSize.length() >= SizeTab)
			{
				Box = DefaultBoxSize.substring(0, DefaultBoxSize.length()-SizeTab);
			}
			AddMessage(Box, iTraceLevel);
		}
	}
	
	/**
	 * Add a Simple Box around the message
	 * @param iType String
	 * @param iText String
	 * @param iTraceLevel int
	 */
	private void AddSimpleBox(String iType, String iText, int iTraceLevel)
	{
		if (OutputTraceLevel >= iTraceLevel)
		{
			// Errors and warnings appear as a timestamped operation header followed by the text.
			AddOperation(iType, iTraceLevel);
			AddSimpleMessage(iText, iTraceLevel);
		}
	}
	
	private String AddTabInMessage (String iText)
	{
		// Add Tabulation in front of the message
		String OutputText = "";
		// Starts at 1, so Tab 0 or 1 gives no indent and Tab 3 gives two "#   " prefixes.
		for (int i = 1; i < Tab; ++ i)
		{
			OutputText += DefaultBlockTabulation;
		}
		OutputText += iText;

		return OutputText;
	}	
	
	private void OutputConsole(String iLine)
	{
		System.out.println(iLine);
	}
	private void OutputPendingConsole(String iLine)
	{
		System.out.print(iLine);
	}
}
