/*
 * Builds and manages the on-screen ad player UI, driven by player events, and turns taps on its
 * buttons into control events. A subclass fills the id fields in defineIds, which runs from the
 * constructor. getLayoutId picks a voice, portrait or landscape layout, and prepareView inflates
 * it, looks up each child whose id is positive and routes its clicks to onClick. The first PLAYING
 * event prepares the view and shows it on the UI thread, PROGRESS refreshes the time labels, and
 * COMPLETE or FAILED closes it. The displaying flag is shared by the calling thread and UI
 * runnables, and it stops show and prepareView from acting while a view is attached.
 */
package com.pelrorio.adman.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.UiThread;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.model.VASTInline;

/**
 * Acts as the "view" module and listens only to player events. Its click handling is keyed on the
 * configured view ids.
 */
abstract public class BaseAdmanView extends BaseAdmanModule implements IAdmanView, PlayerEvent.Listener, View.OnClickListener {
    protected Context context;

    /**
     * A layout id of 0 means unset: getLayoutId falls back to layoutId when an
     * orientation-specific id is not positive.
     */
    protected int layoutId;
    protected int landscapeLayoutId;
    protected int portraitLayoutId;
    protected int portraitVoiceLayoutId;
    /**
     * A view id of 0 or less skips the lookup in prepareView, so the matching field stays null and
     * every use of it is null-checked.
     */
    protected int bannerViewId;
    protected int textViewId;
    protected int restartViewId;
    protected int progressViewId;
    protected int playViewId;
    protected int pauseViewId;
    protected int skipViewId;
    protected int leftViewId;
    protected int closeViewId;
    protected int aboutViewId;
    protected int timeViewId;
    protected int durationViewId;
    protected int responsePositiveViewId;
    protected int responseNegativeViewId;
    protected int overlayLayoutId;

    protected View overlay;

    public BaseAdmanView(Context context) {
        this.context = context;
        // The subclass override runs before the subclass constructor body and its field
        // initializers, so it should only assign these inherited id fields.
        defineIds();
    }

    @Override
    public String getId() {
        return "view";
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{
                PlayerEvent.TYPE,
        };
    }

    abstract protected void defineIds();

