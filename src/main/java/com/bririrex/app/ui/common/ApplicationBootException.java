package com.bririrex.app.ui.common;

/**
 * Thrown when a screen is created while the application was not started through its boot flow
 * (SplashActivity).
 */
public class ApplicationBootException extends RuntimeException {

    public ApplicationBootException(String message) {
        super(message);
    }
}
