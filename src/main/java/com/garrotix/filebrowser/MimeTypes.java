package com.garrotix.filebrowser;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
			
	  // Our private HashMap
	  private static Map<String, String> mMimeTypes = new HashMap<String, String>();

	  // And a simple put method
	  public void put(String extension, String type)
	  {
	    type = type.toLowerCase();
	    mMimeTypes.put(extension, type);
	  }

	  /**
	   * The extension includes its leading dot, so ".PNG" asks the platform map for "PNG"; the
	   * table below is checked only when that lookup fails.
	   */
	  public static String getMimeType(String filename)
	  {
	    // Grab the extension
	    String extension = getExtension(filename);
	    
	    if (extension.length() > 0)
	    {
	      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
	      
	      if (type != null)
	        return(type); 
	    }
	    
	    // Convert to lowercase to keep things consistent
	    extension = extension.toLowerCase();
		
	    // Search our HashMap we built
	    String type = mMimeTypes.get(extension);
	    
	    // If we have one return it, otherwise return default */*
	    if (type != null)
	      return (type);
	    else
	      return("*/*");
	    
	  }
	  
	  public static String getExtension(String filename)
	  {
	    // Try and extract the extension of the file
	    if (filename == null)
	      return(null);
	    
	    // Find the last occurence of . in the filename passed
	    int dot = filename.lastIndexOf(".");
	    
	    // If we get it
	    if (dot >= 0)
	      return(filename.substring(dot));
	    else
	      return("");
	  }

}
