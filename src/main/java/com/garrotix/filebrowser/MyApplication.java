/*
 * Application subclass whose startup only defers to the default onCreate.
 */
package com.garrotix.filebrowser;

import android.app.Application;

public class MyApplication extends Application{
	
    @Override
    public void onCreate() {
 
        super.onCreate();
    }
    

 
}
