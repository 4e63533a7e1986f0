/*
 * Holds the app's shared caches: a disk object cache, a bitmap cache and the image loader from
 * VCacheSDK, all set up once by init. It also keeps two static in-memory maps, one for objects and
 * one for numbers, that last as long as the class is loaded. The string constants are cache keys.
 */
package com.bririrex.app.ui.util;

import com.android.volley.toolbox.ImageLoader;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.filecache.VCacheBitmap;
import com.bririrex.app.sdk.utils.filecache.VCacheObject;
import com.bririrex.app.sdk.utils.filecache.VCacheSDK;

import java.util.HashMap;

public class VCacheUtil {

	public static final String			OBJ_EVENT_ACTIVITY					= "cache_obj_event_activity";
	public static final String			OBJ_TRACK_TRANK_ACTIVITY			= "cache_obj_track_rank_activity";
	public static final String			OBJ_MINE_EVENT_ACTIVITY				= "cache_obj_mine_event_activity";
	public static final String			OBJ_MINE_SHARE_ACTIVITY				= "cache_obj_mine_share_activity";
	public static final String			OBJ_ONROAD_NEWEST					= "cache_obj_hot_fragmet";
	public static final String			OBJ_ONROAD_ATTENTIONS				= "cache_obj_attentions_fragmet";
	public static final String			OBJ_ONROAD_CATEGORY					= "cache_obj_onroad_category";
	public static final String			OBJ_ONROAD_CATEGORY_TYPE_HEAD		= "cache_obj_onroad_category_";
	public static final String			OBJ_MINE_ENSHRINE					= "cache_obj_mine_enshrine";

	public static final String			OBJ_JOURNEY_LIST					= "obj_journey_list";
	public static final String			OBJ_WATERMARK_LIST					= "obj_watermark_list";


	
	/**
	 * These stay null until init() has run.
	 */
	public static VCacheObject			cacheObject;
	public static VCacheBitmap			cacheBitmap;
	public static ImageLoader			cacheImageLoader;
	private static boolean				isInit;

	private static HashMap<String, Object>	memoryObjMap		= new HashMap<String, Object>();
	private static HashMap<String, Double>	memoryNumMap		= new HashMap<String, Double>();

	public static void init() {
		// The isInit flag makes any later call return at once.
		if (isInit) return;
		isInit = true;
		VCacheSDK.initSDK(VApplication.getContext());
		cacheBitmap = VCacheBitmap.getInstance();
		// Created only after initSDK, as is the image loader read from VCacheSDK on the next line.
		cacheObject = new VCacheObject(StorageMgr.CACHE_TEMP_CACHE);
		cacheImageLoader = VCacheSDK.imageLoader;
	}

	public static Object getMemoryObj(String key) {
		return memoryObjMap.get(key);
	}

	public static void putMemoryObj(String key, Object value) {
		memoryObjMap.put(key, value);
	}

	public static double getMemoryNum(String key) {
		// A missing key returns 0 rather than null, so a stored 0 and an absent value look the
		// same.
		if (memoryNumMap.containsKey(key))
			return memoryNumMap.get(key);
		return 0d;
	}

	public static void putMemoryNum(String key, double value) {
		memoryNumMap.put(key, value);
	}
}
