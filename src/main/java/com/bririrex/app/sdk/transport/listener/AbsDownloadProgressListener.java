package com.bririrex.app.sdk.transport.listener;

import com.bririrex.app.sdk.transport.exception.TransportException;

/**
 * Progress of a download (RemoteOptor.downloadFile). isInterrupt() is asked between blocks; true
 * stops the download (onStopped).
 */
public abstract class AbsDownloadProgressListener {
    public abstract void onStart(long fileSize);

    public abstract boolean isInterrupt();

    public abstract void onStopped(String stoppedFile);

    public abstract void onFinish(String downedFile);

    public abstract void onDownError(TransportException exception);

    public abstract void onDownloadSize(long size);
}
