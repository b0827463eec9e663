/*
 * Shows an ad's on-screen layout inside an Android activity and keeps it in step with the player,
 * voice and ad-lifecycle events dispatched to it. Incoming events pass through onAdmanEvent,
 * processPlayerEvent and processVoiceEvent, and the last two ignore everything unless
 * isSuitableVAST says the current ad is not video. show() builds a view bundle for the current ad
 * through the factory, sets starting visibilities and click listeners, attaches the container to
 * the target and adds a companion banner. close() detaches it again and dispatches a CLOSE view
 * event. View changes are posted to the activity's UI thread, and the activity is held weakly so
 * this module does not keep it alive.
 */
package com.pelrorio.adman.view.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.IAdman;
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
import com.pelrorio.adman.view.ViewEvent;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import java.lang.ref.WeakReference;

/**
 * Receives the three event types returned by eventTypes and clicks on its own child views. The
 * mutable fields below are read and written both from event callbacks and from runnables posted to
 * the UI thread.
 */
public abstract class BaseAdmanView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener, VoiceEvent.Listener, AdmanEvent.Listener, View.OnClickListener {
    private static final String TAG = BaseAdmanView.class.getSimpleName();
    public static final String ID = BaseAdmanView.class.getSimpleName();

    /**
     * Every use calls get() and gives up quietly once the activity has been collected.
     */
    protected WeakReference<Activity> contextRef;

    /**
     * Host set through setTarget. When it is null, getTarget falls back to the activity's content
     * frame.
     */
    protected ViewGroup target;
    /**
     * Rebuilt on every prepareView. It is null before the first show, and also when the activity
     * was gone at build time, so every reader checks for null first.
     */
    private IAdmanViewBundle bundle;
    /**
     * Set by CLOSEABLE and SKIPPABLE player events. It decides whether the close button closes the
     * view or asks for a skip.
     */
    private boolean closeable;
    /**
     * Full-size transparent layer added by showOverlay. It is non-null only between showOverlay
     * and hideOverlay.
     */
    protected View overlay;
    protected AdmanBannerView bannerView;
    /**
     * True from a voice START until the next STOP, RESPONSE or FAIL. This lets STOP show the
     * progress indicator only when recording had really begun.
     */
    private boolean voiceRunning;
    /**
     * Stops show() from building and attaching the layout twice. close() clears it once the
     * container has been removed.
     */
    private boolean displaying;
    private boolean needControlButtons = false;// show control buttons if the VAST "controls" extension asks for them
    // With linear VAST view is prepared to display, but the ad may be video, so in this case view isn't displayed
    private StateSuitableVAST stateSuitableVAST = StateSuitableVAST.NONE;

    public BaseAdmanView(Activity context) {
        setActivity(context);
    }

    /**
     * Points the module at a new activity and clears the old weak reference after the swap.
     */
    public void setActivity(Activity activity) {
        WeakReference<Activity> oldRef = contextRef;
        contextRef = new WeakReference<>(activity);
        if (oldRef != null) oldRef.clear();
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{
                PlayerEvent.TYPE,
                VoiceEvent.TYPE,
                AdmanEvent.TYPE
        };
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public View getView() {
        // Returns the container of the current bundle, or null before any layout has been built.
        return bundle != null ? bundle.get(AdmanViewType.CONTAINER) : null;
    }

    @Override
    public void setTarget(ViewGroup target) {
        this.target = target;
    }

    @Override
    public ViewGroup getTarget() {
        // An explicit target takes priority. Otherwise the android.R.id.content frame of the
        // activity's decor view is used, which is the parent of the activity's own content.
        if (target != null) return target;
        final Activity activity = contextRef.get();
        if (activity == null) {
            Log.w(TAG, "Activity is null");
            return null;
        }
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override
    public void show() {
        final Activity activity = contextRef.get();
        if (activity == null) return;
        // Returns without posting anything when there is no activity, no current ad, or the ad is
        // video.
        if (! isSuitableVAST()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This check runs on the UI thread, so two show() calls posted back to back attach
                // the layout only once.
                if (displaying) return;
                displaying = true;

                // The bundle must exist before the control buttons and the content can be set on
                // it, so prepareView comes first.
                prepareView();
                setVisibleControlButtons(PlayerEvent.Type.PLAYING);
                // If attaching fails, displaying becomes false again, so a later show() can retry.
                displaying = displayContent();
                final IAdman adman = getAdman();
                // When playback is already running as the view appears, as after rebuild, the
                // current progress and recording state are applied at once instead of waiting for
                // the next event.
                if (adman != null && adman.isPlaying()) {
                    IAudioPlayer player = adman.getPlayer();
                    if (player != null) {
                        processProgressChange(player.getPosition(), player.getDuration());
                    }
                    if (adman.isVoiceRecording())
                        processVoiceEvent(VoiceEvent.Type.START);
                }
            }
        });
    }

