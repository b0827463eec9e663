/*
 * Contract for a player that reports its lifecycle through State values and notifies optional
 * listeners of state changes, progress and completion.
 */
package com.pelrorio.player;

import android.media.MediaPlayer;

public interface IAudioPlayer {

    enum State {
        PREPARE,
        READY,
        STOPPED,
        PLAYING,
        PAUSED,
        BUFFERING,
        ERROR
    }

    interface StateListener {
        public void onStateChange(State state);
    }

    interface ProgressListener {
        /**
         * VideoPlayer passes the ExoPlayer position and duration in milliseconds, narrowed to int.
         */
        public void onProgressChange(int position, int duration);
    }

    interface CompleteListener {
        public void onComplete();
    }

    State getState();

    int getPosition();
    int getDuration();

    float getVolume();
    void setVolume(float volume);

    void play();
    void pause();
    void resume();
    void rewind();
    void stop();
    void complete();
    void dispose();

    /**
     * VideoPlayer returns null here because it plays through ExoPlayer.
     */
    MediaPlayer getMediaPlayer();
    void setDispatchEnabled(boolean enable);
    boolean isDispatchEnabled();
}
