package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//------------------------------------------------------------------------
// This class provides a service which handles the downloading of files
// in the background.
//
// Download requests arrive as intents carrying "url", "filename",
// "component" and "resume" extras. Requests are queued and handled one
// at a time on a separate handler thread.
//
// Each download is recorded in the database through the bfgDownloadDb 
// class, which is updated with the status and downloaded size as the 
// download progresses. A "NOTIFY" broadcast is sent after every chunk 
// written and when the download finishes.
//------------------------------------------------------------------------
public class bfgDownloadService extends Service
{
    /**
     * The handler is bound to the background looper created in onCreate, and every download runs
     * on that thread.
     */
    private DownloadHandler m_downloadHandler = null;
    /**
     * One database instance is opened in onCreate, shared by all downloads of this service
     * instance, and closed in onDestroy.
     */
    private bfgDownloadDb m_downloadDb = null;
    
    //--------------------------------------------------------------
    // All messages sent to this object are handled here. 
    //--------------------------------------------------------------
    private final class DownloadHandler extends Handler 
    {
        public DownloadHandler(Looper looper) 
        {
            super(looper);
        }
        
        /**
         * Requests run one at a time in arrival order; a long download delays every request queued
         * behind it.
         */
        public void downloadFile(String downloadURL, String filePath, boolean resumePartial, String component)
        {
            // by default, download is a failure
            int downloadSuccess = 0;

            // add this download to the list, then set its status to in progress
            m_downloadDb.insertDownload(downloadURL, filePath, component);
            // The status is set after the insert because the insert leaves an existing row for
            // this URL untouched, and that row must return to in progress.
            m_downloadDb.setDownloadStatus(downloadURL, bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);
            
            // attempt to resume or restart download
            HttpClient client = new DefaultHttpClient();
            FileOutputStream output = null;
            try  
            {
                File outputFile = new File(filePath);
                int readSize = 0;
                // Reads are 131072 bytes (128 KiB). Each non-empty read causes one database update
                // and one broadcast, so this size sets how often listeners are notified.
                byte data[] = new byte[131072];
                
                // attempt resume if file already exists; otherwise total download 
                Log.v("bfgDownloadService","begin downloading " + downloadURL + " to " + filePath + ", resume: " + resumePartial);
                HttpResponse response = null;
                HttpGet getRequest = new HttpGet(new URI(downloadURL));
                // The output stream below opens in append mode for any answer but 200. Without this
                // delete, a fresh download could be appended after the old file's bytes.
                if (resumePartial == false)
                {
                    // "no, I don't want to resume it": kill the file if it was going to be resumed
                    outputFile.delete();
                }
                else
                {
                    if (outputFile.exists())
                    {
                        // "yes, do resume": set range start to current file length
                        long xStart = outputFile.length();
                        // The request continues from the current file length: a file holding
                        // 500000 bytes sends "bytes=500000-".
                        getRequest.addHeader("Range", "bytes=" + xStart + "-");
                        Log.v("bfgDownloadService","resume downloading " + downloadURL + " at position " + xStart);
                        // Bytes already on disk are recorded before the first read, so the stored
                        // size includes them from the start.
                        m_downloadDb.setDownloadSize(downloadURL,(int)outputFile.length());
                    }
                }
                
                // execute the request and read in the input stream of the response
                response = client.execute(getRequest);
                // download is successful if Http response code is in range 200-299
                int responseCode = response.getStatusLine().getStatusCode();
                BufferedInputStream input = new BufferedInputStream(response.getEntity().getContent());
                // A 206 answer continues the file, so it is appended. A 200 answer holds the whole
                // file, even when a resume asked for the rest, so it replaces what is there. The
                // file length is used as the progress value.
                output = new FileOutputStream(outputFile,responseCode != HttpURLConnection.HTTP_OK);
                
                do  
                {
                    // read a set amount into the data chunk.
                    // if the readSize isn't 0 write the data chunk's contents to the file
                    // and update the progress in the database.
                    readSize = input.read(data);
                    // the body of any other status is an error page, and none of it is written
                    if (readSize > 0 && responseCode >= 200 && responseCode <= 299)
                    {
                        output.write(data, 0, readSize);
                        // The stored size is the whole file length, not the bytes of this
                        // response, so resumed bytes are included. The value is cast to int.
                        m_downloadDb.setDownloadSize(downloadURL,(int)outputFile.length());
                        sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
                    }
                } while (readSize > 0);

                // A 206 partial response to a Range request falls within 200-299 and counts as
                // success.
                if (responseCode < 200 || responseCode > 299)
                {
                    Log.v("bfgDownloadService","error downloading " + downloadURL + ", status code: " + responseCode);
                    downloadSuccess = 0;
                }
                else
                {
                    Log.v("bfgDownloadService","successfully downloaded " + downloadURL);
                    downloadSuccess = 1;
                }
                
                output.close();
                input.close();
            }
            catch (Exception e)
            {
                // Any exception leaves downloadSuccess at 0, so the final status becomes
                // INTERRUPTED_WITH_ERROR.
                Log.v("bfgDownloadService","error dowloading " + downloadURL + ": "+ e.toString());
            }
            finally
            {
                // shutting the client down closes its connection, and with it the response stream
                client.getConnectionManager().shutdown();
                try
                {
                    if (output != null)
                        output.close();
                }
                catch (IOException e)
                {
                }
            }

            // update completed/errored status for the download
            m_downloadDb.setDownloadStatus(downloadURL,(downloadSuccess == 1)?bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS:bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR);
            
            // notify listeners of the status change
            sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
        }
        
