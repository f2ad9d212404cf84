package com.downloader;

/**
 * Stand-in for PRDownloader's error: the exception that ended the download.
 */
public class Error {
    private final Exception connectionException;

    Error(Exception connectionException) {
        this.connectionException = connectionException;
    }

    public Exception getConnectionException() {
        return connectionException;
    }
}
