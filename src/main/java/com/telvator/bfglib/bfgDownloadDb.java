package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

//------------------------------------------------------------------------
// This class is used to access the database of downloads.
//
// The URL dictates where the download is located, the filename is the full 
// filename of where the download is being stored. There will always be a 
// single unique record for every URL in the download list.
//
// The component dictates which of your components needs the download.
//
// The status and downloaded size are modified from within the downloader
// service.
//------------------------------------------------------------------------
public class bfgDownloadDb 
{
    private Context m_context;
    /**
     * m_db is null until open() succeeds, and stays null if it fails. Every accessor checks it and
     * falls back to its default value, so an unopened database reads as empty.
     */
    private SQLiteDatabase m_db;
    private DatabaseHelper m_dbHelper;
    
    //----------------------------------------------------------------------
    // Called from bfgDownloadService to instantiate a db for the duration
    // of the download service.
    //----------------------------------------------------------------------
    protected bfgDownloadDb(Context context)
    {
        m_context = null;
        m_db = null;
        m_dbHelper = null;
        
        m_context = context;
        // Building the helper does not open the file; open() must be called before any query or
        // update.
        m_dbHelper = new DatabaseHelper(m_context);
    }
    
    protected void close()
    {
        m_dbHelper.close();
    }

    //----------------------------------------------------------------------
    // Retrieves the component column for the URL specified
    //----------------------------------------------------------------------
    protected String getDownloadComponent(String downloadUrl)
    {
        // The value is "" when the database is not open, the query throws, or no row matches the
        // URL.
        String component = "";
        Cursor cur = null;
        
        if (m_db != null)
        {
            try
            {
                // The URL is bound as a selection argument, so characters such as quotes in it
                // need no escaping.
                cur = m_db.query(true, "downloads", new String[] {"component"}, "url=?", new String[] {downloadUrl}, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb","exception polling database: "+e.toString());
            }
            if (cur != null)
            {
                boolean isrow = cur.moveToFirst();
                if (isrow)
                    component = cur.getString(0);
                cur.close();
            }
        }

        return component;
    }
    
    //----------------------------------------------------------------------
    // Retrieves the filename column for the URL specified
    //
    // The returned value can be used to open a stream to the file to read
    // its contents.
    //----------------------------------------------------------------------
    protected String getDownloadFilename(String downloadUrl)
    {
        // The value is "" when the database is not open, the query throws, or no row matches the
        // URL.
        String filename = "";
        Cursor cur = null;
        
        if (m_db != null)
        {
            try
            {
                cur = m_db.query(true, "downloads", new String[] {"filename"}, "url=?", new String[] {downloadUrl}, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb","exception polling database: "+e.toString());
            }
            if (cur != null)
            {
                boolean isrow = cur.moveToFirst();
                if (isrow)
                    filename = cur.getString(0);
                cur.close();
            }
        }

        return filename;
    }

    //----------------------------------------------------------------------
    // Retrieves the amount of bytes downloaded so far for the URL specified.
    //----------------------------------------------------------------------
    protected int getDownloadSize(String downloadUrl)
    {
    	// 0 is returned for an unknown URL, the same as for a row whose download has not written
    	// anything yet.
    	int downloadSize = 0;
        Cursor cur = null;
        
        if (m_db != null)
        {
            try
            {
                cur = m_db.query(true, "downloads", new String[] {"downloaded_size"}, "url=?", new String[] {downloadUrl}, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb","exception polling database: "+e.toString());
            }
            if (cur != null)
            {
                boolean isrow = cur.moveToFirst();
                if (isrow)
                    downloadSize = cur.getInt(0);
                cur.close();
            }
        }

        return downloadSize;
    }
    
    //----------------------------------------------------------------------
    // Retrieves the status column for the URL specified.
    //----------------------------------------------------------------------
    protected int getDownloadStatus(String downloadUrl)
    {
        // UNLISTED is returned when no row is found.
        int status = bfgDownload.DOWNLOAD_STATUS_UNLISTED;
        Cursor cur = null;
        
        if (m_db != null)
        {
            try
            {
                cur = m_db.query(true, "downloads", new String[] {"status"}, "url=?", new String[] {downloadUrl}, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb","exception polling database: "+e.toString());
            }
            if (cur != null)
            {
                boolean isrow = cur.moveToFirst();
                if (isrow)
                    status = cur.getInt(0);
                cur.close();
            }
        }

        return status;
    }
    
    //----------------------------------------------------------------------
    // Lists every URL that is currently inside the database.
    //----------------------------------------------------------------------
    protected ArrayList<String> getDownloads()
    {
        boolean rowcheck;
        // An empty list is returned, never null, when the database is closed or has no rows.
        ArrayList<String> downloadslist = new ArrayList<String>();
        Cursor cur = null;
        
        if (m_db != null)
        {
            try 
            {
                // There is no ORDER BY, so the list comes back in whatever order SQLite returns
                // the rows.
                cur = m_db.rawQuery("select url from downloads", null);
            }
            catch (Exception e)
            {
                Log.v("bfgDownloadDb","exception polling database: "+e.toString());
            }
            if (cur != null)
            {
                rowcheck = cur.moveToFirst();
                while (rowcheck)
                {
                    downloadslist.add(cur.getString(0));
                    rowcheck = cur.moveToNext();
                }

                cur.close();
            }
        }

        return downloadslist;
    }
    
    //----------------------------------------------------------------------
    // Creates a row in the db and populates it with the URL, filename and
    // component, with status and downloaded size set to 0.
    //
    // Since the URL is the primary key, the insert does not replace a row
    // that already exists for the URL.
    //----------------------------------------------------------------------
    protected void insertDownload(String downloadUrl, String filename, String component)
    {
		// add in the information to the database
        ContentValues downloadValues = new ContentValues();
        downloadValues.put("url", downloadUrl);
        downloadValues.put("filename", filename);
        downloadValues.put("component", component);
        // The values are passed as strings, and SQLite's integer affinity on these columns stores
        // them as integers.
        downloadValues.put("status", "0");
        downloadValues.put("downloaded_size", "0");
        // If the URL already has a row, the primary key makes the insert fail, and Android's
        // insert returns -1 without throwing. The existing filename, component, status and size
        // are kept, which is why callers set the status again after inserting.
        if (m_db != null)
            m_db.insert("downloads", null, downloadValues);
    }

    //----------------------------------------------------------------------
    // Opens the "downloads_db" database for reading/writing. If that
    // file does not exist the openHelper will create that file and call
    // our onCreate method.
    //----------------------------------------------------------------------
    protected void open()
    {
        // open a writeable database, don't inform caller if an exception occurs
    	// m_db will be null
        try
        {
            // On first use this creates the file and calls DatabaseHelper.onCreate.
            m_db = m_dbHelper.getWritableDatabase();
        }
        catch (Exception e)
        {
            m_db = null;
        }
    }

    //----------------------------------------------------------------------
    // Removes the download from the list.
    //
    // On completion of this method your instance of the Download DB will
    // no longer contain a record for the URL.
    //----------------------------------------------------------------------
    protected void removeDownload(String downloadURL)
    {
        if (m_db != null)
        {
            // Deleting a URL that has no row changes nothing.
            m_db.delete("downloads", "url=?", new String[] {downloadURL});
        }
    }
    
    //----------------------------------------------------------------------
    // Updates this URL's size in the db. This is intended to be called 
    // by the downloader service for each increase in size after a write 
    // to the file occurs.
    //----------------------------------------------------------------------
    protected void setDownloadSize(String downloadUrl, int newSize)
    {
        ContentValues downloadValues = new ContentValues();
        // Sizes are ints, so at most 2,147,483,647 bytes can be recorded.
        downloadValues.put("downloaded_size", Integer.toString(newSize));
        try
        {
            if (m_db != null)
                m_db.update("downloads", downloadValues, "url=?", new String[] {downloadUrl});
        }
        catch (Exception e)
        {
            Log.v("bfgDownloadDb","exception updating database: "+e.toString());
        }
    }
    
    //----------------------------------------------------------------------
    // Changes the status for the URL to the value specified. This is 
    // intended to be called  by the downloader service when the download 
    // is started, finished, or stopped.
    //----------------------------------------------------------------------
    protected void setDownloadStatus(String downloadUrl, int newStatus)
    {
        ContentValues downloadValues = new ContentValues();
        // If no row exists for the URL, this updates zero rows and does not create one.
        downloadValues.put("status", Integer.toString(newStatus));
        try 
        {
            if (m_db != null)
                m_db.update("downloads", downloadValues, "url=?", new String[] {downloadUrl});
        }
        catch (Exception e)
        {
            Log.v("bfgDownloadDb","exception updating database: "+e.toString());
        }
    }
    
    //----------------------------------------------------------------------
    // openHelper class for our downloads db containing url, filename,
    // component, status and downloaded size information.
    //----------------------------------------------------------------------
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            // The database is at version 1, and onUpgrade is empty. Raising the version would
            // leave an existing table's columns unchanged.
            super(context, "downloads_db", null, 1);
        }
        
        // called when the db does not exist; create it
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {
                // The primary key on url enforces one row per URL. filename and component are not
                // null, so inserting a null in either column fails.
                db.execSQL("create table downloads (url text not null primary key, filename text not null, component text not null, status integer, downloaded_size integer)");
                Log.v("bfgDownloadDb","table created");
            }
            catch (Exception e)
            {
                // Thrown on, so the helper does not record the database as version 1: open()
                // leaves m_db null, and the next open calls onCreate again.
                Log.v("bfgDownloadDb","exception creating database: "+e.toString());
                throw e;
            }
        }
      
        // no schema upgrades are performed
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
