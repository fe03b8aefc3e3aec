package bxl.lta.utils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Cette classe est charg&eacute;e de charger le contenu d'un fichier properties en one-shot
*/

public class PropertyReader 
{
	protected static LoggerFunctions log = LoggerFunctions.getSingleton();
	/**
	    * la table de correspondance clef valeur est une table associ&eacute;e &agrave; un fichier properties
	    * Les tables de correspondance des fichiers properties lu sont toutes stock&eacute;s dans propertiesTable
	    */
	    private static Hashtable<String, Hashtable<String, String>> propertiesTable;
	    
		
	/**
	 * This is a ResourceBundle base name, so it names conf/BelugaXLLta.properties on the
	 * classpath, a different file from the one FtsManager reads from the working folder.
	 */
	public static final String AIFBelugaXLLTA = "conf/BelugaXLLta";
	public static HashMap<String,List<String>> regexMap = null;
	
	
    /**
	     * Cette fonction permet de r&eacute;cup&eacute;rer une valeur stock&eacute;e dans un fichier properties associ&eacute; &agrave; une clef
	     * @param  thePropertyName le nom de la propri&eacute;t&eacute; &agrave; r&eacute;cup&eacute;rer
	     * @param  thePropertiesFileName le nom du fichier properties
	     * @return la valeur associ&eacute; &agrave; la clef
	     * @throws IOException
	     */
	    public static String getProperty(String thePropertyName, String thePropertiesFileName) throws IOException 
	    {        
	           
	        // Each bundle is loaded once per process and kept in the static table. Environment
	        // values are substituted at load time, so later changes show only after
	        // cleanProperties.
	        if(propertiesTable == null)
	        {
	            // Cas o&ugrave; aucune propri&eacute;t&eacute; n'a &eacute;t&eacute; charg&eacute;e
	            propertiesTable = new Hashtable<String, Hashtable<String, String>>();
	        }
	        if(!propertiesTable.containsKey(thePropertiesFileName))
	        {
	            // Cas o&ugrave; thePropertiesFileName est nouveau
	            // On le r&eacute;cupere
	            Hashtable<String, String> newProperties = new Hashtable<String, String>();            
	            // A missing bundle throws MissingResourceException, which is unchecked, rather
	            // than IOException. The default locale may select a localised variant.
	            ResourceBundle bun = ResourceBundle.getBundle(thePropertiesFileName
	                    , Locale.getDefault());
	            Enumeration<String> keys = bun.getKeys();
	            while(keys.hasMoreElements())
	            {
	                String currentKey = keys.nextElement();
	                newProperties.put(currentKey, getValueFromEnv(bun.getString(currentKey)));
	            }
	            
	            propertiesTable.put(thePropertiesFileName, newProperties);
	        }
	        //Attention : La table de correspondance pour une proprit&eacute; donn&eacute; nexiste pas forcement
	        String s = propertiesTable.get(thePropertiesFileName).get(thePropertyName);
	        if (s == null)
	        {
	        	// A missing key is an IOException, e.g. "Undefined property fts_host in
	        	// conf/BelugaXLLta.properties".
	        	throw new IOException("Undefined property " + thePropertyName+" in "+thePropertiesFileName+".properties");
	        }
	        // Trimming happens after substitution, so blanks around the written value are dropped.
	        return s.trim();
	    }
	  
  
    /** 
      * This function is used to clear the loaded properties
    */
	public static void cleanProperties()
	{
		if (propertiesTable != null)
		{
			propertiesTable.clear();
		}
	}
	
	 /** 
      * This function is used to read the environment variables based on the path ex: $YEAR/$day/destination/$field1
      * 
      * @param key Retrieve the value for a given key
      * @return  String the full path for the key value
    */
	public static String getValueFromEnv(String key)
	{
		String sVariableValue = null;
		if (key.startsWith("$"))
		{
			if (key.contains("/")||key.contains("\\"))
			{
				String replacedPath = key;
				String[] str = key.split("/");
				if (str.length == 1)
				{
					// no forward slash: the separators are backslashes
					str = key.split("\\\\");
				}
				
				for (String s : str)
				{
					if (s.startsWith("$"))
					{
						sVariableValue = System.getenv(s.substring(1,s.length()));
						if (sVariableValue!=null)
						{
							log.AddSimpleMessage("Env variable "+s+" value is : "+sVariableValue);
							// String.replace changes every occurrence of the segment text in the
							// whole value, not only this segment.
							replacedPath = replacedPath.replace(s, sVariableValue);
						}
					}
				}
				
				// Written only at trace level 4.
				log.AddSimpleMessage("Complete path for " + key+" is : "+replacedPath,4);
				
				return replacedPath;
			}
			else
			{
				// a variable that is not set stays as written, as in a path
				sVariableValue = System.getenv(key.substring(1,key.length()));
				return sVariableValue != null ? sVariableValue : key;
			}
		}
		
		return key ;
	}

	public static String getPropertyFromBelugaXLLta(String key) throws IOException
	{
		return getProperty(key, AIFBelugaXLLTA);	
	}
}
