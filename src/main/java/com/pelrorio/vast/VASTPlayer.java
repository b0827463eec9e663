/*
 * Turns audio playback into VAST tracking calls: the AudioPlayer callbacks for state changes,
 * progress and completion each run their base version first, then report to the VASTDispatcher
 * only while dispatching is enabled. Two fields keep the last reported second and percent, so
 * every step passed since the previous tick is reported.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.pelrorio.player.AudioPlayer;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.model.VASTEvent;

public class VASTPlayer extends AudioPlayer {
    protected final VASTDispatcher dispatcher;
    private int positionValue;
    private int positionPercentValue;
    private boolean dispatchEnabled;

    public VASTPlayer(Context context, String url, VASTDispatcher dispatcher, boolean dispatchEnabled, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        super(context, url, dispatchEnabled, AudioManager.STREAM_MUSIC, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
        this.positionValue = 0;
        this.positionPercentValue = 0;
        // The dispatchEnabled argument is handed to the super constructor, but this field depends
        // only on whether a dispatcher was given, so a null dispatcher is never called.
        this.dispatchEnabled = dispatcher != null;
    }

    @Override
    public boolean isDispatchEnabled() {
        return this.dispatchEnabled;
    }

    @Override
    public void setDispatchEnabled(boolean enabled) {
        this.dispatchEnabled = enabled;
    }

    @Override
    protected void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
        super.onChangeState(oldState, newState);
        if (this.dispatchEnabled) {
            // READY to PLAYING sends both impression and start, while PAUSED to PLAYING sends
            // resume instead.
            if (oldState == IAudioPlayer.State.READY && newState == IAudioPlayer.State.PLAYING) {
                this.dispatcher.dispatch(VASTEvent.impression);
                this.dispatcher.dispatch(VASTEvent.start);
            }

            if (oldState == IAudioPlayer.State.PLAYING && newState == IAudioPlayer.State.PAUSED) {
                this.dispatcher.dispatch(VASTEvent.pause);
            }

            if (oldState == IAudioPlayer.State.PAUSED && newState == IAudioPlayer.State.PLAYING) {
                this.dispatcher.dispatch(VASTEvent.resume);
            }

            if (newState == IAudioPlayer.State.ERROR) {
                this.dispatcher.dispatch(VASTEvent.error);
            }
        }

    }

    @Override
    protected void onChangeProgress(int position, int duration) {
        super.onChangeProgress(position, duration);
        // The division runs before the cast, so seconds are truncated: 2999 ms gives 2. The
        // percent is rounded: 1500 of 6000 ms gives 25.
        int positionSeconds = Math.round((float)(this.mediaPlayer.getCurrentPosition() / 1000));
        int positionPercent = Math.round((float)this.mediaPlayer.getCurrentPosition() / (float)this.mediaPlayer.getDuration() * 100.0F);

        int i;
        if (this.dispatchEnabled) {
            // The loop starts one past the last value, so a jump from 3 to 6 seconds calls
            // onProgress for 4, 5 and 6.
            for(i = this.positionValue + 1; i <= positionSeconds; ++i) {
                this.dispatcher.onProgress(i);
            }

            for(i = this.positionPercentValue + 1; i <= positionPercent; ++i) {
                this.dispatcher.onProgressPercent(i);
            }
        }

        // These are stored even while dispatching is off, so enabling it later does not replay
        // earlier progress.
        this.positionValue = positionSeconds;
        this.positionPercentValue = positionPercent;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);
        if (this.dispatchEnabled) {
            this.dispatcher.dispatch(VASTEvent.complete);
        }

    }

    public boolean isActive() {
        return this.mediaPlayer != null;
    }

}
