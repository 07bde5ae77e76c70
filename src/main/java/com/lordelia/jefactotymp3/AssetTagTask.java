package com.lordelia.jefactotymp3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tags of an audio file in the app's assets: execute(assetFileDescriptor). The tags
 * are read here for UrlTagTask as well.
 */
final class AssetTagTask extends LoadingTask<AssetFileDescriptor, Void, String[]> {

    private static final int TITLE = 0;
    private static final int ARTIST = 1;
    private static final int ALBUM = 2;
    private static final int YEAR = 3;

    private final TrackTagsListener listener;

    AssetTagTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        try {
            // Closing the stream closes the descriptor too.
            InputStream in = params[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onTagsLoaded(tags[TITLE], tags[ARTIST], tags[ALBUM], tags[YEAR]);
    }

    /**
     * Reads title, artist, album and year from an MP3 stream: the ID3v2 tag at its start (v2.2,
     * v2.3 or v2.4) and, for what that tag lacks, the ID3v1 tag in its last 128 bytes. A tag the
     * file does not hold is null.
     */
    static String[] readTags(InputStream in) throws IOException {
        String[] tags = new String[4];
        byte[] header = new byte[10];
        int headerLength = readFully(in, header);
        byte[] tail = new byte[128];
        int tailLength = 0;
        if ((headerLength == 10) && (header[0] == 'I') && (header[1] == 'D') && (header[2] == '3')) {
            byte[] body = new byte[syncsafe(header, 6)];
            readFully(in, body);
            readId3v2(header[3], header[5], body, tags);
        } else {
            // Without an ID3v2 tag these bytes are audio, and may be all the file there is.
            System.arraycopy(header, 0, tail, 0, headerLength);
            tailLength = headerLength;
        }
        if ((tags[TITLE] != null) && (tags[ARTIST] != null) && (tags[ALBUM] != null) && (tags[YEAR] != null)) {
            return tags;
        }
        // The ID3v1 tag is at the very end, so the rest of the file is read through, keeping its
        // last 128 bytes.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (count >= 128) {
                System.arraycopy(buffer, count - 128, tail, 0, 128);
                tailLength = 128;
            } else {
                int keep = Math.min(tailLength, 128 - count);
                System.arraycopy(tail, tailLength - keep, tail, 0, keep);
                System.arraycopy(buffer, 0, tail, keep, count);
                tailLength = keep + count;
            }
        }
        if ((tailLength == 128) && (tail[0] == 'T') && (tail[1] == 'A') && (tail[2] == 'G')) {
            String[] v1 = new String[]{
                    text(tail, 3, 30, StandardCharsets.ISO_8859_1),
                    text(tail, 33, 30, StandardCharsets.ISO_8859_1),
                    text(tail, 63, 30, StandardCharsets.ISO_8859_1),
                    text(tail, 93, 4, StandardCharsets.ISO_8859_1)};
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] == null) {
                    tags[i] = v1[i];
                }
            }
        }
        return tags;
    }

    /**
     * Fills the tags from the text frames of an ID3v2 tag body. v2.2 frames have three-letter ids
     * and 3-byte sizes, v2.3 frames four-letter ids and 4-byte sizes, v2.4 the same with syncsafe
     * sizes.
     */
    private static void readId3v2(int version, int flags, byte[] body, String[] tags) {
        int pos = 0;
        // v2.3 and v2.4 may put an extended header before the frames; v2.4 counts its size field
        // in the size, v2.3 does not.
        if ((version >= 3) && ((flags & 0x40) != 0) && (body.length >= 4)) {
            pos = (version == 4) ? syncsafe(body, 0) : 4 + int32(body, 0);
        }
        int frameHeaderLength = (version == 2) ? 6 : 10;
        // A zero byte where an id should be starts the padding.
        while ((pos >= 0) && (pos + frameHeaderLength <= body.length) && (body[pos] != 0)) {
            String id;
            int size;
            if (version == 2) {
                id = new String(body, pos, 3, StandardCharsets.ISO_8859_1);
                size = ((body[pos + 3] & 0xff) << 16) | ((body[pos + 4] & 0xff) << 8) | (body[pos + 5] & 0xff);
            } else {
                id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
                size = (version == 4) ? syncsafe(body, pos + 4) : int32(body, pos + 4);
            }
            pos += frameHeaderLength;
            if ((size < 0) || (pos + size > body.length)) {
                return;
            }
            int index = frameIndex(id);
            if ((index >= 0) && (size > 1) && (tags[index] == null)) {
                String value = text(body, pos + 1, size - 1, encoding(body[pos]));
                // TDRC is a timestamp, such as 2024-05-01, that starts with the year.
                if ((value != null) && ("TDRC".equals(id)) && (value.length() > 4)) {
                    value = value.substring(0, 4);
                }
                tags[index] = value;
            }
            pos += size;
        }
    }

    private static int frameIndex(String id) {
        switch (id) {
            case "TIT2":
            case "TT2":
                return TITLE;
            case "TPE1":
            case "TP1":
                return ARTIST;
            case "TALB":
            case "TAL":
                return ALBUM;
            case "TYER":
            case "TYE":
            case "TDRC":
                return YEAR;
            default:
                return -1;
        }
    }

    /**
     * The text encoding byte of a frame: 0 ISO-8859-1, 1 UTF-16 with a byte order mark, 2
     * UTF-16BE, 3 UTF-8.
     */
    private static Charset encoding(byte encoding) {
        switch (encoding) {
            case 1:
                return StandardCharsets.UTF_16;
            case 2:
                return StandardCharsets.UTF_16BE;
            case 3:
                return StandardCharsets.UTF_8;
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    /**
     * The text up to its first terminating zero, trimmed; null when nothing is left.
     */
    private static String text(byte[] bytes, int offset, int length, Charset charset) {
        String value = new String(bytes, offset, length, charset);
        int end = value.indexOf('\u0000');
        if (end >= 0) {
            value = value.substring(0, end);
        }
        value = value.trim();
        return (value.length() > 0) ? value : null;
    }

    private static int syncsafe(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x7f) << 21) | ((bytes[offset + 1] & 0x7f) << 14)
                | ((bytes[offset + 2] & 0x7f) << 7) | (bytes[offset + 3] & 0x7f);
    }

    private static int int32(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the count read.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        while ((total < buffer.length) && ((count = in.read(buffer, total, buffer.length - total)) != -1)) {
            total += count;
        }
        return total;
    }
}
