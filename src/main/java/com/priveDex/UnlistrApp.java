/*
 * Application subclass that, when the process starts, loads a native library, builds the Settings
 * and Database objects and hands them out through static getters. It also holds process-wide
 * static flags and counters that other components read and write. The getters read fields set in
 * onCreate, so they must not be called before onCreate has run.
 */
package com.priveDex;

import android.app.Application;
import android.view.ViewConfiguration;

import com.priveDex.content.Database;
import com.priveDex.content.Settings;

import java.lang.reflect.Field;

public class UnlistrApp extends Application {

	private static UnlistrApp context;
	
	/**
	 * Process-wide flags with no synchronisation; UnsubscribeService sets isServiceUnsubscribe,
	 * and reads and clears isUnsubscribing to queue a new run behind one already running.
	 */
	public static boolean isServiceScanning = false;
	public static boolean isInResultsScreen = false;
	public static boolean isScanning = false;
	public static boolean isUnsubscribing = false;
	public static boolean isServiceUnsubscribe = false;
	
	
	public static long fetchHeaders=0,
			           fetchMessages=0,
			           fetchRules=0,
			           processHeaders = 0,
			           processMessages = 0;
	
	private Settings mSettings;
	private Database mDatabase;

    private static UnlistrApp sApp;      
        
    public static Settings getSettings() {
        return sApp.mSettings;
    }
    
    public static Database getDb() {
        return sApp.mDatabase; 
    }
    public static UnlistrApp getContext(){
    	return context; 
    }

    @Override
    public void onCreate() {
        super.onCreate();
Logger.v();        
        // The native library is loaded once per process here, ahead of any component that calls
        // its native methods.
        System.loadLibrary("chilkat");
        
        sApp = this;
        mSettings = Settings.init(this);
        mDatabase = new Database(this);
        context = this;
        useActionBarMenuHack();
  
    }

	/**
	 * Uses reflection to set the private sHasPermanentMenuKey field of the shared
	 * ViewConfiguration to false, so the framework reports no hardware menu key and shows the
	 * action bar overflow menu; any failure, such as the field not existing, is swallowed and the
	 * default stays.
	 */
	private void useActionBarMenuHack() {
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception ex) {
		    // Ignore
		}
	}



}
