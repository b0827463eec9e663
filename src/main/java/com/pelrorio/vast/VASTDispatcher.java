/*
 * Fires VAST tracking pixels: each event is mapped to URLs taken from the AdSelector, and each URL
 * gets its own GET through PixelLoader, which only closes the response. dispatch routes
 * impression, error and click to their own URL lists and any other event to tracking events of the
 * same name. onProgress and onProgressPercent match progress offsets against playback time.
 */
package com.pelrorio.vast;

import android.util.Log;

import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;
import com.pelrorio.vast.model.VASTDialogStep;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.model.VASTValues;

import java.util.List;

import okhttp3.Response;

public class VASTDispatcher {
    private final static String TAG = VASTDispatcher.class.getSimpleName();
    protected final AdSelector adSelector;
    
    /**
     * The response body is never read; closing it releases the connection.
     */
    private final static class PixelLoader extends Loader<Void> {
        @Override
        protected void onResponse(Response response, ICallback<Void> cb) throws Exception {
            if (response != null) {
                response.close();
            }
        }
    }
    
    public VASTDispatcher(final AdSelector adSelector) {
        this.adSelector = adSelector;
    }

    public void dispatch(final VASTEvent e) {
        Log.d(TAG, "dispatch: " + e.name());
        switch(e) {
            // An impression also fires the tracking values of the current dialog step.
            case impression:
                sendImpression();
                send(adSelector.getDialog());
                break;
            case error:
                sendError();
                break;
            case click:
                sendClick();
                break;
            default:
                sendEvent(e);
        }
    }

    public void dispatch(final String event) {
        try {
            dispatch(VASTEvent.valueOf(event));
        } catch (final IllegalArgumentException e) {
            sendEvent(event);
        }
    }
    
    /**
     * The offset is matched as H:MM:SS and as HH:MM:SS, each with and without ".000". For example,
     * 3725 matches "1:02:05", "01:02:05", "1:02:05.000" and "01:02:05.000".
     */
    public void onProgress(final int progressInSeconds) {
        final String progress = String.format("%d:%02d:%02d",
                progressInSeconds / 3600,
                progressInSeconds % 3600 / 60,
                progressInSeconds % 60);
        
        final String progressWithMillis = progress + ".000";
        // The hour has one digit only below 36000 seconds (ten hours), so only then is a zero
        // added: 3725 gives "01:02:05".
        final String paddedProgress = progressInSeconds < 36000 ? "0" + progress : progress;
        
        for (final VASTTrackingEvent event : adSelector.getEvents()) {
            if (event.event.equals(VASTEvent.progress.name())) {
                if (event.offset.equals(progress) || event.offset.equals(progressWithMillis)
                        || event.offset.equals(paddedProgress) || event.offset.equals(paddedProgress + ".000")) {
                    send(event.url);
                }
            }
        }
    }
    
    public void onProgressPercent(int progressInPercents) {
        // Percent offsets match as text, so 25 gives "25%"; quartile events fire only on exactly
        // 25, 50 and 75, so a caller that jumps from 24 to 26 fires no firstQuartile.
        final String progress = progressInPercents + "%";
        for (final VASTTrackingEvent event : adSelector.getEvents()) {
            if (event.event.equals(VASTEvent.progress.name())) {
                if (event.offset.equals(progress)) {
                    send(event.url);
                }
            }
        }
        
        if (progressInPercents == 25) {
            sendEvent(VASTEvent.firstQuartile);
        }
        if (progressInPercents == 50) {
            sendEvent(VASTEvent.midpoint);
        }
        if (progressInPercents == 75) {
            sendEvent(VASTEvent.thirdQuartile);
        }
    }
    
    protected void sendImpression() {
        send(adSelector.getImpressions());
    }
    
    protected void sendError() {
        send(adSelector.getErrors());
    }
    
    protected void sendClick() {
        send(adSelector.getVideoClickTracking());
    }

    protected void sendEvent(final VASTEvent e) {
        sendEvent(e.name());
    }

    /**
     * Every tracking event with this name fires, so duplicate entries send duplicate requests.
     */
    protected void sendEvent(final String event) {
        for (VASTTrackingEvent e : adSelector.getEvents()) {
            if (e.event.equals(event)) {
                send(e.url);
            }
        }
    }
    
    public static void send(final List<String> urls) {
        for (final String u : urls) {
            send(u);
        }
    }
    
    public static void send(final String url) {
        Log.d(TAG, "GET: " + url);
        // A new PixelLoader is created for each URL.
        PixelLoader loader = new PixelLoader();
        loader.GET(url);
    }
    
    public static void send(final VASTDialogStep step) {
        // A null step, values holder or array sends nothing; only TrackingValue entries fire, each
        // of their events once.
        final VASTValues.Value[] values = (step != null && step.values != null) ? step.values.values : null;
        if (values == null) {
            return;
        }

        Log.d(TAG, "dialog step: " + step.id);

        for (final VASTValues.Value value : values) {
            if (value instanceof VASTValues.TrackingValue) {
                for (final VASTTrackingEvent event : ((VASTValues.TrackingValue) value).value) {
                    send(event.url);
                }
            }
        }
    }
}
