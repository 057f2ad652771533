/* Stand-in for the coolerfall download library: opens the HTTP connection for a download. */
package com.coolerfall.download;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface Downloader {
    HttpURLConnection open(String url) throws IOException;
}
