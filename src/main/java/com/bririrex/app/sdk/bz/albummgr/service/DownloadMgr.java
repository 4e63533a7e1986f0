/*
 * Keeps one DeviceDownloadMgr per album id, worked out from a Device, and sends each request about
 * a list of files to the manager of each file's album. download, canel, delete and remove first
 * group the files by album id and then hand each group to its manager. A group whose album has no
 * manager goes to a shared manager under the "other" album id. A device's manager must be created
 * with createDeviceDownloadMgr before update, updateFiles, start or stop can reach it; for a
 * device without one, those calls do nothing. Progress from every manager comes back through one
 * internal listener, which passes each event on to the registered FileDownloadListeners.
 */
package com.bririrex.app.sdk.bz.albummgr.service;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.hicar.HicarState;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 下载管理，按相册id管理各设备的下载任务
 */
public class DownloadMgr {
	public static final String TAG = "DownloadMgr";
	
	/**
	 * Operation codes that download, canel, delete and remove pass to doGroupOperate, whose switch
	 * turns each one into the matching DeviceDownloadMgr call.
	 */
	private static final int OPT_TYPE_DOWN = 0;
	private static final int OPT_TYPE_CANCEL = 1;
	private static final int OPT_TYPE_DELETE = 2;
	private static final int OPT_TYPE_REMOVE = 3;
	private LocalResService localResMgr;

	/**
	 * Keyed by album id, from VAlbum.getIdByDevice for devices or VBaseFile.getAlbumsId for files,
	 * so a file reaches its device's manager through the album id.
	 */
	HashMap<Long, DeviceDownloadMgr> deviceMgrs;
	/**
	 * Guarded by locking the set itself; registration, removal and event dispatch all take this
	 * lock.
	 */
	private HashSet<FileDownloadListener> listeners = new HashSet<>();

	public DownloadMgr() {
		deviceMgrs = new HashMap<>();
		localResMgr = AppLib.getInstance().localResMgr;
	}

	// 创建相应设备的下载管理
	public void createDeviceDownloadMgr(Device dev) {
		synchronized (deviceMgrs) {
			long albumId = VAlbum.getIdByDevice(dev);
			// A second call for the same album changes nothing and keeps the existing manager;
			// only a new manager triggers an immediate file-list query through update.
			if (!deviceMgrs.containsKey(albumId)) {
				VLog.i(TAG, "createDeviceDownloadMgr  ssid:" + dev.macAddr + " ,albumId:" + albumId);
				DeviceDownloadMgr mgr = new DeviceDownloadMgr(localResMgr, dev, albumId, downloadListener);
				deviceMgrs.put(albumId, mgr);
				update(mgr.device);
			}
		}
	}

	// 销毁设备下载管理
	public void destoryDeviceDownloadMgr(Device dev) {
		synchronized (deviceMgrs) {
			long albumId = VAlbum.getIdByDevice(dev);
			if (deviceMgrs.containsKey(albumId)) {
				// The removed manager gets destory, so its work is ended as it leaves the map.
				deviceMgrs.remove(VAlbum.getIdByDevice(dev)).destory();
			}
		}
	}

	/**
	 * A device with no manager counts as stopped.
	 */
	public boolean isDownloadStop(Device dev) {
		DeviceDownloadMgr mgr = deviceMgrs.get(VAlbum.getIdByDevice(dev));
		if (mgr != null) {
			return !mgr.running;
		}
		return true;
	}

	// 是否正在下载
	public boolean isDownloading(VBaseFile file) {
		if (file == null) {
			return false;
		}
		// Asks the manager's handler; isOnDownList below asks the manager itself.
		DeviceDownloadMgr mgr = deviceMgrs.get(file.getAlbumsId());
		if (mgr != null) {
			return mgr.handler.isDownloading(file);
		}
		return false;
	}

	// 是否在下载列表中
	public boolean isOnDownList(VBaseFile file) {
		if (file == null) {
			return false;
		}
		DeviceDownloadMgr mgr = deviceMgrs.get(file.getAlbumsId());
		if (mgr != null) {
			return mgr.isOnDownList(file);
		}
		return false;
	}

