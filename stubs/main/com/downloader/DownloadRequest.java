package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for PRDownloader's request and its builder (build() hands the same object on).
 */
public class DownloadRequest {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url;
    private final File file;
    private Object tag;
    private boolean paused;
    private OnStartOrResumeListener onStartOrResume = () -> { };
    private OnPauseListener onPause = () -> { };
    private OnCancelListener onCancel = () -> { };
    private OnProgressListener onProgress = progress -> { };

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public DownloadRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public DownloadRequest build() {
        return this;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResume = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPause = listener;
        return this;
    }

    /**
     * The listener is only stored: nothing in this class calls it, unlike PRDownloader, which
     * calls it when a download is cancelled.
     */
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancel = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgress = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        int id = PRDownloader.register(this);
        new Thread(() -> {
            main.post(onStartOrResume::onStartOrResume);
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() >= 400) {
                    String message = "HTTP " + conn.getResponseCode() + " pour " + url;
                    main.post(() -> listener.onError(new Error(null, message)));
                    return;
                }
                long total = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // A pause blocks this thread with the connection still open, whereas
                        // PRDownloader stops the transfer and later resumes it from the bytes
                        // already saved.
                        waitWhilePaused();
                        out.write(buffer, 0, n);
                        current += n;
                        Progress progress = new Progress(current, total);
                        main.post(() -> onProgress.onProgress(progress));
                    }
                }
                main.post(listener::onDownloadComplete);
            } catch (IOException | InterruptedException e) {
                main.post(() -> listener.onError(new Error(e, null)));
            } finally {
                PRDownloader.running.remove(id);
            }
        }, "PRDownloader-" + id).start();
        return id;
    }

    synchronized void pause() {
        paused = true;
        main.post(onPause::onPause);
    }

    synchronized void resume() {
        paused = false;
        notifyAll();
        main.post(onStartOrResume::onStartOrResume);
    }

    private synchronized void waitWhilePaused() throws InterruptedException {
        while (paused)
            wait();
    }

    public interface OnStartOrResumeListener {
        void onStartOrResume();
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnProgressListener {
        void onProgress(Progress progress);
    }

    public static class Progress {
        public final long currentBytes;
        public final long totalBytes;

        Progress(long currentBytes, long totalBytes) {
            this.currentBytes = currentBytes;
            this.totalBytes = totalBytes;
        }
    }
}
