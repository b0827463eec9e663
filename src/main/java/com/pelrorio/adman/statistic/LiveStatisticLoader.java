/*
 * Sends one live statistics event as a POST. send builds the common fields from the adman and its
 * request, adds the event text under "event", and posts the map to the region's statistic server.
 * The outcome is only logged through a shared callback, so callers of send get no result back.
 */
package com.pelrorio.adman.statistic;

import android.util.Log;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.IAdman;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VASTInline;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Posts one statistics event (for example "can_show") with the stats fields to the region's
 * statistic server at "/live".
 */
public class LiveStatisticLoader extends Loader<Void> {
    private static final String TAG = "Adman." + LiveStatisticLoader.class.getSimpleName();

    /**
     * Logs with the loader's url, so each log line names the request it belongs to.
     */
    protected final ICallback<Void> defaultCallback = new ICallback<Void>() {
        @Override
        public void onSuccess(Void data) {
            Log.d(TAG, "sent " + url);
        }

        @Override
        public void onFail(Throwable throwable) {
            Log.w(TAG, "failed " + url, throwable);
        }
    };

    public void send(IAdman adman, String text) {
        Map<String, String> data = buildData(adman, adman.getRequest());
        data.put("event", text);
        POST(adman.getRequest().region.statServer + "/live", data, defaultCallback);
    }

    protected Map<String, String> buildData(IAdman adman, AdmanRequest request) {
        Map<String, String> data = new HashMap<>();
        data.put("site_id", String.valueOf(request.siteId));
        data.put("version", adman.getVersion());
        data.put("device", Loader.getUserAgent());
        data.put("user_id", adman.getUser().advertisingId);
        VASTInline ad = adman.getCurrentAd();
        // ad_id is left out when no ad is current or the ad has no id; the other four fields are
        // always put, even when a value is null.
        if (ad != null && ad.id != null) data.put("ad_id", ad.id);
        return data;
    }

    @Override
    protected void onResponse(Response response, ICallback<Void> callback) {
        // Any response handed here counts as success: the body is never read, only closed to
        // release the connection.
        response.close();
        callback.onSuccess(null);
    }
}
