/* Stand-in for the coolerfall download library: a Downloader using HttpURLConnection. */
package com.coolerfall.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections with 15-second connect and 20-second read timeouts, following redirects.
 */
public final class URLDownloader implements Downloader {
    private URLDownloader() {}

    public static URLDownloader create() { return new URLDownloader(); }

    @Override public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }
}
