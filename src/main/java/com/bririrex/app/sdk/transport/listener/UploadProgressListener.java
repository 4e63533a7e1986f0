package com.bririrex.app.sdk.transport.listener;

/**
 * Progress of an upload to a device (RemoteOptor.uploadFile). isInterrupt() is asked between
 * blocks; true stops the upload.
 */
public abstract class UploadProgressListener {
    public abstract void onStart(long fileSize);

    public abstract boolean isInterrupt();

    public abstract void onUploadSize(long size);

    public abstract void onFinish(String uploadFile);

    public abstract void onUpError(Exception ex);
}
