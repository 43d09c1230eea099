/*
 * Reads and writes text files in the app's private storage or its external cache directory, and
 * streams downloads into a cache subfolder while reporting progress. The text methods share
 * lockObject, so only one of them touches files at a time; the streaming write does not take that
 * lock. pauseDownload, resumeDownload and cancelDownload set a shared download state that the
 * streaming write polls before each chunk. cleanUpFiles deletes cache files more than two days
 * old, judged by their last-modified time.
 */
package com.zenretor.android.ubwall.data.providers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zenretor.android.ubwall.data.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

public class FileProvider 
{	
	/**
	 * Compared against file modification times by isOutdated.
	 */
	public static long TWODAYSINMS = 172800000;  //172800000ms = 2 zile in miliseconds
	
	private Object lockObject;
	private Object downloadLockObject;
	/**
	 * The state is not reset when a download ends, so after cancelDownload every later streaming
	 * write aborts at its first chunk until resumeDownload sets it back to 1.
	 */
	private int downloadState; //1 - downloading ongoing, -1 - cancelled, 2 - paused
	
	public FileProvider() 
	{
		lockObject = new Object();
		downloadLockObject = new Object();
		downloadState = 1;
	}   
	
	public String getFileName(String url){
		String fileName = url;
		int slashIndex = url.lastIndexOf('/');
        if (slashIndex != -1) {            
            fileName = url.substring(slashIndex+1);
        }
        return fileName;
	}
	
    public boolean writeToFileExternal(Context context, String content, String fileName)
	{
		boolean ret = false;
		FileOutputStream fOutput = null;
		synchronized (lockObject) 
		{
			try 
			{
				File appRootFolder;
				// Context.getExternalCacheDir exists only from API level 8, so older platforms
				// build the path by hand.
				if (android.os.Build.VERSION.SDK_INT < 8)
					appRootFolder = this.getExternalCacheDir(context);
				else
					appRootFolder = context.getExternalCacheDir(); 						
				if(appRootFolder == null)
					return ret;
				
				File file = new File(appRootFolder, fileName);
				// Deleting and recreating the file makes the write replace any earlier content
				// instead of adding to it.
				if(file.exists())
					file.delete();
				file.createNewFile();
		    	
		    	fOutput = new FileOutputStream(file);
				// Encodes with the platform default charset; the fetch methods decode the same
				// way, so a string round-trips on the same device.
				fOutput.write(content.getBytes());
				fOutput.flush();
								
				ret = true;
			}
			catch (Exception e) 
			{
				
			}
			finally
			{
				if(fOutput != null)
				{
					try 
					{
						fOutput.close();
					} 
					catch (Exception e2) 
					{
						
					}					
				}
			}
		}
		
		return ret;		
	}
	
    public String fetchFromFileExternal(Context context, String fileName)
	{
		String content = null;
		FileInputStream fis = null;
		synchronized (lockObject) 
		{
			try 
			{				
				File appRootFolder;
				if (android.os.Build.VERSION.SDK_INT < 8)
					appRootFolder = this.getExternalCacheDir(context);
				else
					appRootFolder = context.getExternalCacheDir();

				if(appRootFolder == null)
					return content;
				
				File file = new File(appRootFolder, fileName);
				// A missing file or cache directory returns null, the same as a read error, so
				// callers cannot tell these cases apart.
				if(file.exists() == false)
					return content;
				    	
				fis = new FileInputStream(file);
				ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int read;
				while((read = fis.read(buffer)) != -1)
				{
					fileContent.write(buffer, 0, read);
				}
				
				content = fileContent.toString();
			}
			catch (Exception e) 
			{
				
			}
			finally
			{
				if(fis != null)
				{
					try 
					{
						fis.close();
					}
					catch (Exception e2) 
					{
						
					}					
				}
			}
		}
		
		return content;		
	}
	
	public boolean writeToFileInternal(Context context, String content, String fileName)
    {
		boolean ret = false;
		FileOutputStream fos = null;
		synchronized (lockObject) 
		{
			try 
			{				
				// MODE_PRIVATE truncates any existing file, so each call replaces the whole
				// content.
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);     		
				fos.write(content.getBytes());
				fos.flush();
				ret = true;
			}
			catch (Exception e) 
			{
				Log.d("DataAccess.WriteDataToFile", e.toString());
			}
			finally
			{
				if(fos != null){
					try {
						fos.close();
					} catch (Exception e) {
						
					}					
				}
			}
		}
		
