package com.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PRDownloader library, which the registry does not serve: only the members that the app
 * calls. Downloads over HTTP on a background thread; the listeners run on the main thread.
 */
public class PRDownloader {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();

    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, dirPath, fileName);
    }

    static int register(DownloadRequest request) {
        int id = nextId.getAndIncrement();
        running.put(id, request);
        return id;
    }

    /** Does nothing for an id that is not downloading. */
    public static void pause(int downloadId) {
        DownloadRequest request = running.get(downloadId);
        if (request != null)
            request.pause();
    }

    public static void resume(int downloadId) {
        DownloadRequest request = running.get(downloadId);
        if (request != null)
            request.resume();
    }
}
