package com.bririrex.app.sdk.bz.alarmmgr.model;

/**
 * What an alarm message does to its alarm id: type 1 raises it, type 2 clears it.
 */
public class Alarm {
    public int type;

    public Alarm(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Alarm{type=" + type + '}';
    }
}
