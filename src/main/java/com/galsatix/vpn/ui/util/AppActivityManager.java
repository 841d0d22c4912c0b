/*
 * Process-wide singleton holding weak references to activities, so the list never keeps an
 * activity from being collected. addActivity removes references that are already cleared and then
 * appends the new one; it synchronizes on the instance.
 */
package com.galsatix.vpn.ui.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the activities that were created, without holding them past their end.
 */
public class AppActivityManager {

    private static final AppActivityManager INSTANCE = new AppActivityManager();

    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    private AppActivityManager() {
    }

    public static AppActivityManager getInstance() {
        return INSTANCE;
    }

    /**
     * It does not check for duplicates: adding the same activity twice stores it twice.
     */
    public synchronized void addActivity(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = activities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
        activities.add(new WeakReference<>(activity));
    }
}
