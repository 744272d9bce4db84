/*
 * Bridges JavaScript calls to Android's DownloadManager as a Cordova plugin: "enqueue" starts
 * downloading a URL and returns its id, "getStatus" reads that id's status, and
 * "getUriForDownloadedFile" returns the finished file's URI. Each execute call sets the activity
 * and manager fields before dispatching, and enqueue depends on them.
 */
package com.melvinia.filedownload;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownload extends CordovaPlugin {

    /**
     * Reassigned on every execute call, so enqueue works only when reached through execute.
     */
    private Activity         activity;
    private DownloadManager  downloadManager;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Stays false for an unrecognized action, which tells Cordova the action was not handled.
        boolean             result = false;

        activity = cordova.getActivity();
        downloadManager = (DownloadManager)cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        if( action.equals("enqueue" ) ) {
            String url = args.getString( 0 );
            long id = this.enqueue( url );
            JSONObject  ret = new JSONObject();
            // The caller gets an object such as {"id": 42} and passes that id to the other two
            // actions.
            ret.put( "id", id );
            callbackContext.success( ret );
            result = true;
        } else if( action.equals("getStatus" ) ) {
            long id = args.getLong( 0 );
            DownloadManager.Query query = new DownloadManager.Query().setFilterById( id );
            Cursor c = downloadManager.query( query );
            // moveToFirst is false when no row matches the id, which leads to the error branch.
            if( c.moveToFirst() ) {
                int colIndex = c.getColumnIndex( DownloadManager.COLUMN_STATUS );
                // Sent as the raw integer of one of DownloadManager's STATUS_ constants.
                int status = c.getInt( colIndex );
                JSONObject  ret = new JSONObject();
                ret.put( "status", status );
                callbackContext.success( ret );
            } else {
                callbackContext.error( "No download with id " + id );
            }
            // Closed after either branch.
            c.close();
            result = true;
        } else if( action.equals("getUriForDownloadedFile" ) ) {
            long id = args.getLong( 0 );
            Uri uri = downloadManager.getUriForDownloadedFile( id );
            // getUriForDownloadedFile returns null for an unfinished or unknown id.
            if( uri != null ) {
                JSONObject  ret = new JSONObject();
                ret.put( "path", uri.toString() );
                callbackContext.success( ret );
            } else {
                callbackContext.error( "No downloaded file for id " + id );
            }
            result = true;
        }

        return result;
    }

    private long enqueue( String url ) {
        DownloadManager.Request request = new DownloadManager.Request( Uri.parse( url ) );
        // The notification shows while downloading and stays after completion.
        request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );
        long id = downloadManager.enqueue( request );
        // Shown as soon as the request is queued, not when the download ends.
        Toast.makeText( activity, "Downloading...", Toast.LENGTH_LONG ).show();
        return id;
    }
}
