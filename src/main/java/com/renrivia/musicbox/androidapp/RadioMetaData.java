/*
 * Fetches a stream's current ICY title on a new thread. It resolves M3U URLs to a stream URL, asks
 * for interleaved metadata, skips icy-metaint bytes of audio, reads one metadata block and takes
 * the StreamTitle value from it. The title is stored in DatabaseManager.currentArtist and the
 * control panel is redrawn.
 */
package com.renrivia.musicbox.androidapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class RadioMetaData {
    /**
     * Set by the constructor. getRadioMetaData is static and does not read this field.
     */
    private static MainActivity mainActivity;

    public RadioMetaData(MainActivity mainActivity) {
        RadioMetaData.mainActivity = mainActivity;
    }

    public static void getRadioMetaData(final String url) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                String title = "";
                String usedUrl = url;
                try {

                    if (usedUrl.toUpperCase().endsWith("M3U"))
                        usedUrl = WebService.doPlaylistRequest(url);

                    URL updateURL = new URL(usedUrl);
                    URLConnection conn = updateURL.openConnection();
                    // This header asks the server to interleave metadata. A response without
                    // icy-metaint makes run return early, leaving currentArtist unchanged.
                    conn.setRequestProperty("Icy-MetaData", "1");

                    String headerField = conn.getHeaderField("icy-metaint");
                    if (headerField == null)
                        return;

                    int metaInt = Integer.valueOf(headerField);
                    InputStream is = conn.getInputStream();

                    // skip the audio data up to the first metadata block; where skip gives 0, a read
                    // tells a stream that ended, which then throws.
                    for (int n = 0; n < metaInt; ) {
                        long skipped = is.skip(metaInt - n);
                        if (skipped == 0 && is.read() == -1) throw new IOException("Stream ended before its metadata");
                        n += skipped == 0 ? 1 : (int) skipped;
                    }
                    // The length byte counts 16-byte units, so a byte of 3 means a 48-byte block.
                    int metaLength = is.read() * 16;
                    byte[] metaData = new byte[metaLength];
                    // read may return fewer bytes than asked for, so the loop continues at offset
                    // b until the block is full.
                    for (int b = 0, offset = 0; b < metaLength && offset != -1; ) {
                        b += (offset = is.read(metaData, b, metaLength - b));
                    }

                    // trim also removes the NUL padding at the end of the block, since it strips
                    // every character up to and including a space.
                    String meta = new String(metaData).trim();

                    if (meta.indexOf("StreamTitle='") != -1) {
                        // 13 is the length of "StreamTitle='". The title ends at the "';" after
                        // it, so "StreamTitle='A; B';" gives "A; B".
                        title = meta.substring(meta.indexOf("StreamTitle='")
                                + 13, meta.indexOf("';", meta.indexOf("StreamTitle='"))).trim();
                    }

                    MainActivity.addMessageToLog("Meta-Data:" + meta);

                    is.close();

                    // The album artist read here is only shown on screen; it does not affect the
                    // stored title.
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(usedUrl.trim());
                    String albumArtist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                    mediaMetadataRetriever.release();

                    Functions.doLogToScreen(albumArtist);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached both after success and after any caught exception, so a failure stores
                // the empty string.
                DatabaseManager.currentArtist = title;
                MainActivity.redrawControlPanel();
            }
        });
        thread.start();
    }

}