	public FileLoadInfo getFileLoadInfo(VBaseFile file) {
		if (file == null) {
			return null;
		}
		DeviceDownloadMgr mgr = deviceMgrs.get(file.getAlbumsId());
		if (mgr != null) {
			if (file.isVideoFile()) {
				// The handler holds one video load info and one image load info; a file matches
				// only when its local URL equals the matching info's localPath, otherwise the
				// result is null.
				if (mgr.handler.videoLoadInfo.localPath.equals(file.getLocalUrl())) {
					return mgr.handler.videoLoadInfo;
				}
			} else {
				if (mgr.handler.imageLoadInfo.localPath.equals(file.getLocalUrl())) {
					return mgr.handler.imageLoadInfo;
				}
			}
		}
		return null;
	}

	// 向设备查询文件列表，dev为null时查询所有设备
	public void update(Device dev) {
		VLog.i(TAG, "update" + StorageMgr.changeAlbumNeedUpdate);
		// No query is sent while an album change is pending or permissions have not succeeded, and
		// nothing is kept to be sent later.
		if (StorageMgr.changeAlbumNeedUpdate || !HicarState.ispermissionsSuccess) {
			return;
		}
		new VTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void params) {
				if (dev == null) {
					// With dev null every known manager's device is queried; each device gets
					// RES_EVENT_QUERY and then RES_EVENT_QUERY_REAR.
					for (DeviceDownloadMgr mgr : deviceMgrs.values()) {
						RemoteOptor.synSendCtrlCmd(mgr.device, AbsApi.RES_EVENT_QUERY, null); 
						RemoteOptor.synSendCtrlCmd(mgr.device, AbsApi.RES_EVENT_QUERY_REAR, null);
					}
				} else {
					DeviceDownloadMgr mgr = deviceMgrs.get(VAlbum.getIdByDevice(dev));
					if (mgr != null) {
						RemoteOptor.synSendCtrlCmd(mgr.device, AbsApi.RES_EVENT_QUERY, null); 
						RemoteOptor.synSendCtrlCmd(mgr.device, AbsApi.RES_EVENT_QUERY_REAR, null);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			}

		};
	}

	public void updateFiles(Device dev, List<VBaseFile> newFiles, boolean isChanged, boolean isNeedActiveNotify) {
		DeviceDownloadMgr mgr = deviceMgrs.get(VAlbum.getIdByDevice(dev));
		if (mgr != null) {
			// The new list is synced back to the device only for calls that need no active notify
			// and for devices whose devApiType is not 2; the manager's own file list is updated in
			// every case.
			if (!isNeedActiveNotify && dev.devApiType != 2) {
				mgr.syncData2Device(newFiles);
			}
			mgr.updateFiles(newFiles, isChanged,isNeedActiveNotify);
		} else {
			VLog.e(TAG, "mgr = null");
		}
	}

	public boolean start(Device dev) {
		VLog.v(TAG, "start:" + dev);
		if (dev == null) {
			boolean res = false;
			// Every manager is started and the result is true if any ends running; for example,
			// running values false, true, false give true, because once res is true it stays true.
			for (DeviceDownloadMgr mgr : deviceMgrs.values()) {
				mgr.start();
				if (res || mgr.running) {
					res = true;
				} else {
					res = false;
				}
			}
			return res;
		} else {
			DeviceDownloadMgr mgr = deviceMgrs.get(VAlbum.getIdByDevice(dev));
			if (mgr != null) {
				mgr.start();
				// Reports the running flag read right after start.
				return mgr.running;
			}
		}
		return false;
	}

	public void stop(Device dev) {
		VLog.v(TAG, "stop" + dev);
		if (dev == null) {
			for (DeviceDownloadMgr mgr : deviceMgrs.values()) {
				mgr.stop();
			}
		} else {
			DeviceDownloadMgr mgr = deviceMgrs.get(VAlbum.getIdByDevice(dev));
			if (mgr != null) {
				mgr.stop();
			}
		}
	}

	public void download(List<VBaseFile> files) {
		if (files != null) {
			doGroupOperate(OPT_TYPE_DOWN, initGroup(files));
		}
	}

	public void canel(List<VBaseFile> files) {
		if (files != null) {
			doGroupOperate(OPT_TYPE_CANCEL, initGroup(files));
		}
	}

	public void delete(List<VBaseFile> files) {
		if (files != null) {
			doGroupOperate(OPT_TYPE_DELETE, initGroup(files));
		}
	}

	public void remove(List<VBaseFile> files) {
		if (files != null) {
			doGroupOperate(OPT_TYPE_REMOVE, initGroup(files));
		}
	}

