/*
 * Stand-in for Acrodea's runtime (outside code that can't be had): a form-encoded POST of the
 * key/value pairs to the URL given to init, then the response body in chunks.
 */
package com.acrodea.vividruntime.launcher.extension;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

public class MyHttp {
    private final StringBuilder form = new StringBuilder();
    private String url;
    private int responseCode;
    private InputStream body;
    private byte[] chunk = new byte[0];

    public MyHttp(final int id) {
    }

    public void setUserPtr(final int userPtr) {
    }

    public void setContext(final Context context) {
    }

    public void init(final String url, final int a, final int b, final int c) {
        this.url = url;
    }

    public void SetPostKey(final String key) throws IOException {
        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=');
    }

    public void SetPostValue(final String value) throws IOException {
        form.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
    }

    public void connectRun() throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        responseCode = conn.getResponseCode();
        body = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
        getNextBody();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getBodyDataSize() {
        return chunk.length;
    }

    public byte[] getBodyLocal() {
        return chunk;
    }

    /** The next chunk (empty at the end); 0, or -1 when reading fails. */
    public int getNextBody() {
        try {
            final byte[] buf = new byte[4096];
            final int n = body == null ? -1 : body.read(buf);
            chunk = Arrays.copyOf(buf, Math.max(n, 0));
            return 0;
        } catch (IOException e) {
            chunk = new byte[0];
            return -1;
        }
    }
}
