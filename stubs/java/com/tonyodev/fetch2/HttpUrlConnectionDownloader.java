// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionDownloader implements Downloader {

    public static class HttpUrlConnectionPreferences {
        int connectTimeout = 20000;
        int readTimeout = 20000;

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
        }
    }

    private final HttpUrlConnectionPreferences preferences;

    /**
     * The type is ignored: every file comes over one sequential connection, where Fetch's PARALLEL
     * type would split it into ranged chunks.
     */
    public HttpUrlConnectionDownloader(HttpUrlConnectionPreferences preferences, FileDownloaderType type) {
        this.preferences = preferences;
    }

    /** Opens the URL from the given byte on (a Range request when the file is partly there). */
    HttpURLConnection open(String url, long fromByte) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(preferences.connectTimeout);
        connection.setReadTimeout(preferences.readTimeout);
        if (fromByte > 0) {
            connection.setRequestProperty("Range", "bytes=" + fromByte + "-");
        }
        return connection;
    }
}
