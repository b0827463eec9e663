/*
 * Plays a VAST HLS stream through ExoPlayer and reports its lifecycle as IAudioPlayer states to
 * the state, progress and completion listeners. The portrait or landscape media is picked by the
 * current screen orientation each time prepare runs. Prepare runs one second after construction,
 * and again on init or restart. ExoPlayer's playback callbacks then drive the change to ready,
 * buffering, error or completion. While playing, a Timer posts a progress report every period
 * milliseconds to a Handler. dispose releases the player on the main thread, and after it has run
 * the methods that use exoPlayer must not be called.
 */
package com.pelrorio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.pelrorio.adman.Utils;
import com.pelrorio.vast.model.VASTMedia;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements IAudioPlayer, Player.Listener {

    /**
     * Created on the first startScheduler call, with the looper of the calling thread, so progress
     * callbacks run on that thread.
     */
    private Handler handler;
    TimerTask tTask;
    Timer timer;
    /**
     * Milliseconds between progress reports while playing.
     */
    private long period = 500;
    private static final String TAG = "Adman." + VideoPlayer.class.getSimpleName();
    protected Context context;
    protected ExoPlayer exoPlayer;
    private IAudioPlayer.StateListener stateListener;
    private IAudioPlayer.ProgressListener progressListener;
    private IAudioPlayer.CompleteListener completeListener;
    private VASTMedia portrait;
    private VASTMedia landscape;
    private boolean hasNext;
    private State state;
    private float volume;
    private int timeoutPrepare;
    /**
     * Offset in milliseconds that prepare seeks to before loading: init resets it to 0 and restart
     * sets it to the current position.
     */
    private int position;
    private boolean autoplay;
    private int streamType;
    /**
     * When true, playback that reaches its end is rewound to the start in the READY state without
     * playing.
     */
    private boolean needToStart = false;
    /** The state that buffering interrupted; a return to ready after it goes back to this state. */
    private State stateBeforeBuffering;
    /**
     * Limits video to SD size and is also used to force a text track once the stream is ready.
     */
    private final DefaultTrackSelector mTrackSelector;
    /**
     * Set by setName and used only by the prepare failure log.
     */
    private String tag_name;
    private  long playerPosition;
    private String name;
    private long duration;

    /**
     * Uses STREAM_MUSIC and starts with no listeners; they can be set afterwards through the
     * setters.
     */
    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, boolean autoplay) {
        this(context, portrait, landscape, hasNext, autoplay, AudioManager.STREAM_MUSIC, null, null, null);
    }

    /**
     * Unlike the constructor, prepares at once, from position 0.
     */
    public void init(VASTMedia portrait, VASTMedia landscape, boolean hasNext){
        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext  = hasNext;
        this.position = 0;
        this.prepare();
    }

    /**
     * Keeps the current position, so a player at 12000 ms reloads the stream and seeks back to
     * 12000 ms, possibly in the other orientation's rendition.
     */
    public void restart() {
        position = getPosition();
        stopScheduler();
        this.prepare();
    }

    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, boolean autoplay, int streamType, StateListener stateListener,ProgressListener progressListener,CompleteListener completeListener) {

        this.context = context;
        this.autoplay = autoplay;
        this.streamType = streamType;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext  = hasNext;
        // Starting from null ensures the first changeState(PREPARE) differs from the current
        // state, so it is reported.
        this.state = null;
        this.volume = 1.0f;

        this.timeoutPrepare = 5;

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setMaxVideoSizeSd());
        exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(mTrackSelector)
                .setLoadControl(loadControl)
                .build();
        exoPlayer.addListener(this);
        // ExoPlayer itself starts once ready when autoplay is set, and onPrepared also calls play
        // for the state change and progress reports.
        exoPlayer.setPlayWhenReady(autoplay);
        timer = new Timer();

        // The first prepare runs one second after construction on the main thread, so init or
        // setters called right after the constructor take effect before loading starts. A player
        // disposed by then is not prepared.
        Handler myHandler = new Handler(Looper.getMainLooper());
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null) {
                    VideoPlayer.this.prepare();
                }
            }
        }, 1000);

    }

    public VASTMedia getPortraitMedia(){
        return this.portrait;
    }

    public VASTMedia getLandscapeMedia(){
        return this.landscape;
    }

    public boolean hasNextTransition(){
        return hasNext;
    }

    /**
     * For example, "pre" gives "Adman.VideoPlayer.pre", while null or an empty name gives the
     * plain TAG.
     */
    public void setName(String name) {
        this.name = name;
        tag_name = name != null && !name.isEmpty() ? TAG + "." + name : TAG;
    }

    public Player getExoPlayer() {
        return exoPlayer;
    }

    public void setNeedToStart(boolean value) {
        this.needToStart = value;
    }

    @Override
    public State getState() {
        return state;
    }

    /**
     * ExoPlayer's long millisecond position is narrowed to int.
     */
    @Override
    public int getPosition() { return (int) exoPlayer.getCurrentPosition(); }

    @Override
    public int getDuration() { return (int) exoPlayer.getDuration(); }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /**
     * Dispatching is not supported, so the flag is ignored and isDispatchEnabled always reports
     * false.
     */
    @Override
    public void setDispatchEnabled(boolean dispatch) {
    }

    @Override
    public boolean isDispatchEnabled() {
        return false;
    }

    @Override
    public float getVolume() { return volume; }

    /**
     * The value is kept here so getVolume answers without asking ExoPlayer.
     */
    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        exoPlayer.setVolume(volume);
    }

    /**
     * The orientation is read at call time, and the media chosen for it must be non-null because
     * its url is read directly.
     */
    private String getMediaUrl(){
        String url;
        if (Utils.isPortraitOrientation(context))
            url = portrait.url;
        else
            url = landscape.url;
        return url;
    }

    /**
     * Only READY or PAUSED can start playback; any other state is ignored. The state becomes
     * PLAYING before ExoPlayer starts, which through onChangeState sends one progress report at
     * once, and then the periodic reports begin.
     */
    @Override
    public void play() {
        Log.d(TAG, "play, state: " + state);

        if (state == State.PAUSED || state == State.READY) {
            changeState(State.PLAYING);
            exoPlayer.play();
            startScheduler();

        }
    }

    /**
     * Ignored while preparing or after an error, because there is no usable stream to seek in. It
     * sets READY first so that the play call is accepted.
     */
    public void toStart(boolean autoPlay) {
        Log.d(TAG, "toStart: "+autoPlay);
        if (this.state == State.ERROR || this.state == State.PREPARE)
            return;
        changeState(State.READY);
        exoPlayer.seekTo(0);
        if (autoPlay)
            this.play();
    }

    /**
     * The progress reports stop whatever the state, but the ExoPlayer pause and the PAUSED state
     * apply only when playing.
     */
    @Override
    public void pause() {
        Log.d(TAG, "pause");
        stopScheduler();
        if (state == State.PLAYING){
            exoPlayer.pause();
            changeState(State.PAUSED);
        }
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");
        play();
    }

    /**
     * Seeks only and leaves the state as it is.
     */
    @Override
    public void rewind() {
        Log.d(TAG, "rewind");
        if (state == State.PLAYING || state == State.PAUSED)
            exoPlayer.seekTo(0);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        stopScheduler();
        if (state == State.PLAYING || state == State.PAUSED) {
            exoPlayer.stop();
            changeState(State.STOPPED);
        }
    }

    /**
     * Sets STOPPED whatever the current state, and notifies the state listener before the
     * completion listener.
     */
    @Override
    public void complete() {
        Log.d(TAG, "complete");
        stopScheduler();
        changeState(State.STOPPED);
        if (this.completeListener != null) {
            this.completeListener.onComplete();
        }
    }

    /**
     * Runs on the main thread after work already queued there. Listeners are cleared first so the
     * stop call below sends no callbacks. A prepare still pending from the constructor sees the
     * null exoPlayer and does nothing.
     */
    @Override
    public void dispose() {

        Log.d(TAG, "dispose");
        Handler myHandler = new Handler(Looper.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;

                stop();
                if (exoPlayer != null) {
                    exoPlayer.release();
                    exoPlayer = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        });
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return null;
    }

    /**
     * Setting the current state again does nothing and notifies no one. onChangeState sees the old
     * and new states before the field is updated.
     */
    protected void changeState(State state) {
        Log.d(TAG, "changeState: "+state);
        if(this.state != state) {
            onChangeState(this.state, state);
            this.state = state;
            if(stateListener != null)
                stateListener.onStateChange(state);
        }
    }

    /**
     * Builds an HLS source from the orientation's URL; load errors are retried at least three
     * times, and chunkless preparation lets it prepare from the playlist alone. The seek comes
     * before prepare so loading starts at the saved offset. Only an IllegalStateException thrown
     * here sets ERROR at once; asynchronous failures arrive through onPlayerError.
     */
    private void prepare(){
        String url = getMediaUrl();
        Log.d(TAG, "prepare, url: "+url);
        changeState(State.PREPARE);

        try {

            DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            HlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory();
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .setExtractorFactory(hlsExtractorFactory)
                    .createMediaSource(MediaItem.fromUri(url));

            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.seekTo(position);
            exoPlayer.prepare();

        } catch (IllegalStateException ex) {
            Log.e(tag_name, "Fail to prepare mp3", ex);
            changeState(State.ERROR);
        }
    }

    /**
     * Each check guards against a null exoPlayer, so a report queued before dispose ran does
     * nothing. The subclass hook runs before the listener.
     */
    private void startPlayProgressUpdater() {
        Log.d(TAG, "startPlayProgressUpdater");
        if (exoPlayer != null)
            onChangeProgress((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
        if (progressListener != null && exoPlayer != null)
            progressListener.onProgressChange((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
    }

    /**
     * Subclass hook, called by changeState before the field is updated; PLAYING sends one
     * immediate progress report.
     */
    protected void onChangeState(State prevState, State newState){
        Log.d(TAG, "state: "+newState);
        if(newState == State.PLAYING){
            startPlayProgressUpdater();
        }
    }

    protected void onChangeProgress(int position, int duration){
    }

    /**
     * Maps ExoPlayer playback states to this player's states; STATE_IDLE is ignored.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        Log.d(TAG, "onPlaybackStateChanged: "+state);

        if (state == Player.STATE_READY){
            // On each ready, every text renderer is forced onto one track: with groups of 2 and 3
            // tracks, the loops leave group 1, track 2.
            DefaultTrackSelector.ParametersBuilder selector = mTrackSelector.buildUponParameters();
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    // Check for text renderers
                    if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                        if (trackGroups != null) {
                            int selectedGroupIndex = -1;
                            int selectedTrackIndex = -1;
                            // Ends up on the last track of the last non-empty group
                            for (int j = 0; j < trackGroups.length; j++) {
                                TrackGroup trackGroup = trackGroups.get(j);
                                for (int k = 0; k < trackGroup.length; k++) {
                                    selectedGroupIndex = j;
                                    selectedTrackIndex = k;
                                }
                            }
                            // -1 means every text group was empty, so no override is set.
                            if (selectedGroupIndex != -1) {
                                // Clear existing overrides
                                selector.clearSelectionOverride(i, trackGroups);
                                // The renderer is enabled as well, so the override takes effect
                                // even if it had been disabled.
                                selector.setRendererDisabled(i, false);
                                // Add the selected track as override
                                selector.setSelectionOverride(
                                        i,
                                        trackGroups,
                                        new DefaultTrackSelector.SelectionOverride(selectedGroupIndex, selectedTrackIndex)
                                );
                                // Apply updated selection settings
                                mTrackSelector.setParameters(selector.build());
                            }
                        }
                    }
                }
            }
            // After buffering that interrupted playing or pause, ready is told and that state
            // comes back as it was; otherwise this is the prepare's end, which may start playback
            // when autoplay is set.
            if (stateBeforeBuffering == State.PLAYING || stateBeforeBuffering == State.PAUSED) {
                // READY is emitted first so listeners see the stream become usable, and then the
                // interrupted state is restored.
                changeState(State.READY);
                changeState(stateBeforeBuffering);
            } else {
                onPrepared(null);
            }

        }
        else if (state == Player.STATE_BUFFERING) {
            // Repeated buffering callbacks keep the first interrupted state instead of recording
            // BUFFERING itself.
            if (this.state != State.BUFFERING) {
                stateBeforeBuffering = this.state;
            }
            changeState(State.BUFFERING);
        }
        else if (state == Player.STATE_ENDED) {
            onCompletion(null);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    /**
     * The error itself is only logged; onError receives no details, just null and zeros.
     */
    @Override
    public void onPlayerError(@NonNull ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError: "+error.getLocalizedMessage());
        error.printStackTrace();
        onError(null, 0, 0);
    }

    @Override
    public void onCues(@NonNull  List<Cue> cues) {
        Log.d(TAG, "onCues");
        for (Cue cue : cues) Log.d(TAG, "cue: "+cue.text);
    }


    /**
     * The MediaPlayer argument is not used, and callers here pass null.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        changeState(State.READY);
        if(autoplay){
            this.play();
        }
    }

    /**
     * complete leaves STOPPED, which toStart accepts, so the player returns to READY at position 0
     * and a later play works.
     */
    public void onCompletion(MediaPlayer mediaPlayer){
        complete();
        if (needToStart)
            toStart(false);
    }

    /**
     * Progress reports stop and the state becomes ERROR; the result is always false.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra){
        Log.e(TAG, String.format("onError, url: %s", getMediaUrl()));
        stopScheduler();
        changeState(State.ERROR);
        return false;
    }

    /**
     * The Timer thread fires at once and then every period milliseconds; each tick posts the
     * report to the handler's thread. For example, 3 seconds of play gives about seven ticks, plus
     * the report sent when PLAYING was set.
     */
    private void startScheduler() {
        // A task still scheduled is cancelled first, so progress is never reported twice.
        stopScheduler();
        if (handler == null){
            handler = new Handler();
        }
        tTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        startPlayProgressUpdater();
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(tTask, 0, period);
    }

    /**
     * Only the task is cancelled; the Timer thread stays alive until dispose cancels it.
     */
    private void stopScheduler() {
        if (tTask != null) {
            tTask.cancel();
            tTask = null;
        }
    }

}
