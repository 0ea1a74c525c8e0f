/*
 * An immutable failure value made only through the two factory methods, each of which sets one
 * field and leaves the other null. Inside this package the name Error means this class and not
 * java.lang.Error, because a class in the same package hides the implicit java.lang import.
 */
package com.ld.sdk.common.downloader;

/**
 * Why a download failed: the server answered with an error status (isServerError, with the status and
 * the answer's text as the message), or the connection, the file or the request failed
 * (isConnectionError, with the exception).
 */
public class Error {

    private final String serverErrorMessage;
    private final Exception connectionException;

    private Error(String serverErrorMessage, Exception connectionException) {
        this.serverErrorMessage = serverErrorMessage;
        this.connectionException = connectionException;
    }

    public static Error serverError(String message) {
        // A null message gives an Error for which both isServerError and isConnectionError are
        // false; connectionError(null) gives the same.
        return new Error(message, null);
    }

    public static Error connectionError(Exception exception) {
        return new Error(null, exception);
    }

    public boolean isServerError() {
        return serverErrorMessage != null;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }

    public boolean isConnectionError() {
        return connectionException != null;
    }

    public Exception getConnectionException() {
        return connectionException;
    }
}
