package com.bririrex.app.ui;

/**
 * UI messages of a screen <br> <br>
 * Screens implement it to receive the UI messages addressed to them; the default screen base
 * ignores them.
 */
public interface UiMsgId {

    void onMsg(int what, Object data);
}
