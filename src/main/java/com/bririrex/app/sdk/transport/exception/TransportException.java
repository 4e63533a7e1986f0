package com.bririrex.app.sdk.transport.exception;

/**
 * A transfer to or from a device or the cloud failed.
 */
public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
