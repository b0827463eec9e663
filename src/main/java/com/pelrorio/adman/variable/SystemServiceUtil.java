/*
 * Reports the current audio output and the active network as enums whose type string is used by
 * callers; NONE carries a null string. Both lookups query system services on every call and keep
 * no state.
 */
package com.pelrorio.adman.variable;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Where the ad will be heard and over what network it is fetched, for the request URL.
 */
public class SystemServiceUtil {

    public enum AudioType {
        NONE(null), SPEAKER("speaker"), HEADPHONES("headphones"), BLUETOOTH("bluetooth");

        public final String type;

        AudioType(String type) {
            this.type = type;
        }
    }

    public enum NetworkType {
        NONE(null), WIFI("wifi"), CELLULAR("cellular"), OTHER("other");

        public final String type;

        NetworkType(String type) {
            this.type = type;
        }
    }

    /**
     * Starts from SPEAKER and scans the output devices. The first wired or USB headset returns
     * HEADPHONES at once, while a Bluetooth A2DP device only sets BLUETOOTH and the scan goes on,
     * so a headset anywhere in the list wins. For example, [A2DP, wired headset] gives HEADPHONES
     * and [built-in speaker, A2DP] gives BLUETOOTH.
     */
    public static AudioType getAudioType(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return AudioType.NONE;
        AudioType result = AudioType.SPEAKER;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return AudioType.HEADPHONES;
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    result = AudioType.BLUETOOTH;
                    break;
            }
        }
        return result;
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager, no active network, or a network that is not connected all give NONE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NetworkType.NONE;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.CELLULAR;
            default:
                // Connection types other than Wi-Fi and mobile, such as Ethernet, map to OTHER.
                return NetworkType.OTHER;
        }
    }
}