    /**
     * A voice ad takes the voice layout whatever the orientation. Otherwise, for example, portrait
     * with portraitLayoutId 0 returns layoutId.
     */
    protected int getLayoutId() {
        final VASTInline ad = getAdman().getCurrentAd();

        if (ad != null && ad.isVoice()) {
            return portraitVoiceLayoutId;
        }

        final int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return portraitLayoutId > 0 ? portraitLayoutId : layoutId;
        } else {
            return landscapeLayoutId > 0 ? landscapeLayoutId : layoutId;
        }
    }

    private SeekBar progress;
    private TextView time;
    private TextView duration;
    private TextView text;
    private View skip;
    private View pause;
    private View restart;
    private View responsePositive;
    private View responseNegative;
    private View close;
    private View about;
    private View play;
    private TextView left;
    private boolean closeable;
    protected View view;

    protected View newView() {
        // The view is inflated with no parent, so it gets no layout params here; show supplies
        // MATCH_PARENT params when it attaches the view.
        return LayoutInflater.from(context)
                .inflate(getLayoutId(), null, false);
    }

    /**
     * Each call replaces view and overwrites the child references found in it. Children whose id
     * is unset keep whatever reference an earlier call gave them.
     */
    protected void prepareView() {
        view = newView();

        if (bannerViewId > 0) {
            banner = (ViewGroup) view.findViewById(bannerViewId);
        }

        if (restartViewId > 0) {
            restart = view.findViewById(restartViewId);
        }

        if (textViewId > 0) {
            text = (TextView) view.findViewById(textViewId);
        }

        if (playViewId > 0) {
            play = view.findViewById(playViewId);
        }

        if (pauseViewId > 0) {
            pause = view.findViewById(pauseViewId);
        }

        if (leftViewId > 0) {
            left = (TextView) view.findViewById(leftViewId);
        }

        if (aboutViewId > 0) {
            about = view.findViewById(aboutViewId);
        }

        if (responsePositiveViewId > 0) {
            responsePositive = view.findViewById(responsePositiveViewId);
        }

        if (responseNegativeViewId > 0) {
            responseNegative = view.findViewById(responseNegativeViewId);
        }

        if (restart != null) {
            restart.setOnClickListener(this);
        }

        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause != null) {
            pause.setOnClickListener(this);
        }

        if (about != null) {
            about.setOnClickListener(this);
        }

        if (text != null) {
            text.setOnClickListener(this);
        }

        if (responsePositive != null) {
            responsePositive.setOnClickListener(this);
        }

        if (responseNegative != null) {
            responseNegative.setOnClickListener(this);
        }

        if (progressViewId > 0) {
            progress = (SeekBar) view.findViewById(progressViewId);
        }

        if (timeViewId > 0) {
            time = (TextView) view.findViewById(timeViewId);
        }

        if (durationViewId > 0) {
            duration = (TextView) view.findViewById(durationViewId);
        }

        if (skipViewId > 0) {
            skip = view.findViewById(skipViewId);
        }

        if (closeViewId > 0) {
            close = view.findViewById(closeViewId);
        }

        if (skip != null) {
            skip.setOnClickListener(this);
        }

        if (close != null) {
            close.setOnClickListener(this);
        }

        // Sets the starting visibilities: the banner stays invisible but keeps its space, and skip
        // and play stay hidden until later events change them.
        if (banner != null) {
            banner.setVisibility(View.INVISIBLE);
        }
        if (close != null) {
            // closeable keeps the value set by the last CLOSEABLE or SKIPPABLE event, so a rebuilt
            // view keeps an invisible, space-holding close button.
            close.setVisibility(closeable ? View.INVISIBLE : View.GONE);
        }
        if (skip != null) {
            skip.setVisibility(View.GONE);
        }
        if (play != null) {
            play.setVisibility(View.GONE);
        }

    }

    public View getView() {
        return view;
    }

    protected ViewGroup target;

    @Override
    public void setTarget(ViewGroup group) {
        target = group;
    }

    /**
     * Uses the explicit target if one was set, otherwise the Activity's content root. It returns
     * null for a non-Activity context, and show and showOverlay then do nothing.
     */
    @Override
    public ViewGroup getTarget() {
        if (target != null) {
            return target;
        } else if (context instanceof Activity) {
            return (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        } else {
            Log.w("Adman", "Context is not Activity");
            return null;
        }
    }

    private boolean displaying;
    private ViewGroup banner;

    @Override
    public void show() {
        // Stops a second show from adding the same view twice.
        if (displaying) {
            return;
        }

        VASTInline ad = getAdman().getCurrentAd();
        if (text != null && ad != null && ad.extensions != null && ad.extensions.containsKey("linkTxt")) {
            // Takes the link caption from the ad's "linkTxt" extension. Selecting the TextView
            // lets a marquee ellipsize scroll.
            text.setText(ad.extensions.get("linkTxt").value);
            text.setSelected(true);
        }

        final ViewGroup target = getTarget();
        if (target != null) {
            target.addView(getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // displaying and the SHOW event are set only when the view was really attached, so
            // with no target a later PLAYING tries again.
            displaying = true;
            getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.SHOW));
        }
    }

    @Override
    public void close() {
        // The overlay is removed even when the ad view is not displayed.
        hideOverlay();

        if (!displaying) {
            return;
        }

        // Removal is deferred to the UI thread, so displaying stays true until the runnable runs.
        // CLOSE is dispatched at once on the calling thread.
        UiThread.run(new Runnable() {
            @Override
            public void run() {
                getTarget().removeView(getView());
                displaying = false;
                view.destroyDrawingCache();
            }
        });
        getAdman().getDispatcher().dispatch(new ViewEvent(ViewEvent.Type.CLOSE));
    }

    public void reset() {
        close();
    }

    /**
     * Closes the current view and replays PLAYING, then PAUSE if needed, so a new layout, for
     * example after rotation, shows the player's current state.
     */
    @Override
    public void rebuild() {
        close();

        final VASTPlayer player = getAdman().getPlayer();
        if (player != null) {
            final AudioPlayer.State state = player.getState();
            if (state == AudioPlayer.State.PLAYING || state == AudioPlayer.State.PAUSED) {
                processPlayerEvent(PlayerEvent.Type.PLAYING);
                if (state == AudioPlayer.State.PAUSED) {
                    processPlayerEvent(PlayerEvent.Type.PAUSE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Matches the clicked view's id against the configured ids in order, and the first match
        // decides the action.
        final int id = view.getId();
        if (id == restartViewId) {
            final VASTPlayer player = getAdman().getPlayer();
            if (player != null) {
                player.rewind();
            }
        } else if (id == playViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.RESUME));
        } else if (id == pauseViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
        } else if (id == aboutViewId) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pelrorio.com"));
            context.startActivity(i);
        } else if (id == skipViewId) {
            getAdman().getPlayer().stop();
        } else if (id == textViewId) {
            getAdman().open();
        } else if (id == closeViewId) {
            // A closeable ad is simply dismissed, and a paused player resumes. Otherwise the close
            // button asks for a skip through a SKIP control event.
            if (closeable) {
                close();

                final VASTPlayer player = getAdman().getPlayer();
                if (player != null && player.getState() == AudioPlayer.State.PAUSED) {
                    player.resume();
                }
            } else {
                getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.SKIP));
            }
        } else if (id == responsePositiveViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_POSITIVE));
        } else if (id == responseNegativeViewId) {
            getAdman().getDispatcher().dispatch(new ControlEvent(ControlEvent.Type.CLICK_NEGATIVE));
        } else if (id == closeViewId) {
            showOverlay();
        }
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        processPlayerEvent(event.getType());
    }

    protected void processPlayerEvent(PlayerEvent.Type type) {
        switch (type) {
            case PLAYING: {
                // prepareView runs on the calling thread before the UI runnable, and only while no
                // view is displayed, so the shown view keeps its fields. The runnable then only
                // toggles visibility and shows the view.
                if (!displaying) {
                    prepareView();
                }
                UiThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (play != null) {
                            play.setVisibility(View.GONE);
                        }

                        if (pause != null) {
                            pause.setVisibility(View.VISIBLE);
                        }

                        if (!displaying) {
                            show();

                            // The banner becomes visible only when the ad allows it; otherwise it
                            // stays invisible but keeps its layout space.
                            if (banner != null) {
                                if (getAdman().canShowBanner()) {
                                    banner.setVisibility(View.VISIBLE);
                                    getAdman().showBanner(banner);
                                } else {
                                    banner.setVisibility(View.INVISIBLE);
                                }
                            }

                            if (text != null) {
                                text.setVisibility(View.VISIBLE);
                            }

                            final AudioPlayer player = getAdman().getPlayer();
                            if (player != null) {
                                // Fills the progress widgets at once, so they are not blank until
                                // the first PROGRESS event.
                                processProgressChange(player.getPosition(), player.getDuration());
                            }
                        }
                    }
                });
                break;
            }
            // PLAY and PAUSE only swap the play and pause buttons, and they never attach or
            // prepare the view.
            case PLAY: {
                UiThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (play != null) {
                            play.setVisibility(View.GONE);
                        }

                        if (pause != null) {
                            pause.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            }
            case PAUSE: {
                UiThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (play != null) {
                            play.setVisibility(View.VISIBLE);
                        }

                        if (pause != null) {
                            pause.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            }
            // Both completion and failure remove the view through close.
            case COMPLETE:
            case FAILED: {
                close();
                break;
            }
            case PROGRESS: {
                final AudioPlayer player = getAdman().getPlayer();
                if (player != null) {
                    processProgressChange(player.getPosition(), player.getDuration());
                }
                break;
            }
            case CLOSEABLE:
            case SKIPPABLE: {
                // Both events reveal the close button. The flag decides whether a tap on it
                // dismisses the ad (CLOSEABLE) or skips it (SKIPPABLE).
                closeable = (type == PlayerEvent.Type.CLOSEABLE);
                if (close != null) {
                    close.setVisibility(View.VISIBLE);
                    // Raises the button above its siblings so that the layout does not cover it.
                    close.bringToFront();
                }
                break;
            }
        }
    }

    /**
     * position and total are in milliseconds. The remaining time uses integer division, so total
     * 30500 with position 12000 gives rest 18, shown as "00:18".
     */
    protected void processProgressChange(int position, int total) {
        final int progress = position;
        final int duration = total;
        final int rest = (total - position) / 1000;

        UiThread.run(new Runnable() {
            @Override
            public void run() {
                if (left != null) left.setText(formatTime(rest));

                // Qualified with the outer instance because the locals progress and duration hide
                // the fields of the same names.
                if (BaseAdmanView.this.progress != null) {
                    BaseAdmanView.this.progress.setMax(duration);
                    BaseAdmanView.this.progress.setProgress(progress);
                }

                if (time != null) {
                    time.setText(formatTime(progress / 1000));
                }

                if (BaseAdmanView.this.duration != null) {
                    BaseAdmanView.this.duration.setText(formatTime(duration / 1000));
                }
            }
        });
    }

    /**
     * Zero-pads minutes and seconds to two digits: 75 gives "01:15". Minutes are not capped, so
     * 6000 gives "100:00".
     */
    protected String formatTime(int seconds) {
        int minutes = (int) seconds / 60;
        int seconds_ = seconds % 60;
        String sMinutes = (minutes < 10 ? "0" : "") + minutes;
        String sSeconds = (seconds_ < 10 ? "0" : "") + seconds_;
        return sMinutes + ":" + sSeconds;
    }

    /**
     * Only one overlay exists at a time. The field stays set even when there is no target, so
     * later calls do nothing until hideOverlay clears it.
     */
    protected void showOverlay() {
        if (overlay != null) {
            return;
        }

        overlay = LayoutInflater.from(context).inflate(overlayLayoutId, null, false);

        ViewGroup target = getTarget();
        if (target != null) {
            target.addView(overlay);
        }
    }

    /**
     * Runs on the UI thread and clears the field afterwards, so showOverlay can add a fresh
     * overlay later.
     */
    protected void hideOverlay() {
        UiThread.run(new Runnable() {
            @Override
            public void run() {
                if (overlay != null) {
                    ViewGroup target = getTarget();
                    if (target != null) {
                        target.removeView(overlay);
                    }

                    overlay = null;
                }
            }
        });
    }
}
