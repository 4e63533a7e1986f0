package com.bririrex.app.ui.util.widget;

/**
 * A helper (task, handler...) that holds its owner weakly and must stop when the owner is
 * destroyed.
 */
public interface IWeakTool {

    void destroy();
}
