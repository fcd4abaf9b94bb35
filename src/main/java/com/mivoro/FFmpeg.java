/*
 * Wraps native ffmpeg and ffprobe entry points loaded through JNI, turning a space-separated
 * command template into an argument vector and running it synchronously. A command goes from
 * execute or ffprobe through replaceFiles, which swaps SOURCE and TARGET tags for real paths, to
 * the native call, with the tool name prepended. During a run, native stdout is redirected into a
 * progress file whose path is static, so every instance and the static readers share it.
 * getProgress reads that file's last line, and readLogFileToHashMap parses it as bracketed
 * sections of key=value lines.
 */
package com.mivoro;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TreeMap;

public class FFmpeg {

	/**
	 * Runs the native test hook first, then returns the native version string.
	 */
	String getFFVersion(){
		testMe();
		return getVersion();
	}
	
/////////////////////////////////////////////
//  Static Area
/////////////////////////////////////////////
	static //Class init
	{
		// If any of the three libraries fails to link, the stack trace is printed and ffmpeg and
		// ffmpeg_interface are loaded again without the C++ library. A second link failure is not
		// caught there and propagates out of class initialisation.
		try {			
			// Load the C++ Standard library
			System.loadLibrary("gnustl_shared");
			
			//FFMpeg
			System.loadLibrary("ffmpeg");
	
			//JNI C wrapper
			System.loadLibrary("ffmpeg_interface");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			
			//FFMpeg
			System.loadLibrary("ffmpeg");
	
			//JNI C wrapper
			System.loadLibrary("ffmpeg_interface");
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}
	
	//Test method
	public static native void testMe();

	//Utility functions
	public static native String getVersion();
	/**
	 * Called with a one-element array holding the progress file path; closeSTDOUT ends the
	 * redirection.
	 */
	private static native boolean redirectSTDOUT(String[] strArr);
	private static native void closeSTDOUT();
	private static native boolean redirectSTDERR(String[] strArr);
	private static native void closeSTDERR();

	//Progress file
	private static String m_strProgressFile = "/tmp/render_progress.txt";
	
	public static String getProgressFile() {
		return m_strProgressFile;
	}
	
	/**
	 * Deletes any file already at the new path, so leftover output there is not read as progress.
	 */
	public static void setProgressFile(String strProgressFile) {
		m_strProgressFile = strProgressFile;
		
		//Clean up the previous file
		cleanProgressFile();
	}
	
	public static void cleanProgressFile() {
		File ff = new File(m_strProgressFile);
		if (ff.exists())
			ff.delete();
	}
	
	public static double getProgress() {
		double dProgress = 0.0;
		
		File ff = new File(m_strProgressFile);
	    if (ff.exists())
	    {
	    	String strLine = tail(ff, 1);
	    	if ((null != strLine) && !strLine.isEmpty())
	    	{
	    		//The progress value is the middle of three " : " separated fields
	    		String strToken[] = strLine.split(" : ");
	    		if (strToken.length == 3) {
	    			// For example, the last line "frame : 42.5 : x" gives 42.5. Any other field
	    			// count leaves 0.0, and a non-numeric middle field throws
	    			// NumberFormatException.
	    			dProgress = Double.valueOf(strToken[1].trim()).doubleValue();
	    		}
	    	}
	    }
	    
		return dProgress;
	}
	
/////////////////////////////////////////////
//  Instance Area
/////////////////////////////////////////////
	private void replaceFiles(String[] strArr, String strSource, String strTarget) {
		//Replace SOURCE and TARGET tags with the correct file names
		for (int i=0; i<strArr.length; i++)
		{
			String strTail = "";
			// A token starting with a tag becomes the path plus what followed the tag, so
			// SOURCE.wav with source /sd/in gives /sd/in.wav. The array is changed in place.
			if (strArr[i].startsWith("SOURCE")) {
				if (strArr[i].length() > 6)
					strTail = strArr[i].substring(6);
				strArr[i] = strSource + strTail;
			}
			if (strArr[i].startsWith("TARGET")) {
				if (strArr[i].length() > 6)
					strTail = strArr[i].substring(6);
				strArr[i] = strTarget + strTail;
			}
		}
	}
	
	public boolean execute(String strCmd, String strInputFile, String strOutputFile) {
		// Repeated spaces would leave empty tokens, which are dropped. Paths are substituted only
		// after splitting, so they may contain spaces.
		String strArr[] = strCmd.split(" ");
		
		ArrayList<String> argList = new ArrayList<String>();
		for (int i=0; i<strArr.length; i++) {
			if (!strArr[i].isEmpty())
				argList.add(strArr[i]);
		}
		
		strArr = argList.toArray(new String[0]);
		replaceFiles(strArr, strInputFile, strOutputFile);
		
		return execute(strArr);
	}
	
	public boolean execute(String[] strCommand) {
		// The tool name goes at index 0, giving the native side an argv-style array.
		String[] strCmd = new String[strCommand.length + 1];
		strCmd[0] = "ffmpeg";
		System.arraycopy(strCommand, 0, strCmd, 1, strCommand.length);
		
		//remove existing progress file
		File ff = new File(m_strProgressFile);
		if (ff.exists())
			ff.delete();
		
		// Redirection starts on its own thread, and run is called without waiting for it.
		Thread thread = new Thread() {
		    @Override 
		    public void run() {
		    	redirectSTDOUT(new String[] {m_strProgressFile});
		    }
		};
		thread.start();
		
		boolean bResult = run(strCmd);
		
		closeSTDOUT();
		
		return bResult;
	}

	public boolean ffprobe(String strCmd, String strInputFile, String strOutputFile) {
		String strArr[] = strCmd.split(" ");
		
		ArrayList<String> argList = new ArrayList<String>();
		for (int i=0; i<strArr.length; i++) {
			if (!strArr[i].isEmpty())
				argList.add(strArr[i]);
		}
		
		strArr = argList.toArray(new String[0]);
		replaceFiles(strArr, strInputFile, strOutputFile);
		
		return exec_ffprobe(strArr);
	}
	
	public boolean exec_ffprobe(String[] strCommand) {
		String[] strCmd = new String[strCommand.length + 1];
		strCmd[0] = "ffprobe";
		System.arraycopy(strCommand, 0, strCmd, 1, strCommand.length);
		
		//remove existing progress file
		File ff = new File(m_strProgressFile);
		if (ff.exists())
			ff.delete();
		
		//Redirect native stdout to the progress file in a separate thread
		Thread thread = new Thread() {
		    @Override 
		    public void run() {
		    	redirectSTDOUT(new String[] {m_strProgressFile});
		    }
		};
		thread.start();
		
		boolean bResult = ffprobe(strCmd);
		
		closeSTDOUT();
		
		
		try {
			// Waits half a second after closing the redirect; an interrupt just ends the wait
			// early.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		
		
		return bResult;
	}

private native boolean run(String[] strArr);
private native boolean ffprobe(String[] strArr);
private native boolean pause();
private native boolean cont();
private native boolean cancel();

/**
 * Sections are numbered by one counter across all sections, so [STREAM], [STREAM], [FORMAT] become
 * STREAM1, STREAM2, FORMAT3. A line codec_name=h264 in the second section is stored as
 * STREAM2:codec_name. A read error returns whatever was collected.
 */
public TreeMap<String, String> readLogFileToHashMap() {
	TreeMap<String, String> tmResult = new TreeMap<String, String>();
	
	//Read the progress file
	File ff = new File(m_strProgressFile);
    
    try {
	    FileInputStream  fstream = new FileInputStream(ff);
	    Scanner scn = new Scanner(fstream);
	    
	    int iCount = 0;
	    String strSection = "";
	    while (scn.hasNextLine()) {
	    	String strLine = scn.nextLine();
	    	
	    	int iIdx = strLine.indexOf('[');
	    	if (iIdx == 0) {
	    		if (strLine.charAt(1) == '/') {
	    			continue;
	    		} else {
	    			strSection = strLine.substring(1, strLine.length() - 1);
	    			iCount++;
	    		}
	    	} else {
	    		iIdx = strLine.indexOf('=');
	    		// A line without '=', or starting with it, is ignored. A key=value line before any
	    		// section gets a key like 0:name.
	    		if (iIdx > 0) {
	    			String strKey = strLine.substring(0, iIdx);
	    			String strValue = strLine.substring(iIdx + 1);
	    			tmResult.put(strSection + iCount + ":" + strKey, strValue);
	    		}
	    	}
	    }
	    fstream.close();
    } catch (IOException e) {
    }
	  
	return tmResult;
}

/**
 * These three wrappers discard the native boolean results.
 */
public void pauseExecution() {
	pause();
}

public void continueExecution() {
	cont();
}

public void cancelExecution() {
	cancel();
}

public static String tail (File f, int lines)
{
    RandomAccessFile fileHandler = null;
    try {
        fileHandler = 
            new RandomAccessFile( f, "r" );
        // This is the index of the last byte. An empty file gives -1, so the loop is skipped and
        // "" is returned.
        long fileLength = fileHandler.length() - 1;
        StringBuilder sb = new StringBuilder();
        int line = 0;

        for( long filePointer = fileLength; filePointer != -1; filePointer-- ){
            fileHandler.seek( filePointer );
            int readByte = fileHandler.readByte();

            // A line feed as the final byte, or a carriage return in the last two bytes, is not
            // counted. A trailing line break therefore stays in the result rather than ending the
            // scan.
            if( readByte == 0xA ) {
                if (filePointer < fileLength)
                    line = line+1;
            }
            else if( readByte == 0xD ) {
                if (filePointer < fileLength-1)
                    line = line+1;
            }

            if (line >= lines) {
                break;
            }

            // Each byte becomes one char, collected backwards and reversed afterwards.
            sb.append( ( char ) readByte );
        }

        String lastLine = sb.reverse().toString();
        Log.e("FFMpeg", "LAST_LINE : " + lastLine);
        
        return lastLine;
    } catch( FileNotFoundException e ) {
        e.printStackTrace();
        return null;
    } catch( IOException e ) {
        e.printStackTrace();
        return null;
    }
    finally {
        if (fileHandler != null )
            try {
                fileHandler.close();
            } catch (IOException e) {
            }
    }
}
}
