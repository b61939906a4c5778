package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

//------------------------------------------------------------------------
// This class provides access to the services for downloading extra 
// content files.
//------------------------------------------------------------------------
public class bfgDownload
{
	/**
	 * These status values are the integers the download service writes into the database status
	 * column. -1 (UNLISTED) is also what bfgDownloadDb.getDownloadStatus returns when no row
	 * exists for the URL.
	 */
	public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
	public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
	public static final int DOWNLOAD_STATUS_UNLISTED = -1;

	/**
	 * Only one callback is held. Setting a new one replaces the old one, and null turns
	 * notification off.
	 */
	private static Runnable m_downloadStatusChangeRunnable = null;	

	//-------------------------------------------------------------
	// Initiate the download of a data file from a custom server.
	//
	// Returns true if the download is asynchronously begun by the 
	// service and false if the download couldn't be begun.
	//
	// This function only begins a download; it does not provide 
	// any feedback about the download progress beyond simply acknowledging
	// that it was received. The size of the file and download status 
	// can be polled using the getDownloadStatus and getDownloadSize 
	// functions. 
	//
	// Optionally, a callback can be set to receive notification that
	// the status of a download has changed. After receiving this 
	// notification, the download status and download size can be polled
	// using the aforementioned methods.
	//
	// The URL list is expected to be in the following format:
	//		bfgconfig.json:
	//		"data_url": "http://example.com/extra_content"
	//		game url is then:
	//		http://example.com/extra_content/com.example.game1/res/48758744_990000.obb
	//			
	//		file: full path to file where download will be saved. 
	//		RECOMMENDED methods for choosing a filename:
	//			use the getLocalStoragePath method to find an appropriate place to store the file 
	//			then pass the path part of the url (res/48758744_990000.obb) to the getDownloadFilename method.
	//			that will return the full path to use.
	//			
	//		resume: 
	//			true to allow to resume the download of a partially downloaded file
	//			false to force the redownload of the file
	//
	//--------------------------------------------------------------
	public static boolean beginDownload(String filePath, String file, boolean resume) 
    {
		boolean retval = false;
		
		String url = bfgSettings.getConfig("data_url");
		if (url == null || url.length() == 0)
			Log.v("bfgDownload","error, data_url not set in bfgconfig.json; download not started");
		else
		{
			// ensure there is a '/' between the url root and the file path
			if (!url.endsWith("/"))
				url = url + "/";
			
			// prepend url with our package name
			url = url + bfgLib.getActivity().getPackageName() + "/";

			// request as a game (not internal) download
			url = url + filePath;
			Log.v("bfgDownload","game requests download of " + url);			
			// Every request from this class is recorded under the "game" component. When data_url
			// is missing or empty, false is returned and no request is made.
			retval = bfgUtils.beginDownload(url,file,resume,"game");
		}
		
		return retval;
    }
	
	//-------------------------------------------------------------
	// Callback used internally by bfgUtils when a download status 
    // callback is received. 
	//-------------------------------------------------------------
	static void downloadStatusChanged()
	{
		// With no callback set the notification is dropped, and status can only be learned by
		// polling.
		if (m_downloadStatusChangeRunnable != null)
			bfgUtils.postRunnable(m_downloadStatusChangeRunnable);
	}

	//-------------------------------------------------------------
	// Returns the filename registered for a specific URL in the
	// form: http://server/URL_file_path
	//-------------------------------------------------------------
	public static String getDownloadFilename(String filePath) 
    {
		bfgDownloadDb db = bfgUtils.getDownloadDb();
		// A missing database and an unknown URL both give "", so callers cannot tell them apart.
		if (db == null)
			return "";
		
		String url = bfgSettings.getConfig("data_url");
		if (url == null || url.length() == 0)
			return "";
		else
		{
			if (!url.endsWith("/"))
				url = url + "/";
			url = url + bfgLib.getActivity().getPackageName() + "/";
			// Only a URL built exactly as in beginDownload finds the row; any other gives "".
			return db.getDownloadFilename(url + filePath);
		}
    }	
	
