/*
 * Extends VideoPlayer to report VAST tracking events through a VASTDispatcher. State changes map
 * to impression and start, pause, resume and error. Progress callbacks become one call per second
 * and per percent passed, and completion sends complete. Dispatch is on at first only if a
 * dispatcher was given, and it can be switched at any time. The position counters advance even
 * while dispatch is off, so switching it back on does not replay the time passed in between.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTMedia;

public class VASTVideoPlayer extends VideoPlayer {

    protected final VASTDispatcher dispatcher;
    private int positionValue;
    private int positionPercentValue;
    private boolean dispatchEnabled;

    public VASTVideoPlayer(Context context, VASTMedia portraitMedia, VASTMedia landscapeMedia, boolean hasNext, VASTDispatcher dispatcher, boolean autoplay, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        // The short constructor passes no listeners and always plays when ready.
        super(context, portraitMedia, landscapeMedia, hasNext, autoplay, AudioManager.STREAM_MUSIC, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
        positionValue = 0;
        positionPercentValue = 0;
        // With a null dispatcher, dispatch starts disabled, so none of the dispatcher calls below
        // run.
        dispatchEnabled = dispatcher != null;
    }

    public VASTVideoPlayer(Context context, VASTMedia portraitMedia, VASTMedia landscapeMedia, boolean hasNext, VASTDispatcher dispatcher) {
        super(context, portraitMedia, landscapeMedia, hasNext, true);
        this.dispatcher = dispatcher;
        positionValue = 0;
        positionPercentValue = 0;
        dispatchEnabled = dispatcher != null;
    }

    public boolean isDispatchEnabled() {
        return dispatchEnabled;
    }

    public void setDispatchEnabled(boolean dispatchEnabled) {
        this.dispatchEnabled = dispatchEnabled;
    }

    @Override
    protected void onChangeState(State oldState, IAudioPlayer.State newState) {
        super.onChangeState(oldState, newState);
        if (dispatchEnabled) {
            // Only leaving READY sends impression and start, with impression first. A return from
            // PAUSED sends resume instead.
            if (oldState == State.READY && newState == State.PLAYING) {
                dispatcher.dispatch(VASTEvent.impression);
                dispatcher.dispatch(VASTEvent.start);
            }

            if (oldState == State.PLAYING && newState == State.PAUSED) {
                dispatcher.dispatch(VASTEvent.pause);
            }

            if (oldState == State.PAUSED && newState == State.PLAYING) {
                dispatcher.dispatch(VASTEvent.resume);
            }

            // The error event is sent on entering ERROR from any state.
            if (newState == State.ERROR) {
                dispatcher.dispatch(VASTEvent.error);
            }
        }

    }

    @Override
    protected void onChangeProgress(int pos, int duration) {
        super.onChangeProgress(pos, duration);
        // The position is reported in whole seconds, e.g. 5400 ms gives 5.
        int position = Math.round(exoPlayer.getCurrentPosition() / 1000);
        // Example: 2500 ms of a 10000 ms duration gives 25.
        int positionPercent = Math.round(((float) exoPlayer.getCurrentPosition() / exoPlayer.getDuration()) * 100);
        if (dispatchEnabled) {
            // report every second and percent passed since the last update
            for (int i = positionValue; ++i <= position; ) {
                dispatcher.onProgress(i);
            }
            for (int i = positionPercentValue; ++i <= positionPercent; ) {
                dispatcher.onProgressPercent(i);
            }
        }
        // These are stored outside the dispatch check so that the next update counts only from
        // here.
        positionValue = position;
        positionPercentValue = positionPercent;
    }

    public boolean isPlaying() {
        return exoPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        if (dispatchEnabled) {
            // complete is sent after the parent has handled completion.
            dispatcher.dispatch(VASTEvent.complete);
        }
    }
}
