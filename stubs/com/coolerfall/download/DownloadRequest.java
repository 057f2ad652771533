/* Stand-in for the coolerfall download library: what to download and how to retry. */
package com.coolerfall.download;

import java.util.concurrent.TimeUnit;

/**
 * Carries a download's URL, retries, retry interval, priority and callback from the Builder; build
 * rejects a null URL, and a missing callback becomes a do-nothing one.
 */
public final class DownloadRequest {
    final String url;
    final int retryTime;
    final long retryIntervalMs;
    final Priority priority;
    final DownloadCallback callback;

    private DownloadRequest(Builder b) {
        url = b.url;
        retryTime = b.retryTime;
        retryIntervalMs = b.retryIntervalMs;
        priority = b.priority;
        callback = b.callback != null ? b.callback : new DownloadCallback() {};
    }

    public static final class Builder {
        private String url;
        private int retryTime = 1;
        private long retryIntervalMs = 3000;
        private Priority priority = Priority.NORMAL;
        private DownloadCallback callback;

        public Builder url(String v) { url = v; return this; }
        public Builder retryTime(int v) { retryTime = Math.max(0, v); return this; }
        public Builder retryInterval(long v, TimeUnit unit) { retryIntervalMs = unit.toMillis(v); return this; }
        public Builder priority(Priority v) { priority = v; return this; }
        public Builder downloadCallback(DownloadCallback v) { callback = v; return this; }

        public DownloadRequest build() {
            if (url == null) throw new IllegalArgumentException("url == null");
            return new DownloadRequest(this);
        }
    }
}
