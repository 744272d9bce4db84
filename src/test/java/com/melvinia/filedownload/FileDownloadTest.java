/*
 * Robolectric tests that start MainActivity, take the FileDownload plugin from its Cordova web
 * view's plugin manager, and call its execute with JSON-array argument strings. A capturing
 * CallbackContext stores the latest PluginResult in a shared field, so each helper calls execute
 * and then reads that field straight away. Downloads are staged by enqueueing through the plugin
 * and then setting a status on the request that the shadow DownloadManager recorded.
 */
package com.melvinia.filedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.melvinia.pa_marpletownship.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Drives FileDownload as MainActivity's PluginManager holds it, from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    private CordovaPlugin plugin;
    private DownloadManager downloadManager;
    private PluginResult result;

    /**
     * Keeps each answer in result instead of passing it on, and each call overwrites the previous
     * answer, so a test must read it before the next execute.
     */
    private final CallbackContext callback = new CallbackContext("FileDownload0", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    };

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the Cordova engine view being the first child of the content view; any other
        // first child makes this cast fail.
        CordovaWebViewEngine.EngineView engineView = (CordovaWebViewEngine.EngineView) content.getChildAt(0);
        plugin = engineView.getCordovaWebView().getPluginManager().getPlugin("FileDownload");
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private JSONObject execute(String action, String rawArgs) throws JSONException {
        assertEquals(true, plugin.execute(action, rawArgs, callback));
        // PluginResult reports its status as an int, so the expected enum is compared by ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private void assertReportsError(String action, long id) throws JSONException {
        // Only the ERROR status is checked; the error message is not inspected.
        assertEquals(true, plugin.execute(action, "[" + id + "]", callback));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    private long enqueue(String url) throws JSONException {
        return execute("enqueue", "[\"" + url + "\"]").getLong("id");
    }

    private long download(int status) throws JSONException {
        long id = enqueue("https://example.com/agenda.pdf");
        // The outer shadowOf wraps the Request recorded under the id the plugin returned, which
        // lets the test set a status as though the download had progressed.
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(status);
        return id;
    }

    @Test
    public void enqueueAnswersTheIdsThatDownloadManagerGave() throws JSONException {
        long first = enqueue("https://example.com/minutes.pdf");
        long second = enqueue("https://example.com/budget.pdf");

        ShadowDownloadManager shadowManager = shadowOf(downloadManager);
        assertEquals(2, shadowManager.getRequestCount());
        assertEquals(Uri.parse("https://example.com/minutes.pdf"), shadowOf(shadowManager.getRequest(first)).getUri());
        assertEquals(Uri.parse("https://example.com/budget.pdf"), shadowOf(shadowManager.getRequest(second)).getUri());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(shadowManager.getRequest(second)).getNotificationVisibility());
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getStatusAnswersTheDownloadsStatus() throws JSONException {
        long id = download(DownloadManager.STATUS_RUNNING);

        assertEquals(DownloadManager.STATUS_RUNNING, execute("getStatus", "[" + id + "]").getInt("status"));
        // id + 1 was never enqueued, so the lookup must answer with ERROR.
        assertReportsError("getStatus", id + 1);
    }

    @Test
    public void getUriForDownloadedFileAnswersTheDownloadsUri() throws JSONException {
        long id = download(DownloadManager.STATUS_SUCCESSFUL);

        assertEquals("content://downloads/all_downloads/" + id,
                execute("getUriForDownloadedFile", "[" + id + "]").getString("path"));
        // A download that is still running has no finished file, so asking for its URI must report
        // ERROR.
        assertReportsError("getUriForDownloadedFile", download(DownloadManager.STATUS_RUNNING));
    }

    @Test
    public void unknownActionAnswersFalse() throws JSONException {
        // A false return is how Cordova learns that an action is not handled, and no callback
        // result is expected.
        assertFalse(plugin.execute("remove", "[1]", callback));
    }

    @Test
    public void enqueueWithoutUrlThrows() {
        // The empty array has no URL at index 0, and the JSONException reaches the caller instead
        // of becoming an ERROR result.
        assertThrows(JSONException.class, () -> plugin.execute("enqueue", "[]", callback));
    }
}
