/*
 * Keeps an ordered queue of files that still need a thumbnail and drains it on one worker started
 * by kick(). add() and redo() call kick(); the worker takes the oldest entry under the queue lock
 * and downloads it outside the lock. The same lock guards stopped and running, so at most one
 * worker runs, and an add() that arrives just as the worker exits starts a new one.
 */
package com.bririrex.app.sdk.bz.albummgr.service;

import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缩略图: fetches the camera's thumbnails of listed files into their thumbnail paths, one at a
 * time, and tells the album (197892) when a batch has arrived. stop() pauses it (the album's
 * select mode), redo() goes on.
 */
public class ThumbUtil {
    private static final String TAG = "ThumbUtil";
    private final LocalResService resMgr;
    /**
     * Keys keep insertion order; re-adding a queued file keeps its place and only replaces its
     * device.
     */
    private final LinkedHashMap<VBaseFile, Device> queue = new LinkedHashMap<VBaseFile, Device>();
    private boolean stopped;
    private boolean running;

    public ThumbUtil(LocalResService resMgr) {
        this.resMgr = resMgr;
    }

    public void add(Device dev, Iterable<? extends VBaseFile> files) {
        synchronized (queue) {
            for (VBaseFile file : files) {
                // Files with no camera thumbnail path, or whose thumbnail file already exists, are
                // skipped, so repeated lists do not fetch the same thumbnail twice.
                if (!StringUtils.isEmpty(file.thumbUrl) && !new File(file.getThumbPath()).exists()) {
                    queue.put(file, dev);
                }
            }
        }
        kick();
    }

    public void stop() {
        synchronized (queue) {
            stopped = true;
        }
    }

    public void redo() {
        synchronized (queue) {
            stopped = false;
        }
        kick();
    }

    private void kick() {
        synchronized (queue) {
            // Running blocks a second worker, stopped blocks any worker, and an empty queue leaves
            // nothing to do.
            if (running || stopped || queue.isEmpty()) {
                return;
            }
            running = true;
        }
        new VRunnable("thumb") {
            @Override
            public void vrun() {
                int count = 0;
                while (true) {
                    Map.Entry<VBaseFile, Device> item;
                    synchronized (queue) {
                        // Running is cleared under the same lock that add() and kick() check, so
                        // no queued entry is left without a worker.
                        if (stopped || queue.isEmpty()) {
                            running = false;
                            break;
                        }
                        Iterator<Map.Entry<VBaseFile, Device>> it = queue.entrySet().iterator();
                        item = it.next();
                        it.remove();
                    }
                    VBaseFile file = item.getKey();
                    File thumb = new File(file.getThumbPath());
                    // A return of 0 counts as success.
                    if (RemoteOptor.downloadFile(RemoteOptor.getFileUrl(item.getValue(), file.thumbUrl), thumb, null) == 0) {
                        count++;
                    } else {
                        VLog.w(TAG, "thumb failed:" + file.thumbUrl);
                        // Removing a partial file lets the next add() queue that thumbnail again,
                        // because add() skips any path that exists.
                        thumb.delete();
                    }
                }
                // One notice per run, and only if at least one thumbnail arrived.
                if (count > 0) {
                    resMgr.notifyMessage(197892, null);
                }
            }
        }.start();
    }
}
