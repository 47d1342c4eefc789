// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
// A GET through the JDK; the body is read from the network as it arrives, so one read may return only a part of it.
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {
    private static final int TIMEOUT_MILLIS = 20000;

    private final String url;
    private String method = "GET";
    private HttpURLConnection http;

    public HttpConnection(String url) {
        this.url = url;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    // the pack names hold [ and ], which go out encoded
    public void connect() throws IOException {
        http = (HttpURLConnection) new URL(url.replace("[", "%5B").replace("]", "%5D")).openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout(TIMEOUT_MILLIS);
        http.setReadTimeout(TIMEOUT_MILLIS);
        int status = http.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            throw new IOException("HTTP " + status + ": " + url);
        }
    }

    public long getLength() {
        return http.getContentLengthLong();
    }

    public InputStream openInputStream() throws IOException {
        return http.getInputStream();
    }

    public void close() {
        if (http != null) {
            http.disconnect();
        }
    }
}