        /**
         * stopSelf with this message's start id stops the service only if no later start has
         * arrived, so queued requests still run.
         */
        @Override
        public void handleMessage(Message msg) 
        {
            // the only message types are intents to continue or begin download
            // other information such as the component name, URL and download
            // filename are extras attached to the intent.
            Intent bfgIntent = (Intent)msg.obj;
            Bundle bdl = bfgIntent.getExtras();

            // if the intent has extras, get the download URL and filename from their keys
            // begin the download if the keys are valid strings.
            if (bdl != null)
            {
                String downloadURL = bdl.getString("url");
                String destFile = bdl.getString("filename");
                String component = bdl.getString("component");
                // Resume happens only when "resume" is exactly "yes"; any other value or a missing
                // key restarts the download.
                String resumeCheck = bdl.getString("resume");
                boolean resumeDL = false;
                if (resumeCheck != null)
                {
                    if (resumeCheck.equals("yes"))
                        resumeDL = true;
                }
                
                // start download only if intent has the url, filename and component keys
                if ((downloadURL != null) && (destFile != null) && (component != null))
                    downloadFile(downloadURL,destFile,resumeDL,component);
            }
            
            // request handled: stop self for this start id
            stopSelf(msg.arg1);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        // Binding is not supported; the service is used only through startService intents.
        return null;
    }
 
    //--------------------------------------------------------------
    // Service initialization.
    //--------------------------------------------------------------
    @Override
    public void onCreate() 
    {
        // make a separate thread which will go and do download tasks
    	Log.v("bfgDownloadService","service created");
    	
        m_downloadDb = new bfgDownloadDb(this);
        // The database is opened before any message is queued. If opening fails, downloads still
        // run but nothing is recorded.
        m_downloadDb.open();
        
        // The separate thread keeps network and file I/O off the main thread.
        HandlerThread thread = new HandlerThread("bfgDownloadService");
        thread.start();
        m_downloadHandler = new DownloadHandler(thread.getLooper());
    }
    
    //--------------------------------------------------------------
    // Called when the service shuts down.
    //--------------------------------------------------------------
    @Override
    public void onDestroy() 
    {
        m_downloadDb.close();
        m_downloadDb = null;
        // end the download thread made in onCreate
        m_downloadHandler.getLooper().quit();
        Log.v("bfgDownloadService","service destroyed");
    }
    
    //--------------------------------------------------------------
    // Called when the service is started via intent.
    //--------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// queue up a download task
        if (intent != null)
        {
            // A START_STICKY restart can deliver a null intent, which queues nothing.
            Message msg = m_downloadHandler.obtainMessage();
            // The start id travels with the message so handleMessage can pass it to stopSelf.
            msg.arg1 = startId;
            msg.obj = intent;
            m_downloadHandler.sendMessage(msg);
        }

        // tell the android system to restart the service if this instance is shut down
        return START_STICKY;
    }
}
