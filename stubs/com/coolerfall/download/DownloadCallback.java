/* Stand-in for the coolerfall download library: download events, delivered on the main thread. */
package com.coolerfall.download;

public abstract class DownloadCallback {
    public void onStart(int downloadId, long totalBytes) {}
    public void onRetry(int retryCount) {}
    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {}
    public void onSuccess(int downloadId, String filePath) {}
    public void onFailure(int downloadId, int statusCode, String errMsg) {}
}
