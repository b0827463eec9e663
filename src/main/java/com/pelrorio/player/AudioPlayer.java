/*
 * Wraps an Android MediaPlayer in a state machine driven through changeState, which runs the
 * onChangeState hook and then the state listener. The constructor configures the player and starts
 * a thread that runs prepare. prepare sets the URL, prepares asynchronously and arms a timer that
 * sets ERROR if preparing outlasts timeoutPrepare seconds. MediaPlayer callbacks then move the
 * state to READY (with optional autoplay), STOPPED or ERROR, and the control methods act only from
 * the states they check. Entering PLAYING starts a Handler loop that reports position and duration
 * each second until playback stops.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements IAudioPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "Adman." + AudioPlayer.class.getSimpleName();
    /**
     * When true, a finished track is rewound to the start and left READY instead of STOPPED.
     */
    private boolean needToStart = false;
    private String name;
    private String tag_name;
    private static final boolean customPrepare = true;
    //region Fields
    protected MediaPlayer mediaPlayer;
    private String url;
    /**
     * Starts as null, so the first changeState, normally to PREPARE, counts as a change.
     */
    private State state;
    private IAudioPlayer.StateListener stateListener;
    private IAudioPlayer.ProgressListener progressListener;
    private IAudioPlayer.CompleteListener completeListener;
    private Handler handler;
    private boolean autoplay;
    private float volume;
    private int streamType;
    /**
     * Prepare timeout in seconds; the default 5 is scheduled as 5000 ms.
     */
    private int timeoutPrepare;
    //endregion

    protected Context context;

    //region Constructors
    public static AudioPlayer createNotification(Context context, String url) {
        return new AudioPlayer(context, url, false,
                // CONTENT_TYPE_SONIFICATION is added only on API 21, but
                // on other API mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
                // should be used.
                AudioManager.STREAM_NOTIFICATION,
                null, null, null);
    }

    public AudioPlayer(Context context, String url, boolean autoplay) {
        this(context, url, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    /**
     * prepare runs on a new thread, so this returns before setDataSource is called and state may
     * still be null; listeners given here receive PREPARE from that thread.
     */
    public AudioPlayer(Context context, String url, boolean autoplay, int streamType, final IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        this.context = context;
        this.url = url;
        this.autoplay = autoplay;
        this.streamType = streamType;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;
        this.state = null;
        this.volume = 1.0f;
        this.timeoutPrepare = 5;

        mediaPlayer = new MediaPlayer();

        if (mediaPlayer == null) {
            changeState(State.ERROR);
        } else {
            // Stream type and attributes are applied here, before the background prepare sets the
            // data source.
            setAudioAttributes();
            mediaPlayer.setVolume(volume, volume);
            // Routing MediaPlayer callbacks to this object is what moves the state to READY,
            // STOPPED and ERROR.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                prepare();
            }
        }).start();
    }

    private void setAudioAttributes() {
        // From API 21 the stream type is mapped to attributes: STREAM_NOTIFICATION gives
        // sonification and any other value gives music; older APIs get streamType unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes;
            if (streamType == AudioManager.STREAM_NOTIFICATION) {
                audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
            } else {
                audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
            }
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            mediaPlayer.setAudioStreamType(streamType);
        }
    }

    //endregion

    //region Getters/Setters
    public void setName(String name) {
        this.name = name;
        // With no name, logs use TAG alone; a name such as "ad" gives "Adman.AudioPlayer.ad".
        this.tag_name = (name == null || name.isEmpty()) ? TAG : TAG + "." + name;
    }

    public void setNeedToStart(boolean need) {
        this.needToStart = need;
    }

    @Override
    public boolean isDispatchEnabled() {
        // Dispatch is never enabled here, and setDispatchEnabled ignores its argument.
        return false;
    }

    @Override
    public void setDispatchEnabled(boolean value) {
        // empty
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public State getState() {
        return state;
    }

    public int getPosition() {
        // Position and duration come straight from MediaPlayer, in milliseconds.
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void setStateListener(IAudioPlayer.StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressListener(IAudioPlayer.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompleteListener(IAudioPlayer.CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        // The same gain is set on the left and right channels; the value is kept for getVolume.
        mediaPlayer.setVolume(volume, volume);
    }
    //endregion

    //region Player control API
    public void play() {
        Log.d(tag_name, "play, state: " + state);
        // Only READY or PAUSED can start playback; calls in any other state are ignored.
        if (state == State.PAUSED || state == State.READY) {
            mediaPlayer.start();
            changeState(State.PLAYING);
        }
    }

    public void toStart(boolean playAfterLoading) {
        if (state == State.ERROR || state == State.PREPARE) {
            return;
        } else {
            // READY is set before seeking so that play() below passes its state check; PREPARE and
            // ERROR return early.
            changeState(State.READY);
            mediaPlayer.seekTo(0);
            if (playAfterLoading) {
                play();
            }
        }
    }

    public void pause() {
        if (state == State.PLAYING) {
            mediaPlayer.pause();
            changeState(State.PAUSED);
        }
    }

    public void resume() {
        play();
    }

    public void rewind() {
        // Seeks to zero without changing state, so a paused player stays paused.
        if (state == State.PLAYING || state == State.PAUSED) {
            mediaPlayer.seekTo(0);
        }
    }

    public void stop() {
        if (state == State.PLAYING || state == State.PAUSED) {
            mediaPlayer.stop();
            changeState(State.STOPPED);
        }
    }

    public void complete() {
        // STOPPED is set before the listener runs, so the listener sees the stopped state.
        changeState(State.STOPPED);
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    public void dispose() {
        // Listeners are cleared first, so the STOPPED from stop() reaches no one; prepare and the
        // progress loop check the nulled field.
        stateListener = null;
        progressListener = null;
        completeListener = null;

        stop();

        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    //endregion

    protected void onChangeState(State oldState, State newState) {
        // Runs before the state field is updated, so this.state still holds oldState here.
        switch(newState) {
            case PLAYING:
                startPlayProgressUpdater();
                break;
            default:
                break;
        }
    }

    /**
     * Hook for subclasses, called on each one-second tick with position and duration in
     * milliseconds.
     */
    protected void onChangeProgress(int position, int duration) {

    }

    protected void changeState(State state) {
        Log.d(tag_name, "changeState: " + state);
        // Repeating the current state does nothing: no hook and no listener call.
        if(this.state != state) {
            onChangeState(this.state, state);
            this.state = state;
            if(this.stateListener != null) {
                this.stateListener.onStateChange(state);
            }
        }
    }

    private void prepare() {
        Log.d(tag_name, "prepare, url: " + url);
        // A player disposed before this thread runs has nothing left to prepare.
        if (mediaPlayer == null) {
            return;
        }
        changeState(State.PREPARE);
        try {
            mediaPlayer.setDataSource(url);
            if (mediaPlayer != null) {
                mediaPlayer.prepareAsync();
            }
            // A new Timer thread is created on every prepare and is cancelled once its task has
            // run.
            final Timer timerPrepare = new Timer();
            TimerTask taskPrepare = new TimerTask() {
                @Override
                public void run() {
                    // After the timeout the task acts only if the state is still PREPARE; if
                    // onPrepared or onError has moved the state on, it just cancels its timer.
                    if (state == State.PREPARE) {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                        }
                        Log.e(tag_name, "MediaPlayer timeout for prepare, url: " + url);
                        changeState(State.ERROR);
                    }
                    timerPrepare.cancel();
                }
            };
            timerPrepare.schedule(taskPrepare, timeoutPrepare * 1000);
        } catch(IOException e) {
            Log.e(tag_name, "Fail to prepare mp3", e);
            changeState(State.ERROR);
        } catch(IllegalStateException e) {
            Log.e(tag_name, "Fail to prepare mp3", e);
            changeState(State.ERROR);
        }
    }

    //region Progress updater
    private void startPlayProgressUpdater() {
        // The loop stops itself: once the player is gone, or pause, stop or completion leaves it
        // not playing, no further tick is posted.
        if(mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }

        Runnable notification = new Runnable() {
            public void run() {
                startPlayProgressUpdater();
            }
        };

        // Created on first use, the Handler binds to the Looper of the thread that first enters
        // PLAYING, and later ticks run there.
        if(handler == null) {
            handler = new Handler();
        }

        // The next tick is posted before this one reports, one second apart.
        handler.postDelayed(notification, 1000);

        final int current = mediaPlayer.getCurrentPosition();
        final int duration = mediaPlayer.getDuration();

        onChangeProgress(current, duration);

        if(progressListener != null) {
            progressListener.onProgressChange(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        }
    }
    //endregion

    //region MediaPlayer Callbacks
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // READY comes before autoplay because play() only starts from READY or PAUSED.
        changeState(State.READY);
        if (autoplay) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        complete();
        // complete() has already set STOPPED; toStart(false) then sets READY and seeks to zero
        // without playing.
        if (needToStart) {
            toStart(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(tag_name, String.format("onError, url: %s", url));
        changeState(State.ERROR);
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion, which would overwrite ERROR with STOPPED and report a completion.
        return true;
    }
    //endregion
}
