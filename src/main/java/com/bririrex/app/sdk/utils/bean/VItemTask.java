package com.bririrex.app.sdk.utils.bean;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups of item tasks: a list view takes a group name of its own and destroys the group with
 * the view.
 */
public class VItemTask {
    private static final AtomicInteger groupCount = new AtomicInteger();
    private static final Set<String> groups = new HashSet<String>();

    public static String obtainGroupName() {
        String name = "item_task_group_" + groupCount.incrementAndGet();
        synchronized (groups) {
            groups.add(name);
        }
        return name;
    }

    public static void destroyTaskGroup(String groupName) {
        synchronized (groups) {
            groups.remove(groupName);
        }
    }
}
