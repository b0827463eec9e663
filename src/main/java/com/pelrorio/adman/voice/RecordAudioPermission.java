/*
 * Static helpers around the runtime RECORD_AUDIO permission. They check it, request it with a
 * fixed request code, and match the result delivered to the permission callback against that code.
 */
package com.pelrorio.adman.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class RecordAudioPermission {
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    /**
     * checkSelfPermission and requestPermissions below need API 23 (M), so callers should test
     * this first.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity context) {
        request(context, false);
    }

    public static void request(Activity context, boolean force) {
        if (!isGranted(context)) {
            // When the system says a rationale should be shown, the request is skipped unless
            // force is true. Otherwise the system dialog is requested directly.
            if (!context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || force) {
                context.requestPermissions((new String[]
                {Manifest.permission.RECORD_AUDIO}), PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
        }
    }

    /**
     * Returns false for any other request code. The array holds grant results, and an empty array,
     * as after a cancelled request, counts as denied.
     */
    public static boolean checkResult(int requestCode, int[] permissions) {
        if (requestCode != PERMISSIONS_REQUEST_RECORD_AUDIO) return false;
        return (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED);
    }
}
