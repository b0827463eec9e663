/*
 * Tells whether the given context's current configuration reports portrait orientation.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.content.res.Configuration;

public class Utils {
    public static boolean isPortraitOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
