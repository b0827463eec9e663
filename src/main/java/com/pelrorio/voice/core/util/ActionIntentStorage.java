/*
 * Holds at most one Intent per type key and starts them one at a time on background threads. Each
 * scheduled task removes one stored intent and schedules the next task if more remain. It then
 * starts the removed intent through ActionUtil.startActivityWithFirst, so starts come 500 ms
 * apart.
 */
package com.pelrorio.voice.core.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ActionIntentStorage {

    private static final String TAG = "ParameterActionIntents";
    private Map<String, Intent> listParameters;

    public ActionIntentStorage() {
        listParameters = new HashMap<>();
    }

    public void add(String type, Intent intent) {
        // A later add for the same type replaces the earlier intent.
        if (listParameters.containsKey(type)) {
            listParameters.remove(type);
        }
        listParameters.put(type, intent);
    }

    public void run(final Context context) {
        // With a null context nothing is scheduled and the stored intents stay.
        if (context == null) return;
        asyncRun(new Runnable() {
            @Override
            public void run() {
                // Keys come in HashMap order, not insertion order; with three stored intents the
                // task runs three times, removing one each run.
                String[] listKeys = listParameters.keySet().toArray(new String[]{});
                int count = listKeys != null ? listKeys.length : 0;
                if (count > 0) {
                    Intent runIntent = listParameters.remove(listKeys[0]);
                    Log.d(TAG, String.format("run count: %d; type: %s", count, listKeys[0]));
                    if (count > 1) {
                        //if there are still intents to run
                        asyncRun(this);
                    }
                    ActionUtil.startActivityWithFirst(context, runIntent);
                }
            }
        });
    }

    private void asyncRun(Runnable r) {
        // Each call builds a new single-thread executor, shut down at once: the scheduled run
        // still happens, and then its thread ends.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(r, 500L, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }
}
