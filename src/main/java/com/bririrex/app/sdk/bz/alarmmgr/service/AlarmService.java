package com.bririrex.app.sdk.bz.alarmmgr.service;

import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.bz.phone.bs.AbsMgr;
import com.bririrex.app.sdk.utils.VLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device alarms. An alarm id is module(16 bits) | group(8 bits) | index; an Alarm of type 1 raises
 * it, type 2 clears it. alarmMap holds the alarms currently raised.
 */
public class AlarmService extends AbsMgr {
    private static final String TAG = "AlarmService";

    public Map<Integer, Alarm> alarmMap = new ConcurrentHashMap<Integer, Alarm>();

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
        alarmMap.clear();
    }

    /**
     * Records a raised (Alarm type 1) or cleared (type 2) alarm, then tells the observers of the id.
     * Other contents (e.g. a Boolean) are only passed on.
     */
    @Override
    public void notifyMessage(int msgId, Object msgContent) {
        if (msgContent instanceof Alarm) {
            Alarm alarm = (Alarm) msgContent;
            if (alarm.type == 1) {
                alarmMap.put(msgId, alarm);
            } else if (alarm.type == 2) {
                alarmMap.remove(msgId);
            }
        }
        super.notifyMessage(msgId, msgContent);
    }

    /**
     * Forgets every raised alarm of a group, e.g. 0x501 (1281) for all the SD card alarms
     * 0x50100..0x501ff. The observers are not told; the caller sends what follows.
     */
    public void cleanWarnByModeKey(int modeKey) {
        Iterator<Integer> it = alarmMap.keySet().iterator();
        while (it.hasNext()) {
            int id = it.next();
            if ((id >> 8) == modeKey) {
                VLog.i(TAG, "clean alarm " + id);
                it.remove();
            }
        }
    }
}
