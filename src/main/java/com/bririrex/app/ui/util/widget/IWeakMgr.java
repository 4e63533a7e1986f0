package com.bririrex.app.ui.util.widget;

/**
 * An owner (a screen) that keeps its weak tools and destroys them with itself.
 */
public interface IWeakMgr {

    void addWeakTool(IWeakTool tool);

    void removeWeakTool(IWeakTool tool);
}
