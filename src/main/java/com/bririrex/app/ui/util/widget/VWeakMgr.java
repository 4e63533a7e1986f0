package com.bririrex.app.ui.util.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * The weak tools of one owner <br> <br>
 */
public class VWeakMgr {

    private final List<IWeakTool> tools = new ArrayList<IWeakTool>();

    public VWeakMgr() {
    }

    public synchronized void addWeakTool(IWeakTool tool) {
        if (tool != null && !tools.contains(tool)) {
            tools.add(tool);
        }
    }

    public synchronized void removeWeakTool(IWeakTool tool) {
        tools.remove(tool);
    }

    /**
     * Destroys every tool; with clear the list is emptied too.
     */
    public void destroy(boolean clear) {
        List<IWeakTool> copy;
        synchronized (this) {
            copy = new ArrayList<IWeakTool>(tools);
            if (clear) {
                tools.clear();
            }
        }
        for (IWeakTool tool : copy) {
            tool.destroy();
        }
    }
}
