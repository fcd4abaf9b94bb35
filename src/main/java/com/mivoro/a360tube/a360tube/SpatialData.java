package com.mivoro.a360tube.a360tube;

import android.util.Log;

public class SpatialData {
    final static String TAG = "SpatialData";

    static {
        // Loaded once when the class initializes, so the native methods below can be bound before
        // any instance calls them.
        System.loadLibrary("spatial-media");
    }

    /**
     * Invokes native spatial data writer.
     *
     * @param   - strVideoFileNameIn, strVideoFileNameOut
     * @return  - true if operation is successful
     */
    public boolean writeSpatialData(String strVideoFileNameIn, String strVideoFileNameOut) {

        try {
            // Laid out like a command line: the first element takes the program-name slot,
            // followed by the flag and the two paths.
            String args[] = { "spatialmedia", "-i", strVideoFileNameIn, strVideoFileNameOut };
            return runSM(args);
        }
        catch (Exception e) {
            Log.e(TAG, "Error: Could not write Spatial data to file.");
            return false;
        }
    }

    /**
     * Asks the native library whether the file already carries spatial data.
     *
     * @param   - strVideoFileName
     * @return  - true if spatial data is present
     */
    public boolean hasSpatialData(String strVideoFileName) {

        try {
            return hasSM(strVideoFileName);
        }
        catch (Exception e) {
            Log.e(TAG, "Error: Could not write Spatial data to file.");
            return false;
        }
    }

    /**
     * native method invocation
     *
     * @param  args - command line style arguments for the native tool
     */
    private native boolean runSM(String args[]);
    /**
     * Returns whether the file already carries spatial data.
     */
    private native boolean hasSM(String strVideoFileName);
}
