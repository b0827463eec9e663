/*
 * Queues Intents in one process-wide store and later starts them as activities, one after another.
 * init must be called first: until then add returns false and drops the intent, while start and
 * setAutoStart do nothing. StorageInstance owns the queue and listens for ON_RESUMED from
 * ActivityLifecycleEvent. It drains the queue on those events, on a PHONE_UNLOCKED inside event,
 * or on an explicit start. Draining uses a chain of new threads that each remove one intent under
 * the shared lock and start it with ActionUtil.startActivityWithFirst.
 */
package com.pelrorio.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;
import com.pelrorio.adman.event.ActivityEvent;
import com.pelrorio.adman.event.InsideEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActionIntentStorage {

    private static final String TAG = "Adman." + ActionIntentStorage.class.getSimpleName();

    /**
     * FIFO queue of pending intents; every read and write of it holds lock.
     */
    private List<Intent> listParameters = new ArrayList<>();
    private Object lock = new Object();

    /**
     * Null until the first init; all static entry points go through it.
     */
    private static StorageInstance storage = null;

    private ActionIntentStorage() {
    }

    private void append(Intent intent) {
        synchronized (lock) {
            Log.d(TAG, "add intent, count: " + listParameters.size());
            listParameters.add(intent);
        }
    }

    private void clear() {
        synchronized (lock) {
            listParameters.clear();
        }
    }

    /**
     * A null context starts nothing and leaves the queue as it is; otherwise one worker thread
     * begins draining.
     */
    private void run(Context context) {
        synchronized (lock) {
            // Held weakly so queued workers do not keep an Activity alive while they wait for the
            // lock.
            final WeakReference<Context> contextWeakReference = new WeakReference<Context>(context);
            if (context != null) {
                asyncRun(new Runnable() {
                    @Override
                    public void run() {
                        // The worker reads and removes under the lock too, so two workers never
                        // both take the last intent, and append never runs in between.
                        synchronized (lock) {
                            int size = listParameters.size();
                            if (size > 0) {
                                Intent intent = listParameters.remove(0);
                                Log.d(TAG, String.format("run intent, count: %d", size));
                                // Remaining intents are started one per thread
                                if (size > 1) {
                                    // The new thread blocks on lock until this one has started its
                                    // intent, so intents start in queue order. With three queued:
                                    // thread 1 takes #1 (size 3) and spawns, thread 2 takes #2
                                    // (size 2) and spawns, thread 3 takes #3 (size 1) and stops.
                                    asyncRun(this);
                                }

                                // If the context has been collected, the intent was already
                                // removed and is dropped without starting.
                                Context context = contextWeakReference.get();
                                if (context != null) {
                                    ActionUtil.startActivityWithFirst(context, intent);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private void asyncRun(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Only the first call builds the store; the context of later calls is ignored.
     */
    public static void init(final Context context) {
        Log.d(TAG, "init storage");
        if (storage == null) {
            Log.d(TAG, "create storage");
            storage = new StorageInstance(context);
        }
    }

    public static boolean add(Intent intentAction) {
        if (storage == null) {
            Log.d(TAG, "add, storage == null");
            return false;
        } else {
            storage.add(intentAction);
        }
        return true;
    }

    /**
     * Drains the queue whatever autoStart is; autoStart gates only the ON_RESUMED path.
     */
    public static void start(final Context context) {
        Log.d(TAG, "start positive intent, autoStart: " + (storage != null && storage.autoStart));
        if (storage == null) {
            Log.d(TAG, "add, storage == null");
        } else {
            storage.run(context);
        }
    }

    /**
     * Ignored before init, and init resets nothing, so the value lasts until set again.
     */
    public static void setAutoStart(boolean autoStart) {
        if (storage == null) {
            return;
        }
        storage.autoStart = autoStart;
    }

    /**
     * This method and getCurrentActivity dereference storage unchecked, so init must come first.
     */
    public static boolean needStorage() {
        return storage.needStorage();
    }

    public static Activity getCurrentActivity() {
        return storage.getCurrentActivity();
    }

    private static class StorageInstance implements InsideEvent.Listener, ActivityEvent.Listener {

        private ActionIntentStorage storageIntent;
        private PhoneUnlockedReceiver receiver;
        private ActivityLifecycleEvent activityEvent;

        /**
         * True from construction; when false, a resumed activity no longer drains the queue.
         */
        public boolean autoStart;

        private StorageInstance(Context context) {
            autoStart = true;
            storageIntent = new ActionIntentStorage();

            Log.d(TAG, "version_sdk: " + Build.VERSION.SDK_INT);

            // The same instance is kept for needStorage and getCurrentActivity.
            activityEvent = ActivityLifecycleEvent.init(context);
            activityEvent.getDispatcher().addListener(ActivityEvent.TYPE, this, 10);

        }

        @Override
        public void onInsideEvent(InsideEvent event) {
            switch (event.getType()) {
                case PHONE_UNLOCKED:
                    // Runs on unlock regardless of autoStart.
                    storageIntent.run(event.getContext());
                    break;
            }
        }

        @Override
        public void onActivityEvent(ActivityEvent event) {
            switch (event.getType()) {
                case ON_RESUMED:
                    Log.d(TAG, "event on_resumed, autoStart: " + autoStart);
                    if (autoStart) {
                        // The resumed activity becomes the context used to start the queued
                        // intents; ON_STOPPED and other types are ignored.
                        run(event.getActivity());
                    }
                    break;
            }
        }

        public void add(Intent intentAction) {
            storageIntent.append(intentAction);
        }

        public void run(Context context) {
            storageIntent.run(context);
        }

        /**
         * True means the intent should wait. With a receiver, that is when the screen is off;
         * otherwise it is when the lifecycle tracker reports nothing displayed; with neither,
         * false.
         */
        public boolean needStorage() {
            if (receiver != null) {
                return !PhoneUnlockedReceiver.isScreenOn();
            } else if (activityEvent != null) {
                return !activityEvent.isDisplay();
            }

            return false;
        }

        public Activity getCurrentActivity() {
            return activityEvent == null ? null : activityEvent.getActivity();
        }

    }

}
