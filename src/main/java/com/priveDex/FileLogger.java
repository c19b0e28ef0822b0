/*
 * Writes a plain-text debug log to a fixed file in external storage. open must run first: it sets
 * the stream and the isOpened flag, and every log method does nothing before that or after close.
 * Each write is flushed at once, so the file holds everything written up to a crash.
 */
package com.priveDex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class FileLogger
{
    FileOutputStream fStream;
    PrintStream writer;
    boolean isOpened = false;
    Context context;

    /**
     * Reads the context stored by open, then writes the logger and app versions followed by OS and
     * device details.
     */
    public void logHeader(){
        if(isOpened){
            final String loggerVersionString = "1";
            final String internalVersionString = "1.1.1.t3"; 

            log("Unlistr file debug logger created");
            log("Logger version: " + loggerVersionString);
            try {
                // If the package lookup fails, a fixed line is logged in place of the version
                // name.
                log("Unlistr public version: "  + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                log("Public version fetching failed");
            }
            log("Unlistr internal version: "  + internalVersionString);


            String s = "Debug-infos:";
                s += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
                s += "\n OS API Level: " + android.os.Build.VERSION.SDK;
                s += "\n Device: " + android.os.Build.DEVICE;
                s += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

            log(s);
        }
    }

    public void open(Context c){
        this.context = c;
        try{
            // FileOutputStream without append mode truncates the file, so each open starts a fresh
            // log. If creation fails, isOpened stays false and all later calls are silent.
            fStream=new FileOutputStream(Environment.getExternalStorageDirectory()+"/Unlistr.debug.log");
            writer = new PrintStream(fStream);
            isOpened=true;
        }catch ( Exception e){
        	e.printStackTrace();
        }
    }

    public void logStackTrace(Throwable t){
        if(isOpened){
            t.printStackTrace(writer);
            writer.flush();
        }
    }

    public void logCurrentStack(){
        if(isOpened){
            // A new, unthrown Exception captures the current call stack.
            Exception e = new Exception();
            e.printStackTrace(writer);
            writer.flush();
        }
    }

    public void log(String str){
        if(isOpened){
            writer.print(str);
            writer.println();
            writer.flush();
        }
    }

    /**
     * Also works without a prior open, since a null writer is skipped; afterwards log calls are
     * ignored until open succeeds again.
     */
    public void close(){
        if(writer != null)
            writer.close();
        isOpened=false;
    }

}