	private void doGroupOperate(int optType, HashMap<Long, List<VBaseFile>> group) {
		for (Map.Entry<Long, List<VBaseFile>> entry : group.entrySet()) {
			DeviceDownloadMgr mgr = deviceMgrs.get(entry.getKey());
			// Files whose album has no manager go to the manager under the "other" album id, made
			// once with an empty Device.
			if (mgr == null) {
				VLog.e(TAG, "doGroupOperate,mgr == null");
				mgr = deviceMgrs.get(VAlbum.getOtherId());
			}
			if (mgr == null) {
				mgr = new DeviceDownloadMgr(localResMgr, new Device(), VAlbum.getOtherId(), downloadListener);
				deviceMgrs.put(VAlbum.getOtherId(), mgr);
			}
			if (mgr != null) {
				// An optType outside the four codes matches no case and does nothing.
				switch (optType) {
				case OPT_TYPE_DOWN:
					mgr.download(entry.getValue(), 0L);
					break;
				case OPT_TYPE_CANCEL:
					mgr.canel(entry.getValue());
					break;
				case OPT_TYPE_DELETE:
					mgr.delete(entry.getValue());
					break;
				case OPT_TYPE_REMOVE:
					mgr.remove(entry.getValue(), true);
					break;
				}
			}
		}
	}

	/**
	 * Keeps input order inside each group; for example, files from albums 5, 7, 5 give {5: [first,
	 * third], 7: [second]}.
	 */
	private HashMap<Long, List<VBaseFile>> initGroup(List<VBaseFile> files) {
		HashMap<Long, List<VBaseFile>> group = new HashMap<Long, List<VBaseFile>>();
		if (files == null || files.isEmpty()) {
			return group;
		}

		for (VBaseFile file : files) {
			if (group.containsKey(file.getAlbumsId())) {
				group.get(file.getAlbumsId()).add(file);
			} else {
				List<VBaseFile> sameFiles = new ArrayList<VBaseFile>();
				sameFiles.add(file);
				group.put(file.getAlbumsId(), sameFiles);
			}
		}
		return group;
	}

	/**
	 * Returns null when the device's album id has no manager.
	 */
	public DeviceDownloadMgr getDeviceDownloadMgr(Device dev) {
		return deviceMgrs.get(VAlbum.getIdByDevice(dev));
	}

	// 注册监听事件
	public void registerListener(FileDownloadListener listener) {
		if (listener == null) {
			return;
		}
		VLog.v(TAG, "registerListener:" + listener);
		synchronized (listeners) {
			// A listener already in the set is not added twice.
			if (listeners.contains(listener)) {
				return;
			}
			listeners.add(listener);
		}
	}

	public void unRegisterListener(FileDownloadListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * The one listener given to every DeviceDownloadMgr; each callback passes its callType to
	 * call, which passes the event on to the registered listeners.
	 */
	protected FileDownloadListener downloadListener = new FileDownloadListener() {
		// callType: 0开始 1完成 2大小变化 3出错 4取消
		private void call(int callType, FileLoadInfo loadInfo) {
			synchronized (listeners) {
				// A listener is skipped when it is tied to another device (compared by reference)
				// or to a type other than the event's; a listener with null dev and type -1 gets
				// every event.
				for (FileDownloadListener listener : listeners) {
					// 监听者type为-1时接收所有类型
					if (listener.dev != null && listener.dev != loadInfo.dev || listener.type != -1
							&& listener.type != loadInfo.type) {
						continue;
					}
					// Each listener's callback has its own catch, so an exception from one
					// listener is logged and the rest still get the event.
					try {
						switch (callType) {
						case 0: {
							listener.onStart(loadInfo);
						}
							break;

						case 1: {
							listener.onFinish(loadInfo);
						}
							break;

						case 2: {
							listener.onDownloadSizeChanged(loadInfo);
						}
							break;

						case 3: {
							listener.onDownError(loadInfo);
						}
							break;

						case 4: {
							listener.onCanceled(loadInfo);
						}
							break;

						default:
							break;
						}
					} catch (Exception e) {
						VLog.e(TAG, "callType " + callType, e);
					}
				}
			}
		}

		@Override
		public void onStart(FileLoadInfo loadInfo) {
			call(0, loadInfo);
		}

		@Override
		public void onFinish(FileLoadInfo loadInfo) {
			call(1, loadInfo);
		}

		@Override
		public void onDownloadSizeChanged(FileLoadInfo loadInfo) {
			call(2, loadInfo);
		}

		@Override
		public void onDownError(FileLoadInfo loadInfo) {
			call(3, loadInfo);
		}

		@Override
		public void onCanceled(FileLoadInfo loadInfo) {
			call(4, loadInfo);
		}
	};
}
