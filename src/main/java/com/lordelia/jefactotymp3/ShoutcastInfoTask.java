package com.lordelia.jefactotymp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks a live stream's SHOUTcast (v1) server for its status page, 7.html at the server's root,
 * and reads the status line from it. execute(streamUri).
 */
final class ShoutcastInfoTask extends MetadataFetchTask {

    ShoutcastInfoTask(LoadCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata fetch(String streamUri) throws IOException {
        URL url = new URL(new URL(streamUri), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A SHOUTcast server sends the stream itself, not the page, to anything but a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                return parse(reader.readLine());
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the body of a 7.html page,
     * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE; the
     * song title is the rest of the line, so it may hold commas. Null when the page holds no such
     * line.
     */
    static TrackMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start < 0) || (end < start)) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
