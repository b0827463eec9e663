package com.pelrorio.core.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.event.ActivityEvent;
import com.pelrorio.adman.event.EventDispatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks the latest activity seen by the lifecycle callbacks (of stops, only the resumed
 * activity's) and dispatches ON_RESUMED and ON_STOPPED through its own dispatcher.
 */
public class ActivityLifecycleEvent implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "Adman." + ActivityLifecycleEvent.class.getSimpleName();

    private Activity eventActivity;
    /** The activity of the last resume; create and start callbacks do not change it. */
    private Activity resumedActivity;
    public final EventDispatcher dispatcher;

    private Timer mActivityTimer;
    private TimerTask mActivityTimerTask;

    private long timer_interval = 0;
    private final long MAX_ACTIVITY_TIME_MS = 2000;
    /**
     * Starts true so intents are not held before the first stop is seen.
     */
    public boolean isDisplay = true;
    public boolean wasStopped = false;

    public ActivityLifecycleEvent() {
        dispatcher = new EventDispatcher();
    }

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public boolean isDisplay() {
        return isDisplay;
    }

    public Activity getActivity() {
        return eventActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        eventActivity = activity;
        Log.d(TAG, "onCreated: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        eventActivity = activity;
        Log.d(TAG, "onStarted: " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onResume: " + activity);
        // Resuming the same activity dispatches at once; a different activity waits 2000 ms,
        // giving a switch between activities time to settle before a resume is reported.
        timer_interval = resumedActivity == activity ? 0: MAX_ACTIVITY_TIME_MS;
        resumedActivity = activity;
        eventActivity = activity;
        startActivityTimer();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        eventActivity = activity;
        Log.d(TAG, "onPaused: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        eventActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onStopped: " + activity);
        // The stop of an activity that is no longer the resumed one, such as the old activity of
        // a switch whose stop comes after the new one's resume, leaves the shown one as it is.
        if (activity != resumedActivity) {
            return;
        }
        eventActivity = activity;
        stopActivityTimer();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        eventActivity = activity;
        Log.d(TAG, "onDestroyed: " + activity);
    }

    /**
     * Returns null when the application context cannot be used, for example when registering
     * callbacks throws IllegalArgumentException.
     */
    public static ActivityLifecycleEvent init(Context context) {
        try {
            ActivityLifecycleEvent event = new ActivityLifecycleEvent();
            ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(event);
            return event;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    // Dispatches ON_RESUMED after timer_interval ms
    public void startActivityTimer() {
        // Each resume cancels the previous Timer, so its thread ends, and builds a new one;
        // only the latest timer and task are kept for stopActivityTimer.
        if (mActivityTimer != null) {
            mActivityTimer.cancel();
        }
        mActivityTimer = new Timer();
        mActivityTimerTask = new TimerTask() {
            public void run() {
                // The task reads eventActivity when it fires, so the activity dispatched can be
                // one set by a later callback.
                isDisplay = true;
                dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_RESUMED, eventActivity));
            }
        };
        mActivityTimer.schedule(mActivityTimerTask, timer_interval);
    }

    public void stopActivityTimer() {
        if (mActivityTimerTask != null) {
            mActivityTimerTask.cancel();
        }
        if (mActivityTimer != null) {
            mActivityTimer.cancel();
        }
        // The first stop only sets wasStopped and dispatches nothing; from the second stop on,
        // every stop marks the display hidden and dispatches ON_STOPPED.
        if(wasStopped) {
            isDisplay = false;
            dispatcher.dispatch(new ActivityEvent(ActivityEvent.Type.ON_STOPPED, eventActivity));
        } else {
            wasStopped = true;
        }
    }
}