	//-------------------------------------------------------------
	// Returns the number of bytes downloaded for a specific URL
	//
	// Like getDownloadStatus, this function should be called after
	// a change in status is reported by the download service.
	//-------------------------------------------------------------
	public static int getDownloadSize(String filePath) 
    {
		bfgDownloadDb db = bfgUtils.getDownloadDb();
		// 0 is returned both when nothing is known and when the download has not written any bytes
		// yet.
		if (db == null)
			return 0;
		
		String url = bfgSettings.getConfig("data_url");
		if (url == null || url.length() == 0)
			return 0;
		else
		{
			if (!url.endsWith("/"))
				url = url + "/";
			url = url + bfgLib.getActivity().getPackageName() + "/";
			return db.getDownloadSize(url + filePath);
		}
    }
	
	//-------------------------------------------------------------
	// Returns the status of a download in the form:
	//	bfgDownload.DOWNLOAD_STATUS_UNLISTED
	//	bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS
	//	bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS 
	//	bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR 
	//	
	// Note that this call may be called from the UI thread. The downloads
	// themselves are only executed from within the separate download 
	// service. 
	//
	// This means that this function should only be called after
	// the callback supplied to setDownloadStatusChangeCallback
	// has been notified.
	//-------------------------------------------------------------
	public static int getDownloadStatus(String filePath) 
    {
		bfgDownloadDb db = bfgUtils.getDownloadDb();
		// If the database or data_url is unavailable, the download is reported as UNLISTED rather
		// than as an error.
		if (db == null)
			return DOWNLOAD_STATUS_UNLISTED;
		
		String url = bfgSettings.getConfig("data_url");
		if (url == null || url.length() == 0)
			return DOWNLOAD_STATUS_UNLISTED;
		else
		{
			if (!url.endsWith("/"))
				url = url + "/";
			url = url + bfgLib.getActivity().getPackageName() + "/";
			return db.getDownloadStatus(url + filePath);
		}
    }	

	//-------------------------------------------------------------
	// Returns the current amount of free space at the local storage
	// path in megabytes
	//-------------------------------------------------------------
	public static int getLocalStorageFreeMegabytes()
	{
		// This queries the same volume that getLocalStoragePath hands out for downloads.
		String path = getLocalStoragePath();
		StatFs fs = new StatFs(path);
		// Both values are ints, so they are widened before multiplying. For example, 1,000,000
		// blocks of 4096 bytes is 4,096,000,000, which would overflow an int.
		long bytes = (long)fs.getAvailableBlocks() * (long)fs.getBlockSize();
		// Integer division rounds down: 1,572,864 bytes gives 1 MB.
		return (int)(bytes/(1024*1024));
	}
	
	//------------------------------------------------------------------------
	// Returns the full path to a location presumed to have sufficient storage 
    // to hold downloaded content. Downloads designed to be stored locally should
    // call this function to find the correct location.  
    //
	// Note that on Android 2.1 (API level 7) and lower, this function will always 
    // return a location on internal storage.
	//------------------------------------------------------------------------
	public static String getLocalStoragePath() 
    {
		// check internal storage first
		String path = bfgLib.getActivity().getFilesDir().getAbsolutePath();
		// getExternalFilesDir is only available from API level 8
		if(Build.VERSION.SDK_INT >= 8)
		{
			// Any exception here leaves path at the internal files directory. The catch covers
			// every exception, not only the permission case named in the log.
			try
			{
				// if user has an SD card, get the path there
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				{
					File extFilesDir = bfgLib.getActivity().getExternalFilesDir(null);
					path = extFilesDir.getAbsolutePath();
				}
			}
			catch (Exception e)
	        {
				Log.v("bfgDownload","No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest");
	        }			
		}
		return path;
    }		
	
	//-------------------------------------------------------------
	// Set this callback to get notified whenever there is a change
	// in the status of a download.
	//-------------------------------------------------------------
	public static void setDownloadStatusChangeCallback(Runnable callback)
	{
		// The callback is read later by downloadStatusChanged, so the most recent setting applies
		// to every later notification.
		m_downloadStatusChangeRunnable = callback;		
	}
}
