/*
 * Reads the tags of an audio file over HTTP. doInBackground opens the URL, hands the response
 * stream to AssetTagTask.readTags, and closes stream and connection in nested finally blocks.
 * onPostExecute then passes the four values to the listener.
 */
package com.lordelia.jefactotymp3;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of an audio file on a server: execute(url).
 */
final class UrlTagTask extends LoadingTask<String, Void, String[]> {

    private final TrackTagsListener listener;

    UrlTagTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try {
                InputStream in = connection.getInputStream();
                try {
                    return AssetTagTask.readTags(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Four nulls keep onPostExecute's indexes 0 to 3 valid and tell the listener the file
            // could not be read.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
