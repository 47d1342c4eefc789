// Stand-in for the DoJa phone's class of the same name: just enough of it for the game to run on a desktop JVM.
// A GET through the JDK; connect() reads the whole body, as the phone hands it over in one read.
package com.nttdocomo.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {
    private static final int TIMEOUT_MILLIS = 20000;

    private final String url;
    private String method = "GET";
    private byte[] body;

    public HttpConnection(String url) {
        this.url = url;
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    // the pack names hold [ and ], which go out encoded
    public void connect() throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url.replace("[", "%5B").replace("]", "%5D")).openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout(TIMEOUT_MILLIS);
        http.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode() + ": " + url);
            }
            try (InputStream in = http.getInputStream()) {
                body = in.readAllBytes();
            }
        } finally {
            http.disconnect();
        }
    }

    public long getLength() {
        return body.length;
    }

    public InputStream openInputStream() {
        return new ByteArrayInputStream(body);
    }

    public void close() {
    }
}
