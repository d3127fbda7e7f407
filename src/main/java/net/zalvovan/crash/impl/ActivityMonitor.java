/*
 * Turns activity lifecycle callbacks into system-event breadcrumbs in SessionInfo's shared list,
 * one per created, started, resumed, paused, stopped or destroyed step. Each text is the
 * activity's simple class name plus the step, e.g. "MainActivity resumed".
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * System monitoring: each activity's lifecycle steps are left as system-event breadcrumbs.
 */
class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    /** The activity or application whose activities are watched. */
    ActivityMonitor(Context context) {
        // Only logs which context it was built for; the context is not kept, and registering these
        // callbacks is left to the caller.
        CrashLog.debug("System Monitoring for " + context.getClass().getName());
    }

    private static void record(Activity activity, String step) {
        SessionInfo.getInstance().record(activity.getClass().getSimpleName() + " " + step,
                BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        record(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        record(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        record(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        record(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        record(activity, "stopped");
    }

    /**
     * Saving instance state leaves no breadcrumb, so it pushes no older breadcrumbs out of
     * SessionInfo's capped list.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        record(activity, "destroyed");
    }
}
