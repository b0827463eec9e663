package com.pelrorio.adman.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Region;

/**
 * The demo's settings, kept in the app's preferences ("config"): the site id ("siteId") and the
 * region as Region's bundle fields ("region.adServer", "region.statServer", "region.voiceServer",
 * "region.name"); without a stored region the demo asks the DEMO region.
 */
public class Config {
    /**
     * Each name is read from the preferences as "region." + name and put into the bundle under the
     * bare name for Region.valueOf.
     */
    private static final String[] REGION_FIELDS = {"adServer", "statServer", "voiceServer", "name"};

    private final SharedPreferences preferences;

    private Config(Context context) {
        preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * A new instance on every call; all of them read the same "config" preferences, so none holds
     * state of its own.
     */
    public static Config getInstance(Context context) {
        return new Config(context);
    }

    public AdmanRequest buildVideoRequest() {
        // A missing "siteId" gives site 1.
        return new AdmanRequest.Builder()
                .setSiteId(preferences.getInt("siteId", 1))
                .setRegion(getRegion())
                .build();
    }

    private Region getRegion() {
        // Only "region.name" decides whether a region is stored; any other missing field goes into
        // the bundle as null.
        if (!preferences.contains("region.name")) return Region.DEMO;
        Bundle bundle = new Bundle();
        for (String field : REGION_FIELDS) {
            bundle.putString(field, preferences.getString("region." + field, null));
        }
        return Region.valueOf(bundle);
    }
}
