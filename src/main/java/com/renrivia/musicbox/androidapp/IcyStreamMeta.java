package com.renrivia.musicbox.androidapp;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the ICY metadata of a radio stream: it asks for metadata, skips icy-metaint bytes of
 * audio, then reads the length byte (in 16-byte units) and the metadata block after it.
 */
public class IcyStreamMeta {

    private final URL streamUrl;
    private String streamTitle;

    public IcyStreamMeta(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * The StreamTitle of the last block read, read first if none was; "" when the stream has none.
     */
    public String getStreamTitle() throws IOException {
        if (streamTitle == null) refreshMeta();
        return streamTitle;
    }

    public void refreshMeta() throws IOException {
        URLConnection conn = streamUrl.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("Icy-MetaData", "1");
        String metaInt = conn.getHeaderField("icy-metaint");
        streamTitle = "";
        if (metaInt == null) return;

        DataInputStream in = new DataInputStream(conn.getInputStream());
        try {
            in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            String meta = new String(block, "UTF-8");
            int start = meta.indexOf("StreamTitle='");
            if (start != -1) {
                start += "StreamTitle='".length();
                int end = meta.indexOf("';", start);
                streamTitle = (end == -1) ? meta.substring(start).trim() : meta.substring(start, end);
            }
        } finally {
            in.close();
        }
    }
}
