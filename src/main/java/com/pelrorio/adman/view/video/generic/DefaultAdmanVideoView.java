/*
 * Shows a video ad's controls, progress, subtitles and blur overlay on top of an Activity, driven
 * by the player, voice and ad lifecycle events that the ad manager dispatches to this module.
 * Events first pass through isSuitableVAST, so nothing is drawn unless the current ad is a video.
 * prepareView builds a layout bundle once per display. displayContent attaches it to the target,
 * and close detaches it and clears the flags so the next show builds the layout again. Most view
 * work is posted through the Activity's runOnUiThread, and postings made in one call run in the
 * order they were queued. Blurred outro images are downloaded and blurred in callbacks, then
 * stored on the main looper for showBlur to use while buffering or between transitions.
 */
package com.pelrorio.adman.view.video.generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.Utils;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.AdmanViewBind;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.ViewEvent;
import com.pelrorio.adman.view.video.AdmanViewTypeExt;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;

import java.lang.ref.WeakReference;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class DefaultAdmanVideoView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener, VoiceEvent.Listener, AdmanEvent.Listener, View.OnClickListener {
    /**
     * Cached answer to "is the current ad a video". NONE means not yet known, so isSuitableVAST
     * computes it on demand; PREPARE and READY ad events recompute it.
     */
    private enum StateSuitableVAST {
        NONE, TRUE, FALSE
    }

    /**
     * Returned by getId; it is the simple class name.
     */
    public static final String ID = DefaultAdmanVideoView.class.getSimpleName();
    private final static String TAG = DefaultAdmanVideoView.class.getSimpleName();

    /**
     * Held weakly so this module does not keep the Activity alive. Once it is collected, most UI
     * paths return without doing anything.
     */
    protected WeakReference<Activity> contextRef;
    /**
     * Explicit parent for the ad view. When it is null, getTarget falls back to the Activity's
     * content view.
     */
    protected ViewGroup target;

    private StateSuitableVAST stateSuitableVAST = StateSuitableVAST.NONE;
    /**
     * Set on voice START and cleared on STOP, RESPONSE or FAIL. On STOP it decides whether the
     * voice progress view is revealed.
     */
    private boolean voiceRunning;
    /**
     * Makes prepareView build the bundle only once. close clears it, so a later show builds a
     * fresh layout for the orientation current at that time.
     */
    private boolean mIsPrepared;
    /**
     * True while the container is attached. show sets it before attaching and then overwrites it
     * with displayContent's result, so a failed attach leaves it false and a later PLAYING event
     * calls show again.
     */
    private boolean displaying;
    /**
     * Views of the current layout, looked up by AdmanViewType. It stays null until prepareView
     * succeeds, and the subtitle, blur, progress and control helpers expect it to be built.
     */
    private IAdmanViewBundle bundle;

    private final IAdmanViewBundleFactory factory;

    /**
     * Blurred outro frames filled asynchronously by preloadBlurImage. Until a download finishes,
     * showBlur puts a null bitmap into the overlay.
     */
    private Bitmap portraitBlur;
    private Bitmap landscapeBlur;

    public DefaultAdmanVideoView(Activity activity) {
        setActivity(activity);
        factory = new DefaultAdmanVideoViewBindFactory();
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }

    /**
     * The previous weak reference is cleared after the new one is installed, so code still holding
     * the old reference sees null.
     */
    public void setActivity(Activity activity) {
        final WeakReference<Activity> oldRef = contextRef;
        contextRef = new WeakReference<>(activity);
        if (oldRef != null) {
            oldRef.clear();
        }
    }

    @Override
    public EventType[] eventTypes() {
        // Subscribes to player, voice and ad lifecycle events, which arrive through onPlayerEvent,
        // onVoiceEvent and onAdmanEvent.
        return new EventType[] {PlayerEvent.TYPE, VoiceEvent.TYPE, AdmanEvent.TYPE};
    }

    @Override
    public int eventPriority() {
        // Sets this module's priority 100 above the value the base module returns.
        return super.eventPriority() + 100;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public View getView() {
        // The bundle's CONTAINER view is what gets added to and removed from the target. It is
        // null before prepareView succeeds.
        return bundle != null ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    @Override
    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    @Override
    public ViewGroup getTarget() {
        // The fallback is the Activity's android.R.id.content view. It yields null when the
        // Activity has been collected.
        if (target != null) return target;

        Activity activity = contextRef.get();

        if (activity == null) {
            Log.w(TAG, "Activity is null");
            return null;
        }

        return activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
    }

    @Override
    public void show() {
        final Activity activity = contextRef.get();

        if (activity == null) return;
        // Non-video ads get no video overlay at all. This check may compute the cached state on
        // its first use.
        if (!isSuitableVAST()) {
            return;
        }

        //pre-load blur images
        if (portraitBlur == null && landscapeBlur == null) {
            preloadBlurImage();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against attaching the container twice when show is reached from several
                // PLAYING events before the first posted task runs.
                if (!displaying) {
                    displaying = true;
                    prepareView();
                    setVisibleControlButtons(PlayerEvent.Type.PLAYING);
                    displaying = displayContent();

                    IAdman adman = getAdman();

                    // When the ad is not playing yet, the view stays attached but unbound. A later
                    // PLAYING event does not call show again because displaying is already true.
                    if (adman == null || !adman.isPlaying()) return;

                    IAudioPlayer player = adman.getPlayer();
                    PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);

                    // Binds the ExoPlayer to the view. Zoom mode fills the view by cropping, the
                    // built-in controller is off because the bundle supplies its own play and
                    // pause buttons, and the last frame is kept across player resets.
                    if (videoView != null && player instanceof VideoPlayer) {
                        videoView.setPlayer(((VideoPlayer) player).getExoPlayer());
                        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        videoView.setUseController(false);
                        videoView.setKeepContentOnPlayerReset(true);
                    }

                    if (player != null) {
                        // Fills in the time labels right away instead of waiting for the next
                        // PROGRESS event.
                        processProgressChange(player.getPosition(), player.getDuration());
                    }

                    // If recording started before the view appeared, the voice widgets are shown
                    // now.
                    if (adman.isVoiceRecording()) {
                        processVoiceEvent(VoiceEvent.Type.START);
                    }
                }
            }
        });
    }

    @Override
    public void close() {
        // Detaching runs later on the UI thread, but the CLOSE event is dispatched at once.
        // Listeners can therefore see CLOSE before the view is gone; nothing is dispatched when
        // the Activity is gone.
        Activity activity = contextRef.get();

        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getView();

                if (view != null) {
                    // The flags are reset only when a container existed. With no bundle,
                    // displaying and mIsPrepared keep their values.
                    getTarget().removeView(view);
                    displaying = false;
                    mIsPrepared = false;
                }
            }
        });

        IAdman adman = getAdman();

        if (adman != null) {
            adman.getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
        }
    }

    public void reset() {
        close();
    }

    @Override
    public void rebuild() {
        IAdman adman = getAdman();

        if (adman == null) return;
        if (adman.getPlayer() == null) return;
        if (!(adman.getPlayer() instanceof VideoPlayer)) return;

        ((VideoPlayer) adman.getPlayer()).restart();
    }

    @Override
    public void onClick(View view) {
        final AdmanViewBind bind = bundle != null ? bundle.getById(view.getId()) : null;

        if (bind == null) return;

        AdmanViewType type = bind.type;

        if (type == AdmanViewType.PLAY) {
            // Resume only sends a command, and the buttons flip when the player later reports PLAY
            // or PLAYING. Pause flips the buttons immediately instead.
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));
        } else if (type == AdmanViewType.PAUSE) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
            processPlayerEvent(PlayerEvent.Type.PAUSE);
        } else if (type == AdmanViewTypeExt.SUBTITLE_ON) {
            enableSubTitles(true);
        } else if (type == AdmanViewTypeExt.SUBTITLE_OFF) {
            enableSubTitles(false);
        } else if (type == AdmanViewType.ABOUT) {
            // Opens a fixed web address with ACTION_VIEW through the Activity. It is skipped when
            // the Activity is gone.
            final Uri uri = Uri.parse("https://vendor.example");
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Context context = contextRef.get();
            if(context != null) {
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        // PREPARE and READY recompute whether the ad is video. SKIPPED, FAILED and COMPLETED
        // remove the overlay unless the voice module is in PROCESS or READY, so a voice
        // interaction keeps its view.
        switch (event.getType()) {
            case PREPARE:
            case READY:
                updateStateSuitableVAST();
                break;
            case SKIPPED:
            case FAILED:
            case COMPLETED:
                if (!isVoiceActive()) {
                    close();
                }

                break;
        }
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        processPlayerEvent(event.getType());
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        processVoiceEvent(event.getType());
    }

    /**
     * Turns whole seconds into mm:ss with zero padding; for example 125 gives "02:05". Minutes are
     * not capped, so 6000 gives "100:00".
     */
    protected String formatTime(int time) {
        int minutes = time / 60;
        int seconds = time % 60;

        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Every player event first makes sure the view exists and hides the buffering spinner, then
     * applies the per-type step. Both are posted in order, so BUFFERING's showProgress(true) runs
     * after the hide and wins.
     */
    private void processPlayerEvent(PlayerEvent.Type type) {
        if (!isSuitableVAST()) return;

        Activity activity = contextRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareView();
                    showProgress(false);
                }
            });
        }

        switch (type) {
            // PREPARE loads the blur images again unconditionally, unlike show, which loads them
            // only when both are missing.
            case PREPARE:
                activity = contextRef.get();

                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareView();
                        //pre-load blur images
                        preloadBlurImage();
                    }
                });
                break;
            // Buffering disables the buttons, shows the spinner and covers the video with the
            // blurred outro.
            case BUFFERING:
                activity = contextRef.get();

                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableControls(false);
                        showProgress(true);
                        showBlur();
                    }
                });
                break;
            // Ready enables the buttons, restores the 148dp subtitle bottom margin that showBlur
            // had set to 0, and removes the blur overlay.
            case READY:
                activity = contextRef.get();

                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableControls(true);
                        setSubtitleMargin(148);
                        hideBlur();
                    }
                });
                break;
            case PLAYING:
                // The first PLAYING event attaches the view through show. Later ones only set the
                // buttons, and PLAY has the same visibility as PLAYING.
                if (displaying) {
                    activity = contextRef.get();

                    if (activity == null) return;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setVisibleControlButtons(PlayerEvent.Type.PLAY);
                        }
                    });
                } else {
                    show();
                }

                break;
            case PLAY:
                activity = contextRef.get();

                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PLAY);
                    }
                });
                break;
            case PAUSE:
                activity = contextRef.get();

                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                    }
                });
                break;
            case PROGRESS:
                // Position and duration are read on the calling thread and then handed to
                // processProgressChange, which posts the view update.
                IAudioPlayer player = getAdman().getPlayer();
                if (player != null) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }
                break;
            // At completion the blur stays up when the VideoPlayer has another transition queued,
            // covering the gap, and is removed otherwise. Other player types are left unchanged.
            case COMPLETE: {
                activity = contextRef.get();

                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IAudioPlayer player = getAdman().getPlayer();

                        if (player instanceof VideoPlayer) {
                            if (((VideoPlayer) player).hasNextTransition()) {
                                showBlur();
                            } else {
                                hideBlur();
                            }
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Drives the voice widgets. START shows the container and mic, STOP hides them, and RESPONSE
     * or FAIL hide the container, mic and progress.
     */
    private void processVoiceEvent(VoiceEvent.Type type) {
        if (!isSuitableVAST()) return;

        switch (type) {
            case START:
                setVisible(View.VISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                voiceRunning = true;

                break;
            case STOP:
                // The voice progress view appears only if a START was seen first, so a stray STOP
                // does not show it.
                if (voiceRunning) {
                    setVisible(View.VISIBLE, AdmanViewType.VOICE_PROGRESS);
                    voiceRunning = false;
                }

                setVisible(View.INVISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                break;
            case RESPONSE:
            case FAIL:
                setVisible(View.INVISIBLE,
                        AdmanViewType.VOICE_CONTAINER,
                        AdmanViewType.VOICE_PROGRESS,
                        AdmanViewType.VOICE_MIC);

                voiceRunning = false;
                break;
        }
    }

    /**
     * Looks up the module registered as "voice". It counts as active only in its PROCESS or READY
     * state, and a missing module counts as inactive.
     */
    private boolean isVoiceActive() {
        AdmanVoice voice = getAdman().getModuleAs("voice", AdmanVoice.class);

        if (voice == null) return false;

        AdmanVoice.State state = voice.getState();
        boolean result = false;

        switch (state) {
            case PROCESS:
            case READY:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Applies one visibility to several views and skips types the current layout lacks. It does
     * nothing until a bundle exists.
     */
    private void setVisible(int visibility, AdmanViewType<?>... types) {
        if (bundle == null) {
            return;
        }

        for (AdmanViewType type : types) {
            if (bundle.contains(type)) {
                bundle.get(type)
                        .setVisibility(visibility);
            }
        }
    }

    private void processProgressChange(final int position, final int total) {
        final Activity activity = contextRef.get();

        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Position and duration are milliseconds, as the divisions by 1000 treat them. For
                // example, total 30500 and position 12000 give left 18, shown as "00:18".
                final int left = (total - position) / 1000;

                if (bundle == null) return;

                if (bundle.contains(AdmanViewType.LEFT)) {
                    bundle.get(AdmanViewType.LEFT)
                            .setText(formatTime(left));
                }

                if (bundle.contains(AdmanViewType.PROGRESS)) {
                    final SeekBar seekBar = bundle.get(AdmanViewType.PROGRESS);

                    // The seek bar takes the raw millisecond values, so no scaling is needed: max
                    // 30500 with progress 12000 fills about 39%.
                    seekBar.setMax(total);
                    seekBar.setProgress(position);
                }

                if (bundle.contains(AdmanViewType.TIME)) {
                    bundle.get(AdmanViewType.TIME)
                            .setText(formatTime(position / 1000));
                }

                if (bundle.contains(AdmanViewType.DURATION)) {
                    bundle.get(AdmanViewType.DURATION)
                            .setText(formatTime(total / 1000));
                }
            }
        });
    }

    /**
     * With no manager or no current ad the state goes back to NONE, so the next isSuitableVAST
     * call asks again.
     */
    private void updateStateSuitableVAST() {
        Log.d(TAG, "updateStateSuitableVAST");
        IAdman adman = getAdman();

        VASTInline vastInline = adman == null ? null : adman.getCurrentAd();

        if (vastInline == null) {
            stateSuitableVAST = StateSuitableVAST.NONE;
        } else {
            stateSuitableVAST = vastInline.isVideo() ? StateSuitableVAST.TRUE : StateSuitableVAST.FALSE;
            Log.d(TAG, "PlayerEvent, stateSuitableVAST: " + stateSuitableVAST);
        }
    }

    /**
     * Once the state is TRUE or FALSE it is kept until a PREPARE or READY ad event recomputes it.
     */
    private boolean isSuitableVAST() {
        if (stateSuitableVAST == StateSuitableVAST.NONE) {
            updateStateSuitableVAST();
        }

        return stateSuitableVAST == StateSuitableVAST.TRUE;
    }

    /**
     * Picks the layout. A voice ad gets the VOICE layout in any orientation; otherwise portrait
     * gets PORTRAIT and every other orientation, including undefined, gets LANDSCAPE.
     */
    private IAdmanViewBundle buildViewBundle(VASTInline vastInline) {
        Activity activity = contextRef.get();

        if (activity == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        if (vastInline != null && vastInline.isVoice()) {
            return factory().build(AdmanLayoutType.VOICE, activity);
        }

        final int orientation = activity.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return factory().build(AdmanLayoutType.PORTRAIT, activity);
        } else {

            return factory().build(AdmanLayoutType.LANDSCAPE, activity);
        }
    }

    /**
     * Builds the bundle for the current ad and wires this class as click listener for play, pause,
     * about and the two subtitle toggles. A failed build leaves mIsPrepared false, so the next
     * call tries again.
     */
    private void prepareView() {
        if (mIsPrepared) {
            return;
        }

        bundle = buildViewBundle(getAdman().getCurrentAd());

        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        final AdmanViewType[] array = new AdmanViewType[]{
                AdmanViewType.PLAY, AdmanViewType.PAUSE, AdmanViewType.ABOUT,
                AdmanViewTypeExt.SUBTITLE_OFF, AdmanViewTypeExt.SUBTITLE_ON,
        };

        for (AdmanViewType type : array) {
            if (bundle.contains(type)) {
                bundle.get(type).setOnClickListener(this);
            }
        }

        mIsPrepared = true;
    }

    /**
     * Adds the container to the target at full width and height and dispatches SHOW. It returns
     * false, with no event, when there is no target or no container.
     */
    private boolean displayContent() {
        boolean result = false;
        ViewGroup parent = getTarget();

        if (parent != null) {
            View view = getView();

            if (view != null) {
                parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));

                result = true;
            } else {
                Log.e(TAG, "View container not found");
            }
        }

        return result;
    }

    /**
     * PLAYING and PLAY both show pause and hide play, while PAUSE does the reverse. Any other type
     * leaves the buttons untouched.
     */
    private void setVisibleControlButtons(PlayerEvent.Type visibleState) {
        if (bundle == null) {
            Log.w(TAG, "Bundle " + " not found");
            return;
        }

        if (visibleState == PlayerEvent.Type.PLAYING) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.INVISIBLE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (visibleState == PlayerEvent.Type.PLAY) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.INVISIBLE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
            }
        } else if (visibleState == PlayerEvent.Type.PAUSE) {
            if (bundle.contains(AdmanViewType.PLAY)) {
                bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)) {
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Swaps the subtitle toggles: enabling hides ON and shows OFF. It also hides the blur overlay
     * and shows or hides the player's subtitle view, and expects the bundle to have been built.
     */
    public void enableSubTitles(boolean enable) {
        Log.d(TAG, "enableSubTitles: " + enable);
        if (enable) {
            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_ON)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_ON).setVisibility(View.INVISIBLE);
            }
            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_OFF)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_OFF).setVisibility(View.VISIBLE);
            }
        } else {
            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_ON)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_ON).setVisibility(View.VISIBLE);
            }
            if (bundle.contains(AdmanViewTypeExt.SUBTITLE_OFF)) {
                bundle.get(AdmanViewTypeExt.SUBTITLE_OFF).setVisibility(View.INVISIBLE);
            }
        }

        if (bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)) {
            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.INVISIBLE);
        }
        if (bundle.contains(AdmanViewTypeExt.VIDEO_PLAYER_VIEW)) {
            PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);

            if (enable) {
                // Enabling restores the 148dp bottom margin, which showBlur may have reset to 0.
                setSubtitleMargin(148);
            }

            videoView.getSubtitleView().setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Fixes subtitle text at 18dp, sets the bottom margin to dpValue and the side margins to 32dp.
     * The cast requires the subtitle view's layout params to be FrameLayout.LayoutParams.
     */
    public void setSubtitleMargin(int dpValue) {
        Log.d(TAG, "setSubtitleMargin: " + dpValue);
        if (bundle.contains(AdmanViewTypeExt.VIDEO_PLAYER_VIEW)) {
            PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);

            videoView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getSubtitleView().getLayoutParams();

            params.bottomMargin = (int) convertDpToPx(dpValue);
            params.leftMargin = (int) convertDpToPx(32);
            params.rightMargin = (int) convertDpToPx(32);

            videoView.getSubtitleView().setLayoutParams(params);
        }
    }

    public void showBlur() {
        Log.d(TAG, "showBlur, portraitBlur: " + portraitBlur + "; landscapeBlur: " + landscapeBlur);
        // A zero bottom margin drops the subtitles to the bottom edge while the blur covers the
        // video.
        setSubtitleMargin(0);
        if(bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)) {
            // Chooses the portrait or landscape bitmap from the manager's context orientation at
            // call time, not from the layout that was built.
            if (Utils.isPortraitOrientation(getAdman().getContext())) {
                bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setImageBitmap(portraitBlur);
            } else {
                bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setImageBitmap(landscapeBlur);
            }

            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.VISIBLE);
        }
    }

    public void hideBlur() {
        Log.d(TAG, "hideBlur");
        if(bundle.contains(AdmanViewTypeExt.BLUR_OVERLAY)) {
            // GONE also releases the overlay's layout space, while the show path uses VISIBLE and
            // enableSubTitles uses INVISIBLE.
            bundle.get(AdmanViewTypeExt.BLUR_OVERLAY).setVisibility(View.GONE);
        }
    }

    private void showProgress(boolean visible) {
        // The spinner is INVISIBLE rather than GONE when hidden, so its space stays reserved.
        if (bundle.contains(AdmanViewTypeExt.VIDEO_PROGRESS)) {
            bundle.get(AdmanViewTypeExt.VIDEO_PROGRESS).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only enables or disables the buttons and leaves their visibility alone; the about button is
     * not touched.
     */
    private void enableControls(boolean enable) {
        if (bundle.contains(AdmanViewType.PLAY)) {
            bundle.get(AdmanViewType.PLAY).setEnabled(enable);
        }
        if (bundle.contains(AdmanViewType.PAUSE)) {
            bundle.get(AdmanViewType.PAUSE).setEnabled(enable);
        }
        if (bundle.contains(AdmanViewTypeExt.SUBTITLE_ON)) {
            bundle.get(AdmanViewTypeExt.SUBTITLE_ON).setEnabled(enable);
        }
        if (bundle.contains(AdmanViewTypeExt.SUBTITLE_OFF)) {
            bundle.get(AdmanViewTypeExt.SUBTITLE_OFF).setEnabled(enable);
        }
    }

    /**
     * Scales by densityDpi over 160. For example, at 480 dpi the factor is 3, so 148dp becomes
     * 444px and 32dp becomes 96px. It returns 0 when the layout has no player view.
     */
    public float convertDpToPx(int dp) {
        PlayerView videoView = bundle.get(AdmanViewTypeExt.VIDEO_PLAYER_VIEW);

        if (videoView == null) return 0;

        float density = videoView.getContext().getResources().getDisplayMetrics().densityDpi;

        return dp * (density / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Reads the outro image addresses from the VideoPlayer's portrait and landscape media and
     * fetches each one separately. Each image is blurred with radius 100 and sampling 1, then
     * stored on the main looper, the same thread where showBlur reads it through the UI-thread
     * event paths.
     */
    public void preloadBlurImage() {
        IAudioPlayer player = getAdman() != null ? getAdman().getPlayer() : null;

        String urlPortraitOutro = null;
        String urlLandscapeOutro = null;

        if (player != null && player instanceof VideoPlayer) {
            VideoPlayer videoPlayer = (VideoPlayer) player;

            VASTMedia portraitMedia = videoPlayer.getPortraitMedia();
            VASTMedia landscapeMedia = videoPlayer.getLandscapeMedia();

            urlPortraitOutro = portraitMedia == null ? null : portraitMedia.outro;
            urlLandscapeOutro = landscapeMedia == null ? null : landscapeMedia.outro;
        }

        Log.d(TAG, "preloadImage: " + urlPortraitOutro + ", " + urlLandscapeOutro);

        if (urlPortraitOutro != null) {
            new BitmapLoader().GET(urlPortraitOutro, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap source) {
                    Log.d(TAG, "Load image success");

                    // If the manager's context is gone, the downloaded image is dropped without
                    // blurring and the field keeps its earlier value.
                    if (getAdman().getContext() == null) return;

                    final Bitmap blurred = new BlurTransformation(getAdman().getContext(), 100, 1).transform(source);

                    // The downloaded bitmap is recycled once the blurred copy exists, so only the
                    // blurred one stays in memory.
                    if (source != null && !source.isRecycled()) {
                        source.recycle();
                    }

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (portraitBlur != null && !portraitBlur.isRecycled()) {
                                portraitBlur = null;
                            }

                            portraitBlur = blurred;
                        }
                    });
                }

                @Override
                public void onFail(Throwable e) {
                    // A failure is only logged. The portrait field keeps its earlier value, which
                    // may still be null.
                    Log.e(TAG, "Load image failed", e);
                }
            });
        }

        if (urlLandscapeOutro != null) {
            // Same flow as portrait, writing landscapeBlur instead.
            new BitmapLoader().GET(urlLandscapeOutro, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap source) {
                    Log.d(TAG, "Load image success");

                    if (getAdman().getContext() == null) return;

                    final Bitmap blurred = new BlurTransformation(getAdman().getContext(), 100, 1).transform(source);

                    if (source != null && !source.isRecycled()) {
                        source.recycle();
                    }

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (landscapeBlur != null && !landscapeBlur.isRecycled()) {
                                landscapeBlur = null;
                            }

                            landscapeBlur = blurred;
                        }
                    });
                }

                @Override
                public void onFail(Throwable e) {
                    // A failure is only logged. The landscape field keeps its earlier value, which
                    // may still be null.
                    Log.e(TAG, "Load image failed", e);
                }
            });
        }
    }
}