	    return ret;
	}
	
	public String fetchFromFileInternal(Context context, String fileName)
	{
		String content = null;
		FileInputStream fis = null;
		synchronized (lockObject) 
		{
			try 
			{				
		    	fis = context.openFileInput(fileName);
		    	ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
		
		    	byte[] buffer = new byte[1024];
		    	int read;
				while((read = fis.read(buffer)) != -1){
				    fileContent.write(buffer, 0, read);
				}
				
				content = fileContent.toString();
			}
			catch (Exception e) 
			{
				Log.d("DataAccess.FetchFromFile", e.toString());
			}
			finally
			{
				if(fis != null){
					try {
						fis.close();
					} catch (Exception e) {
						
					}					
				}
			}
		}
		
	    return content;
	}
	
	/**
	 * Returns the file's last-modified time in milliseconds, or -1 if there is no context, no
	 * files directory, no such file, or an error.
	 */
	long getInternalFileModifiedDate(Context context, String fileName)
	{
    	Date lastModDate = null;
    	long lastModUnixTime = -1;
    	try
    	{
        	if(context != null)
        	{        	   		
        		File filesDir = context.getFilesDir();
        		if(filesDir == null)
        		{
        			// context.getFilesDir() may return null
        			// will call again after a short pause
        			try
        			{
        				Thread.sleep(200);
        			}
        			catch (Exception e) 
        			{
						
					}
        			
            		// Only one retry is made; if the directory is still null the method returns
            		// -1.
            		filesDir = context.getFilesDir();
        		}
        		
            	if(filesDir != null)
            	{
	        		String dir = filesDir.getAbsolutePath();
	        		synchronized (lockObject) 
	    			{
		    			File file = new File(dir, fileName);
		            	if(file.exists())
		            	{
		            		lastModDate = new Date(file.lastModified());        		
		            	}
	    			}
	        		
	        		if(lastModDate != null)
	        			lastModUnixTime = lastModDate.getTime();
            	}        		
        	}
    	}
    	catch (Exception e) 
    	{
			
		}
    	        	
    	return lastModUnixTime;
    }
	
	public void pauseDownload(){
		synchronized (downloadLockObject) {
			downloadState = 2;
		}
	}
	
	public void cancelDownload(){
		synchronized (downloadLockObject) {
			downloadState = -1;
		}
	}
	
	public void resumeDownload(){
		synchronized (downloadLockObject) {
			downloadState = 1;
		}
	}
	
	private int getDownloadState(){
		synchronized (downloadLockObject) {
			return downloadState;
		}
	}
	
	public void deleteFile(String path){
		try { 
		    File file = new File(path); 
		    if(file.exists()){ 
		        file.delete(); 
		    } 
		}
		catch (Exception e) { 
		}
	}
	
	/**
	 * Only the direct children of the folder are checked, and each one older than two days is
	 * deleted. This method takes the context from Configuration, not from the caller.
	 */
	public void cleanUpFiles(String dir){
		File appRootFolder;
		if (android.os.Build.VERSION.SDK_INT < 8){
			appRootFolder = Configuration.getExternalCacheDir();
		}			
		else{
			appRootFolder = Configuration.getAppContext().getExternalCacheDir();
		}	
		
		if(appRootFolder == null)
			return;
		
		long now = new Date().getTime();
		
		try{			
			File file1 = new File(appRootFolder.getPath(), dir);
			if(file1.isDirectory()){
				File[] childFiles = file1.listFiles();
				if(childFiles != null){
					for ( int j = 0; j < childFiles.length; j++ ){ 
						if(isOutdated(now, childFiles[j].lastModified()))
							childFiles[j].delete();
					}
				}					
			}
		}
		catch (Exception e) {
		}
	}
	
	private boolean isOutdated(long now, long lastModified){
    	boolean ret = false;
    	// Outdated means strictly older than two days: with lastModified 1000 and now 172801001
    	// this is true, but with now 172801000 it is false.
    	if(FileProvider.TWODAYSINMS + lastModified < now)
    		ret = true;
    	
    	return ret;
	}
	
	/**
	 * Creates the folder under the cache directory if it is missing, and returns the file's path,
	 * or null if the file is not there or anything fails.
	 */
	public String fileExists(Context context, String filename, String folder){
		String path = null;
		
		try{
			File appRootFolder;
			if (android.os.Build.VERSION.SDK_INT < 8)
				appRootFolder = this.getExternalCacheDir(context);
			else
				appRootFolder = context.getExternalCacheDir(); 						
			if(appRootFolder != null){
				File direct = new File(appRootFolder + "/"+ folder);    

				boolean success = true;
				if(!direct.exists()) {
				    success = direct.mkdir();
				}
				if (success) {
					File file = new File(direct, filename);
			    	if(file.exists())
			    		path = file.getPath();			    	
		    	}
			}							
		}
		catch (Exception e) {
			
		}
		
		return path;
	}
	
    public String writeToFileExternal(Context context, String filename, String directoryName, InputStream stream, int totalSize, IFileProgress iProgress)
	{
		String  ret = null;
		FileOutputStream fOutput = null;

		try{
			File appRootFolder;
			if (android.os.Build.VERSION.SDK_INT < 8)
				appRootFolder = this.getExternalCacheDir(context);
			else
				appRootFolder = context.getExternalCacheDir(); 						
			if(appRootFolder != null){
				File direct = new File(appRootFolder + "/"+ directoryName);    

				boolean success = true;
				if(!direct.exists()) {
				    success = direct.mkdir();
				}
				if (success) {
					File file = new File(direct, filename);
			    	if(file.exists())
			    		file.delete();
			    	file.createNewFile();
			    	
			    	fOutput = new FileOutputStream(file);
			    	
			    	int downloadedSize = 0;
			    	byte[] buffer = new byte[1024];
					int bufferLength = 0; //used to store a temporary size of the buffer
					// Reads until the stream ends; each chunk first waits out a pause and checks
					// for a cancel before it is written.
					while ( (bufferLength = stream.read(buffer)) > 0 ) { 
						// Polls every 500 ms while paused; a cancel issued during the pause ends
						// this loop and is caught by the check below.
						while(this.getDownloadState() == 2){
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								
							}
						}
						if(this.getDownloadState() == -1)
							throw new Exception();
						
						fOutput.write(buffer, 0, bufferLength); //write buffer to file
						downloadedSize += bufferLength; //add the data in the buffer to number of bytes downloaded
						
						if(totalSize != 0){
							// The long cast keeps downloadedSize * 100 from overflowing an int for
							// downloads above about 21 MB; e.g. 512 of 2048 bytes gives 25. A
							// totalSize of 0 means the size is unknown, so no progress is
							// reported.
							int percentage = (int) (((long) downloadedSize * 100) / totalSize);
							if(iProgress != null){
								iProgress.onFileWriteProgress(percentage);
							}
						}
					} 
					fOutput.flush();   
					
					// A path is returned only when the whole stream was copied; the caller owns
					// the stream, but it is closed here in every case.
					ret = file.getPath();
		    	}							
			}
		}
		catch (Exception e) {
		}
		finally{
			if (fOutput != null){
				try {
					fOutput.close();
				} catch (Exception e) {
				}
			}
			if (stream != null){
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		
		return ret;
	}
    
	/**
	 * Builds the cache path by hand for platforms before API level 8; the mkdirs result is not
	 * checked, so the path is returned even if the folders were not created.
	 */
	private File getExternalCacheDir(Context context) {

        // e.g. "<sdcard>/Android/data/<package_name>/cache/"
        final File extCacheDir =
                new File(Environment.getExternalStorageDirectory(),
                         "/Android/data/" + context.getApplicationInfo().packageName + "/cache/");
        extCacheDir.mkdirs();
        return extCacheDir;
    }
	
	/**
	 * Only onFileWriteProgress is called by code here, with a percentage from 0 to 100 as bytes
	 * are written.
	 */
	public interface IFileProgress { 
	    public void onFileWriteProgress(int progress); 
	    public void onFileDownloaded();
	    public void onDownloadError();
	} 
}
