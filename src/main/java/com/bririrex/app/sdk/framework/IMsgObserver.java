package com.bririrex.app.sdk.framework;

/**
 * An observer on the message bus of the managers (AbsMgr.register); msgArrival runs on the
 * sender's thread.
 */
public interface IMsgObserver {
    boolean msgArrival(int msgId, Object msgContent);
}
