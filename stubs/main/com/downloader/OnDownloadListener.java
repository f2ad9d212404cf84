package com.downloader;

/**
 * Stand-in for PRDownloader's completion listener.
 */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
