package com.pelrorio.adman;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Who asks for ads: an id made once per install and kept in the app's preferences.
 */
public class UserId {
    public final String advertisingId;

    public UserId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public static UserId get(Context context) {
        // The id is made on the first call and reused afterwards, until the app's data is cleared.
        // apply() writes in the background.
        SharedPreferences preferences = context.getSharedPreferences("adman", Context.MODE_PRIVATE);
        String id = preferences.getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("user_id", id).apply();
        }
        return new UserId(id);
    }
}
