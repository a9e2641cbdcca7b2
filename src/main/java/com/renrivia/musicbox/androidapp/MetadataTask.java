/*
 * Reads a stream's ICY metadata through IcyStreamMeta on the AsyncTask background thread, using
 * only the first URL given, and then, on the UI thread, stores a non-empty stream title as the
 * current title.
 */
package com.renrivia.musicbox.androidapp;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

class MetadataTask extends AsyncTask<URL, Void, IcyStreamMeta> {
    @Override
    protected IcyStreamMeta doInBackground(URL... params) {
        // Read here, off the UI thread; a stream that cannot be read gives no result.
        IcyStreamMeta streamMeta = new IcyStreamMeta(params[0]);
        try {
            streamMeta.refreshMeta();
            return streamMeta;
        } catch (IOException e) {
            Functions.doLogToConsole(e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(IcyStreamMeta result) {
        // A null result or an empty title leaves the shown title as it was, and an IOException
        // from getStreamTitle is ignored.
        try {
            if (result != null && result.getStreamTitle().length() > 0) {
                DatabaseManager.currentTitle = result.getStreamTitle();
            }
        } catch (IOException e) {
        }
    }
}
