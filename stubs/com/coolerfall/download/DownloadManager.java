/* Stand-in for the coolerfall download library: really downloads over HTTP into <cacheDir>/downloads. */
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadManager {
    private final Context context;
    private final Downloader downloader;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger generation = new AtomicInteger(); // bumped by cancelAll
    /**
     * Fixed at two download threads. This builder has no pool-size option, unlike coolerfall's,
     * where threadPoolSize sets it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "download");
            t.setDaemon(true);
            return t;
        }
    });

    private DownloadManager(Builder b) {
        context = b.context;
        downloader = b.downloader != null ? b.downloader : URLDownloader.create();
    }

    public static final class Builder {
        private Context context;
        private Downloader downloader;

        public Builder context(Context v) { context = v; return this; }
        public Builder downloader(Downloader v) { downloader = v; return this; }

        public DownloadManager build() {
            if (context == null) throw new IllegalStateException("context == null");
            return new DownloadManager(this);
        }
    }

    /** Starts the download in the background and returns its id; events arrive on the main thread. */
    public int add(DownloadRequest request) {
        if (executor.isShutdown()) throw new IllegalStateException("DownloadManager released");
        Task task = new Task(ids.incrementAndGet(), request, generation.get());
        executor.execute(task);
        return task.id;
    }

    /** Stops running and queued downloads; they report nothing more. */
    public void cancelAll() { generation.incrementAndGet(); }

    public void release() {
        cancelAll();
        executor.shutdownNow();
    }

    private final class Task implements Runnable {
        final int id;
        final DownloadRequest req;
        final int gen;
        boolean started;

        Task(int id, DownloadRequest req, int gen) { this.id = id; this.req = req; this.gen = gen; }

        boolean cancelled() { return gen != generation.get() || Thread.currentThread().isInterrupted(); }

        @Override public void run() {
            File dir = new File(context.getCacheDir(), "downloads");
            File file = new File(dir, fileName(req.url));
            int status;
            String error;
            for (int attempt = 0; ; attempt++) {
                if (cancelled()) return;
                try {
                    status = download(dir, file);
                    if (status == 0) {
                        final String path = file.getAbsolutePath();
                        post(new Runnable() { @Override public void run() { req.callback.onSuccess(id, path); } });
                        return;
                    }
                    error = "HTTP " + status;
                } catch (IOException e) {
                    status = -1;
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                file.delete();
                if (attempt >= req.retryTime || cancelled()) break;
                final int retryCount = attempt + 1;
                post(new Runnable() { @Override public void run() { req.callback.onRetry(retryCount); } });
                try {
                    Thread.sleep(req.retryIntervalMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
            final int code = status;
            final String msg = error;
            post(new Runnable() { @Override public void run() { req.callback.onFailure(id, code, msg); } });
        }

        /** 0 = done, otherwise the HTTP status (>= 400). Throws on IO error or cancel. */
        private int download(File dir, File file) throws IOException {
            HttpURLConnection conn = downloader.open(req.url);
            try {
                int status = conn.getResponseCode();
                if (status >= 400) return status;
                final long total = conn.getContentLengthLong();
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                if (!started) {
                    started = true;
                    post(new Runnable() { @Override public void run() { req.callback.onStart(id, total); } });
                }
                long written = 0, reported = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[16 * 1024];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        if (cancelled()) throw new IOException("cancelled");
                        out.write(buf, 0, n);
                        written += n;
                        // Progress goes out every 64 KB written, plus once at the end. The library
                        // instead spaces onProgress calls by the request's progressInterval.
                        if (written - reported >= 64 * 1024) progress(reported = written, total);
                    }
                }
                if (written != reported || written == 0) progress(written, total);
                return 0;
            } finally {
                conn.disconnect();
            }
        }

        private void progress(final long written, final long total) {
            post(new Runnable() { @Override public void run() { req.callback.onProgress(id, written, total); } });
        }

        private void post(Runnable r) {
            if (!cancelled()) main.post(r);
        }
    }

    /** Last path segment of the URL, or "download" if there is none. */
    static String fileName(String url) {
        String path;
        try {
            path = new URL(url).getPath().replaceAll("/+$", "");
        } catch (IOException e) {
            path = "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "download" : name;
    }
}
