package com.bririrex.app.sdk.bz.phone.bs;

import com.bririrex.app.sdk.framework.IMsgObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every manager. All managers share ONE message registry: an id registered on one manager
 * is reached by a notify on any other. Delivery runs on the sender's thread, to the observers of
 * the id in the order they registered; an observer registered twice for an id gets it once.
 */
public abstract class AbsMgr {
    private static final Map<Integer, List<IMsgObserver>> observers = new LinkedHashMap<Integer, List<IMsgObserver>>();

    public abstract void init();

    public abstract void destroy();

    public void register(int msgId, IMsgObserver observer) {
        synchronized (observers) {
            List<IMsgObserver> list = observers.get(msgId);
            if (list == null) {
                list = new ArrayList<IMsgObserver>();
                observers.put(msgId, list);
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    /**
     * Removes the observer from every id.
     */
    public void unRegister(IMsgObserver observer) {
        synchronized (observers) {
            Iterator<List<IMsgObserver>> it = observers.values().iterator();
            while (it.hasNext()) {
                List<IMsgObserver> list = it.next();
                list.remove(observer);
                if (list.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    public void unRegister(int msgId, IMsgObserver observer) {
        synchronized (observers) {
            List<IMsgObserver> list = observers.get(msgId);
            if (list != null) {
                list.remove(observer);
                if (list.isEmpty()) {
                    observers.remove(msgId);
                }
            }
        }
    }

    public void notifyMessage(int msgId, Object msgContent) {
        List<IMsgObserver> targets;
        synchronized (observers) {
            List<IMsgObserver> list = observers.get(msgId);
            if (list == null) {
                return;
            }
            targets = new ArrayList<IMsgObserver>(list);
        }
        for (IMsgObserver observer : targets) {
            observer.msgArrival(msgId, msgContent);
        }
    }
}
