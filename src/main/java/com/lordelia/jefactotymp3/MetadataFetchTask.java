package com.lordelia.jefactotymp3;

import java.io.IOException;

/**
 * A lookup of a live stream's metadata (ShoutcastInfoTask asks the stream's server for it). It
 * reports through LoadCallback on the main thread: the metadata when the server gave it,
 * otherwise the stream's URI and an error code, so the screen can leave that stream alone later.
 */
abstract class MetadataFetchTask extends LoadingTask<String, Void, TrackMetadata> {

    /** The stream's server could not be reached or read. */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered, but with no status line. */
    static final int ERROR_NO_STATUS = -3;

    interface LoadCallback {

        void onLoaded(TrackMetadata result);

        /**
         * html is the stream whose status page could not be had, errorCode one of the ERROR_
         * codes.
         */
        void onError(String html, int errorCode);
    }

    private final LoadCallback callback;
    private String streamUri;
    private int errorCode;

    MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Asks the stream's server; null when its answer holds no metadata.
     */
    abstract TrackMetadata fetch(String streamUri) throws IOException;

    @Override
    protected TrackMetadata doInBackground(String... params) {
        this.streamUri = params[0];
        try {
            TrackMetadata metadata = fetch(this.streamUri);
            if (metadata == null) {
                this.errorCode = ERROR_NO_STATUS;
            }
            return metadata;
        } catch (IOException e) {
            this.errorCode = ERROR_NO_ANSWER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (result != null) {
            this.callback.onLoaded(result);
        } else {
            this.callback.onError(this.streamUri, this.errorCode);
        }
    }
}
