package com.bririrex.app.sdk.utils;

import java.util.Timer;

/**
 * A named timer thread (daemon, so a forgotten timer never keeps the process up).
 */
public class VTimer extends Timer {
    public VTimer(String name) {
        super(name, true);
    }
}
