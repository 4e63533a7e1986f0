/*
 * Keeps one DevPlaybackMgr per camera album id, created on first request; its list holds the
 * camera's loop recordings. queryPlaybackList refreshes that list on a background thread from
 * RES_PLAYBACK_QUERY. It merges the download and favourite state from the local video and image
 * tables, sorts the files, queues their thumbnails and then sends 197892. The methods here lock
 * the list itself, not the map, while reading or replacing it. init registers for message 393473,
 * on which msgArrival starts or stops the download queue of the connected device.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.AbsMgr;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 直播/回放管理: each camera's playback list (its loop recordings), the paths the viewer shows
 * (imageUrls), and the automatic download switch (393473).
 */
public class LiveService extends AbsMgr implements IMsgObserver {
    private static final String TAG = "LiveService";

    /** 查看器显示的文件路径 */
    public String[] imageUrls;

    /**
     * Keyed by VAlbum.getIdByDevice, so devices that give the same album id share one manager. The
     * map is guarded by its own lock.
     */
    private final Map<Long, DevPlaybackMgr> playbackMgrs = new HashMap<Long, DevPlaybackMgr>();

    @Override
    public void init() {
        register(393473, this);
    }

    @Override
    public void destroy() {
        unRegister(this);
    }

    public DevPlaybackMgr getDevPlaybackMgr(Device dev) {
        long albumId = VAlbum.getIdByDevice(dev);
        // The lookup and the put sit in one lock, so two threads cannot create two managers for
        // the same id.
        synchronized (playbackMgrs) {
            DevPlaybackMgr mgr = playbackMgrs.get(albumId);
            if (mgr == null) {
                mgr = new DevPlaybackMgr();
                playbackMgrs.put(albumId, mgr);
            }
            return mgr;
        }
    }

    public List<VBaseFile> getDevPlaybackList(Device dev) {
        return getDevPlaybackMgr(dev).getPlaybackList();
    }

    /**
     * The listed playback files from index start on; onlyDownloaded keeps those on the phone.
     */
    public Collection<? extends VBaseFile> getDevPlaybackFiles(Device dev, int start, boolean onlyDownloaded) {
        List<VBaseFile> list = getDevPlaybackList(dev);
        List<VBaseFile> files = new ArrayList<VBaseFile>();
        synchronized (list) {
            // Example: with 5 listed files and start 3, entries 3 and 4 are checked. A start at or
            // past the size gives an empty list.
            for (int i = start; i < list.size(); i++) {
                if (!onlyDownloaded || list.get(i).getIsDownFinish()) {
                    files.add(list.get(i));
                }
            }
        }
        return files;
    }

    public void cleanPlaybackList(Device dev) {
        List<VBaseFile> list = getDevPlaybackList(dev);
        synchronized (list) {
            list.clear();
        }
    }

    /**
     * Asks the camera for its loop recordings in the background; the list, with the state of the
     * ones downloaded before, replaces the device's playback list, then 197892 tells the album.
     */
    public void queryPlaybackList(final Device dev) {
        new VRunnable("query_playback") {
            @Override
            public void vrun() {
                JsonRspMsg rsp = (JsonRspMsg) RemoteOptor.synSendCtrlCmd(dev, AbsApi.RES_PLAYBACK_QUERY, null);
                // On a fault the old list stays as it was and no message is sent.
                if (rsp.faultNo != 0) {
                    VLog.w(TAG, "queryPlaybackList faultNo:" + rsp.faultNo);
                    return;
                }
                LocalResService resMgr = AppLib.getInstance().localResMgr;
                long albumId = VAlbum.getIdByDevice(dev);
                List<VBaseFile> files = LocalResService.parseFiles(albumId, rsp.jsonRstData.optJSONArray("files"));
                // A local row found by album id and name passes on its id and favourite flag. The
                // file counts as downloaded only if that row finished and is not deleted.
                for (VBaseFile file : files) {
                    VBaseFile row = file.isVideoFile() ? resMgr.videoDao.queryByName(albumId, file.getName())
                            : resMgr.imageDao.queryByName(albumId, file.getName());
                    if (row != null) {
                        file.id = row.id;
                        file.setIsDownFinish(row.getIsDownFinish() && !row.getIsDeleted());
                        file.setIsFave(row.getIsFave());
                    }
                }
                Collections.sort(files);
                List<VBaseFile> list = getDevPlaybackList(dev);
                // The list is cleared and refilled under its lock, so getDevPlaybackFiles sees
                // either the old list or the new one, never a partial one.
                synchronized (list) {
                    list.clear();
                    list.addAll(files);
                }
                // Thumbnails are queued only after the new list is in place.
                resMgr.thumbUtil.add(dev, files);
                VLog.i(TAG, "playback list " + files.size());
                resMgr.notifyMessage(197892, null);
            }
        }.start();
    }

    /**
     * 393473: the automatic download of the current device was switched (or the device
     * connected): its download queue starts or stops.
     */
    @Override
    public boolean msgArrival(int msgId, Object msgObj) {
        if (msgId == 393473) {
            // The device is taken from getCurConnectDev at arrival, not from msgObj; with no
            // device connected the message changes nothing.
            Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
            if (dev != null) {
                if (dev.isAutoDown) {
                    AppLib.getInstance().localResMgr.downMgr.start(dev);
                } else {
                    AppLib.getInstance().localResMgr.downMgr.stop(dev);
                }
            }
        }
        return false;
    }
}
