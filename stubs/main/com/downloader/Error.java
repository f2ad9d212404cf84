package com.downloader;

/**
 * Stand-in for PRDownloader's error: the exception that ended the download, or for a server's error answer,
 * no exception and the server's message.
 */
public class Error {
    private final Exception connectionException;
    private final String serverErrorMessage;

    Error(Exception connectionException, String serverErrorMessage) {
        this.connectionException = connectionException;
        this.serverErrorMessage = serverErrorMessage;
    }

    public Exception getConnectionException() {
        return connectionException;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
