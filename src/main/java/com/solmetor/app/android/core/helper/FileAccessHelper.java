/*
 * Builds File objects and opens file streams for app-private and shared storage through thin
 * static wrappers over android.os.Environment, Application and java.io. The shared-directory path
 * is the only one with extra logic: getExternalStorageDirectory resolves the Documents directory
 * through getExternalStoragePublicDirectory, which creates the folder if it is missing before
 * returning it.
 */
package com.solmetor.app.android.core.helper;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * helper class for file access.
 *
 */
public class FileAccessHelper {

    /**
     * Yields the platform's directory-type constant, which getExternalStorageDirectory passes on
     * to getExternalStoragePublicDirectory.
     */
    public static String getEnvironmentDocuments(){
        return Environment.DIRECTORY_DOCUMENTS;
    }


    public static File getExternalStoragePublicDirectory(String dir){
        File destFolder =  Environment.getExternalStoragePublicDirectory(dir);
        // Creates the folder together with any missing parents, so callers can write into the
        // returned directory straight away.
        if (destFolder!=null && !destFolder.exists()){
            destFolder.mkdirs();
        }
        return destFolder;
    }

    public static File getExternalStorageDirectory(){
        return getExternalStoragePublicDirectory(getEnvironmentDocuments());
    }

    /**
     * get file on external storage
     */
    public static File getExternalFile(Application app, String type, String name) throws NullPointerException {
        // If getExternalFilesDir returns null, the two-argument File constructor treats name as a
        // path with no parent.
        return  new File(app.getExternalFilesDir(type), name );
    }

    public static File getInternalFile(Application app, String name) throws NullPointerException {
        return  new File(app.getFilesDir(), name );
    }

    public static File getFile(File parent, String name) throws NullPointerException {
        return new File(parent, name);
    }

    public static File getFile(String name) throws NullPointerException {
        return new File(name);
    }

    /**
     * With append true, writes go to the end of an existing file; with false, the file is
     * truncated on open.
     */
    public static FileOutputStream getFileOutputStream (String name, boolean append) throws FileNotFoundException, SecurityException {
        return new FileOutputStream(name, append);
    }

    public static FileOutputStream getFileOutputStream (File filePath) throws FileNotFoundException, SecurityException {
        return new FileOutputStream(filePath);
    }

    public static FileInputStream getFileInputStream (File filePath) throws FileNotFoundException, SecurityException {
        return new FileInputStream(filePath);
    }

}