    @Override
    public void close() {
        Activity contextActivity = contextRef.get();
        if (contextActivity == null) return;
        // Overlay removal and container removal are posted separately and run in posting order.
        // The CLOSE event below is dispatched on the calling thread, so listeners may receive it
        // before the views are gone.
        contextActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        });
        contextActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if (view != null) {
                    getTarget().removeView(view);
                    // displaying is reset only when a container was actually found and removed.
                    displaying = false;
                }
            }
        });
        final IAdman adman = getAdman();
        if (adman != null)
            adman.getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
    }

    public void reset() {
        close();
    }

    @Override
    public void rebuild() {
        // close() posts its removal, which resets displaying, before show() posts its build. The
        // new layout is therefore built after the old one is gone, and a fresh portrait, landscape
        // or voice layout is chosen.
        close();
        final IAdman adman = getAdman();
        if (adman != null && adman.isPlaying()) show();
    }

    @Override
    public void onClick(View v) {
        // Maps the clicked view back to its bundle binding by view id. Clicks from views outside
        // the current bundle are ignored.
        AdmanViewBind<?> bind = bundle != null ? bundle.getById(v.getId()) : null;
        if (bind == null) return;
        AdmanViewType type = bind.type;
        if (type == AdmanViewType.RESTART) {
            IAudioPlayer player = getAdman().getPlayer();
            // RESTART rewinds the player directly instead of dispatching a control event.
            if (player != null) player.rewind();
        } else
        if (type == AdmanViewType.PLAY) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));
        } else
        if (type == AdmanViewType.PAUSE) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
        } else
        if (type == AdmanViewType.ABOUT) {
            // ABOUT opens a fixed web page through an ACTION_VIEW intent started from the
            // activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pelrorio.com"));
            Context context = contextRef.get();
            if (context != null) context.startActivity(intent);
        } else
        if (type == AdmanViewType.SKIP) {
            // SKIP stops the player directly.
            getAdman().getPlayer().stop();
        } else
        if (type == AdmanViewType.TEXT) {
            // A click on the link text asks the adman to open the ad.
            getAdman().open();
        } else
        if (type == AdmanViewType.CLOSE) {
            // When closing is allowed, the layout is removed, and a player left PAUSED is resumed
            // so the audio does not stay stopped after the dismissal.
            if (closeable) {
                close();
                IAudioPlayer player = getAdman().getPlayer();
                if (player != null && player.getState() == IAudioPlayer.State.PAUSED) {
                    player.resume();
                }
            } else {
                // Blocks further clicks until the skipped ad closes the view, which may happen
                // within the dispatch.
                showOverlay();
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.SKIP));
            }
        } else
        if (type == AdmanViewType.VOICE_POSITIVE) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_POSITIVE));
        } else
        if (type == AdmanViewType.VOICE_NEGATIVE) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_NEGATIVE));
        }
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        // PREPARE and READY re-check whether the new current ad is one this view shows, so the
        // cached suitability follows ad changes.
        switch (event.getType()) {
            case PREPARE:
            case READY:
                updateStateSuitableVAST();
                break;
            case COMPLETED:
            case SKIPPED:
            case FAILED:
                // End-of-ad events close the view unless voice recognition is still READY or in
                // PROCESS. In that case the voice interface stays on screen after the audio ends.
                if (!isVoiceActive()) close();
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
     * Formats seconds as mm:ss with both fields zero-padded. For example 125 gives minutes 2 and
     * seconds 5, so "02:05". Minutes have no upper limit, so 6000 gives "100:00".
     */
    protected String formatTime(int timeSeconds) {
        int minutes = timeSeconds / 60;
        int seconds = timeSeconds % 60;
        return (minutes < 10 ? "0" : "") + minutes + ":"
                + (seconds < 10 ? "0" : "") + seconds;
    }

    private void processPlayerEvent(final PlayerEvent.Type type) {
        // Every player event is dropped while the current ad is unknown or is a video.
        if (! isSuitableVAST()) return;
        switch (type) {
            case PLAYING:
                // PLAYING builds and shows the view. Repeated PLAYING events are harmless because
                // of the displaying guard in show().
                show();
                break;
            case PLAY:
                // This local is in scope for the whole switch, which is why the PAUSE case assigns
                // it without declaring it again.
                Activity contextActivity = contextRef.get();
                if (contextActivity == null) break;
                contextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PLAY);
                    }
                });
                break;
            case PAUSE:
                contextActivity = contextRef.get();
                if (contextActivity == null) break;
                contextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                    }
                });
                break;
            case PROGRESS:
                // PROGRESS reads position and duration from the player instead of from the event.
                IAudioPlayer player = getAdman().getPlayer();
                if (player != null)
                    processProgressChange(player.getPosition(), player.getDuration());
                break;
            case CLOSEABLE:
            case SKIPPABLE:
                // CLOSEABLE sets the flag to true. SKIPPABLE sets it to false and reveals the
                // close button, raising it above its siblings, so that clicking it takes the skip
                // path in onClick.
                closeable = type == PlayerEvent.Type.CLOSEABLE;
                if (!closeable && bundle != null && bundle.contains(AdmanViewType.CLOSE)) {
                    View close = bundle.get(AdmanViewType.CLOSE);
                    close.setVisibility(View.VISIBLE);
                    close.bringToFront();
                }
                break;
        }
    }

    private void processVoiceEvent(final VoiceEvent.Type type) {
        if (! isSuitableVAST()) return;
        switch (type) {
            // START reveals the voice container and the microphone.
            case START:
                setVisible(View.VISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                voiceRunning = true;
                break;
            case STOP:
                // STOP after a real START shows the progress indicator. That indicator stays
                // visible until a RESPONSE or FAIL hides it.
                if (voiceRunning) {
                    setVisible(View.VISIBLE, AdmanViewType.VOICE_PROGRESS);
                    voiceRunning = false;
                }
                setVisible(View.INVISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                break;
            case RESPONSE:
            case FAIL:
                setVisible(View.INVISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_PROGRESS, AdmanViewType.VOICE_MIC);
                voiceRunning = false;
                break;
        }
    }

    private boolean isVoiceActive() {
        // Looks up the module registered as "voice". Without such a module, no voice interaction
        // is treated as active.
        final AdmanVoice voice = getAdman().getModuleAs("voice", AdmanVoice.class);
        if (voice == null) return false;
        final AdmanVoice.State state = voice.getState();
        return state == AdmanVoice.State.READY
                || state == AdmanVoice.State.PROCESS;
    }

    /**
     * Does nothing when there is no bundle, and skips any type the current layout lacks.
     */
    private void setVisible(int visibility, AdmanViewType<?>... types) {
        if (bundle == null) return;
        for (AdmanViewType type : types) {
            if (bundle.contains(type))
                bundle.get(type).setVisibility(visibility);
        }
    }

    private void processProgressChange(final int position, final int total) {
        Activity activity = contextRef.get();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inputs are treated as milliseconds. Example: total 30500 and position 12300 give
                // totalSeconds 30, positionSeconds 12 and (30500 − 12300) / 1000 = 18. So LEFT
                // shows "00:18", TIME "00:12" and DURATION "00:30".
                final int totalSeconds = total / 1000;
                final int positionSeconds = position / 1000;
                final int passedSeconds = (total - position) / 1000;

                if (bundle == null) return;
                if (bundle.contains(AdmanViewType.LEFT))
                    bundle.get(AdmanViewType.LEFT).setText(formatTime(passedSeconds));

                if (bundle.contains(AdmanViewType.PROGRESS)) {
                    SeekBar progress = bundle.get(AdmanViewType.PROGRESS);
                    // The maximum is set before the progress, because SeekBar clamps progress to
                    // its current maximum.
                    progress.setMax(total);
                    progress.setProgress(position);
                }

                if (bundle.contains(AdmanViewType.TIME))
                    bundle.get(AdmanViewType.TIME).setText(formatTime(positionSeconds));

                if (bundle.contains(AdmanViewType.DURATION))
                    bundle.get(AdmanViewType.DURATION).setText(formatTime(totalSeconds));
            }
        });
    }

    /**
     * Sets NONE when there is no adman or no current ad, so isSuitableVAST asks again on its next
     * call. Otherwise it caches TRUE for a non-video ad and FALSE for a video ad.
     */
    private void updateStateSuitableVAST() {
        Log.d(TAG, "updateStateSuitableVAST");
        final IAdman adman = getAdman();
        final VASTInline ad =  adman == null ?  null : adman.getCurrentAd();
        if (ad == null) {
            stateSuitableVAST = StateSuitableVAST.NONE;
            return;
        }
        stateSuitableVAST = !ad.isVideo() ? StateSuitableVAST.TRUE : StateSuitableVAST.FALSE;
        Log.d(TAG, "updateStateSuitableVAST, stateSuitableVAST: " + stateSuitableVAST);
    }

    private boolean isSuitableVAST() {
        // Only NONE triggers a fresh check. TRUE and FALSE stay cached until a PREPARE or READY
        // event recomputes them.
        if (stateSuitableVAST == StateSuitableVAST.NONE) updateStateSuitableVAST();
        return stateSuitableVAST == StateSuitableVAST.TRUE;
    }

    /**
     * Voice ads always get the VOICE layout whatever the orientation. Other ads get PORTRAIT or
     * LANDSCAPE according to the activity's current configuration. Returns null when the activity
     * is gone.
     */
    private IAdmanViewBundle buildViewBundle(VASTInline inline) {
        final Activity context = contextRef.get();
        if (context == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        // if VAST has extension control, display play and pause buttons
        if (inline != null && inline.extensions != null) {
            VASTExtension controls = null;
            if (inline.extensions.containsKey("controls")) controls = inline.extensions.get("controls");
            if (controls != null) {
                // The extension value is parsed as an integer, and only 1 enables the buttons. For
                // example "1" gives true and "0" gives false.
                needControlButtons = 1 == Integer.parseInt(controls.value);
            }
        }
        if (inline != null && inline.isVoice()) {
            return factory().build(AdmanLayoutType.VOICE, context);
        }
        else
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                return factory().build(AdmanLayoutType.PORTRAIT, context);
            }
            return factory().build(AdmanLayoutType.LANDSCAPE, context);
    }

    private void prepareView() {
        // A new bundle is built on every show, so the current ad type and orientation always take
        // effect.
        bundle = buildViewBundle(getAdman().getCurrentAd());
        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        if (bundle.contains(AdmanViewType.BANNER))
            bundle.get(AdmanViewType.BANNER).setVisibility(View.INVISIBLE);
        if (bundle.contains(AdmanViewType.CLOSE))
            bundle.get(AdmanViewType.CLOSE).setVisibility(closeable ? View.INVISIBLE : View.GONE);
        if (bundle.contains(AdmanViewType.SKIP))
            bundle.get(AdmanViewType.SKIP).setVisibility(View.GONE);
        if (bundle.contains(AdmanViewType.PLAY))
            bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);

        // Unless the ad asked for control buttons, the play, pause, restart and voice answer
        // buttons are taken out of the layout.
        hideVisibleControlButtons();

        // Listeners are attached to every actionable view present, including hidden ones, so each
        // works as soon as it is made visible.
        for (AdmanViewType type : new AdmanViewType[]{
                AdmanViewType.RESTART,
                AdmanViewType.PLAY,
                AdmanViewType.PAUSE,
                AdmanViewType.ABOUT,
                AdmanViewType.TEXT,
                AdmanViewType.VOICE_POSITIVE,
                AdmanViewType.VOICE_NEGATIVE,
                AdmanViewType.SKIP,
                AdmanViewType.CLOSE
        }) {
            if (bundle.contains(type))
                bundle.get(type).setOnClickListener(this);
        }
    }

    /**
     * Filling its parent while clickable and focusable, this transparent layout takes the touches
     * meant for the views beneath it.
     */
    private View getViewOverlay() {
        final Activity activity = contextRef.get();
        if (activity == null) return null;

        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER | Gravity.BOTTOM);
        layout.setFocusable(true);
        layout.setClickable(true);
        return layout;
    }

    private void showOverlay() {
        // At most one overlay exists at a time. Without a target nothing is added and overlay
        // stays null.
        if (overlay == null) {
            ViewGroup target = getTarget();
            if (target != null) {
                overlay = getViewOverlay();
                target.addView(overlay);
            }
        }
    }

    private void hideOverlay() {
        if (overlay != null) {
            ViewGroup target = getTarget();
            if (target != null) target.removeView(overlay);
            // The field is cleared even when no target was found, so the next showOverlay creates
            // a fresh layer.
            overlay = null;
        }
    }

    private void showBanner(ViewGroup view, ImageView bannerView) {
        if (bannerView != null) {
            // The banner is detached from any earlier parent first, because Android throws
            // IllegalStateException when adding a view that already has a parent.
            ViewGroup parent = (ViewGroup) bannerView.getParent();
            if (parent != null) parent.removeView(bannerView);
            view.addView(bannerView);
        }
    }

    private void displayBanner(final VASTInline current, Activity context) {
        if (current == null || context == null) return;
        if (bundle == null || !bundle.contains(AdmanViewType.BANNER)) return;

        final ViewGroup viewBanner = bundle.get(AdmanViewType.BANNER);
        final VASTSelector selector = getAdman().getSelector();
        // The adman's selector chooses the companion from the ad's companions. With no selector or
        // no match, the banner slot is hidden.
        VASTCompanion c = selector != null ? selector.selectCompanion(current.companions) : null;
        if (c != null) {
            final boolean isVoice = current.isVoice();
            bannerView = new AdmanBannerView(context, c.url, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isVoice is captured when the banner is built. Clicks go to the voice module
                    // for voice ads and to the general adman module otherwise.
                    final ControlEvent.Modules module = isVoice ? ControlEvent.Modules.ADMAN_VOICE : ControlEvent.Modules.ADMAN;
                    getAdman().getDispatcher().dispatch(
                            new ControlEvent(ControlEvent.Type.CLICK, module));
                }
            });
            bannerView.prepare(null);

            viewBanner.setVisibility(View.VISIBLE);
            showBanner(viewBanner, bannerView);

        } else viewBanner.setVisibility(View.INVISIBLE);
    }

    private boolean displayContent() {
        final VASTInline current = getAdman().getCurrentAd();
        // Link text is shown only when the ad has a "linkTxt" extension; an ad without extensions
        // has none, as in buildViewBundle.
        VASTExtension link = current != null && current.extensions != null && current.extensions.containsKey("linkTxt") ?
                current.extensions.get("linkTxt") : null;
        // The link text is filled and selected. A marquee-style TextView needs the selected state
        // to start scrolling.
        if (bundle != null && bundle.contains(AdmanViewType.TEXT) && link != null) {
            TextView text = bundle.get(AdmanViewType.TEXT);
            text.setText(link.value);
            text.setSelected(true);
            bundle.get(AdmanViewType.TEXT).setVisibility(View.VISIBLE);
        }

        boolean success = true;// if all manipulation was successful;

        ViewGroup target = getTarget();
        if (target != null) {
            View view = getView();
            if (view != null) {
                // The container fills the target, and SHOW is dispatched only after it has been
                // attached.
                target.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));
            } else {
                success = false;
                Log.e(TAG, "View container not found");
            }
        } else {
            success = false;
        }

        // The banner is filled in whether or not attaching succeeded. The return value reflects
        // only whether the container was attached.
        displayBanner(current, contextRef.get());

        return success;
    }

    private void hideVisibleControlButtons() {
        // When the ad asked for control buttons, they are left as laid out, and
        // setVisibleControlButtons then toggles play and pause.
        if (needControlButtons) return;
        if (bundle != null) {
            if (bundle.contains(AdmanViewType.PLAY))
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            if (bundle.contains(AdmanViewType.PAUSE))
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
            if (bundle.contains(AdmanViewType.RESTART))
                bundle.get(AdmanViewType.RESTART).setVisibility(View.GONE);

            if (bundle.contains(AdmanViewType.VOICE_POSITIVE))
                bundle.get(AdmanViewType.VOICE_POSITIVE).setVisibility(View.GONE);
            if (bundle.contains(AdmanViewType.VOICE_NEGATIVE))
                bundle.get(AdmanViewType.VOICE_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * PLAYING and PLAY show pause and hide play, while PAUSE does the reverse, so at most one of
     * the two is visible. Any other type changes nothing.
     */
    private void setVisibleControlButtons(PlayerEvent.Type type) {
        if (! needControlButtons) return;

        if (bundle == null) {
            Log.w(TAG, "Bundle  not found");
            return;
        }
        if (type == PlayerEvent.Type.PLAYING) {
            if (bundle.contains(AdmanViewType.PLAY))
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            if (bundle.contains(AdmanViewType.PAUSE))
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
        } else if (type == PlayerEvent.Type.PLAY) {
            if (bundle.contains(AdmanViewType.PLAY))
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            if (bundle.contains(AdmanViewType.PAUSE))
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
        } else if (type == PlayerEvent.Type.PAUSE) {
            if (bundle.contains(AdmanViewType.PLAY))
                bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);
            if (bundle.contains(AdmanViewType.PAUSE))
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
        }
    }

    /**
     * NONE means suitability has not been determined yet. TRUE marks a non-video ad and FALSE a
     * video ad.
     */
    private enum StateSuitableVAST {
        NONE, TRUE, FALSE
    }
}
