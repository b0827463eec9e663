/*
 * Carries the opening request of a recognizer session and converts it to and from JSON using
 * snake_case keys.
 */
package com.pelrorio.voice.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a session sends first: who asks (site, ad, device) and how to answer (response delay in
 * seconds, voice activity detection on the server).
 */
public class RequestModel extends Model {
    int version;
    Integer siteId;
    String adId;
    double responseDelay;
    String userAgent;
    String advertisingId;
    boolean vad;

    public RequestModel(int version, Integer siteId, String adId, double responseDelay, String userAgent, String advertisingId, boolean vad) {
        this.version = version;
        this.siteId = siteId;
        this.adId = adId;
        this.responseDelay = responseDelay;
        this.userAgent = userAgent;
        this.advertisingId = advertisingId;
        this.vad = vad;
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        version = json.getInt("version");
        // site_id is optional when reading, so an absent key leaves siteId null rather than 0.
        siteId = json.has("site_id") ? json.getInt("site_id") : null;
        // Absent string keys read as null, an absent response_delay reads as 0, and an absent vad
        // reads as false.
        adId = json.optString("ad_id", null);
        responseDelay = json.optDouble("response_delay", 0);
        userAgent = json.optString("user_agent", null);
        advertisingId = json.optString("advertising_id", null);
        vad = json.optBoolean("vad");
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        // In org.json, put with a null value removes the key. So a null siteId, adId, userAgent or
        // advertisingId is left out of the JSON rather than written as null.
        json.put("site_id", siteId);
        json.put("ad_id", adId);
        json.put("response_delay", responseDelay);
        json.put("user_agent", userAgent);
        json.put("advertising_id", advertisingId);
        json.put("vad", vad);
        return json;
    }
}
