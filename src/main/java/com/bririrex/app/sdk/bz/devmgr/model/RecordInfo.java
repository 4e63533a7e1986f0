package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * Whether the camera is recording, as its last record-status message told.
 */
public class RecordInfo {
    public boolean isRecording;

    public void started() {
        isRecording = true;
    }

    public void stoped() {
        isRecording = false;
    }
}
