/*
 * Tracks in one process-wide flag whether the phone is in use: screen-off clears it and unlock
 * sets it.
 */
package com.pelrorio.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the screen going off and the phone being unlocked.
 */
public class PhoneUnlockedReceiver extends BroadcastReceiver {
    /**
     * True until the first broadcast arrives; turning the screen on without unlocking leaves it
     * false. volatile so every thread sees the latest value.
     */
    private static volatile boolean screenOn = true;

    public static boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            screenOn = true;
        }
    }
}
