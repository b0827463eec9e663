/*
 * Shows an ad player view over an Activity and drives it from player and voice events, which
 * arrive either as broadcast intents or through the public onPlayerEvent and onVoiceEvent methods.
 * A PLAYING event builds a view bundle from the layout that factory() supplies (voice, portrait or
 * landscape) and wires its clicks. It then adds the bundle's container to the target group and
 * loads an optional companion banner; COMPLETE, FAILED or a close click remove the container
 * again. User clicks leave as control-event broadcasts, and showing or closing leaves as
 * view-event broadcasts. The Activity is held only weakly, so each path first checks it and
 * returns quietly once it is gone, and view changes are mostly posted with runOnUiThread.
 */
package com.pelrorio.adman.view.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.AdmanViewBind;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.ViewEvent;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.core.android.AdmanBroadcastReceiver;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import java.lang.ref.WeakReference;

public class BaseAdmanWeakView implements View.OnClickListener {
    private static final String TAG = "BaseAdmanWeakView";

    /**
     * Held weakly so this object never keeps the Activity from being collected; every use calls
     * get() and handles null.
     */
    protected WeakReference<Activity> contextRef;
    /**
     * Assigned only in buildViewBundle and only when the VAST "controls" extension is present, so
     * an ad without that extension keeps whatever value the previous ad left.
     */
    private boolean needControlButtons = false;

    /**
     * Explicit parent for the ad container; when null, getTarget falls back to the Activity's
     * content view.
     */
    protected ViewGroup target;

    // Banner
    protected AdmanBannerView bannerView;

    // Overlay window
    protected View overlay;

    // Display
    private IAdmanViewBundle bundle;
    /**
     * True from a successful displayContent until close's UI runnable removes the container; while
     * true, show neither rebuilds the bundle nor attaches again.
     */
    private boolean displaying;
    /**
     * Set by CLOSEABLE (true) or SKIPPABLE (false) player events; it decides what the close button
     * does and its starting visibility in prepareView.
     */
    private boolean closeable;

    // Ads
    private AdType adType;

    // Broadcast
    private AdmanBroadcastPlayer receiverPlayerEvent;
    /**
     * Both receivers are created by initAdmanBroadcast and released and nulled by
     * doneAdmanBroadcast.
     */
    private AdmanBroadcastVoice receiverVoiceEvent;

    // Voice
    private boolean voiceRunning;

    // Audio player
    private int positionAudioPlayer;
    /**
     * Position and total are in milliseconds as sent with PROGRESS; processProgressChange divides
     * by 1000 only for the text fields, while the seek bar gets the raw values.
     */
    private int totalAudioPlayer;

    public BaseAdmanWeakView(final Activity context) {
        this.setActivity(context);
    }

    /**
     * Swaps in a new weak reference and clears the old one, so later calls reach only the new
     * Activity; receivers already built by initAdmanBroadcast keep the Activity they were made
     * with.
     */
    public void setActivity(final Activity context) {
        WeakReference<Activity> oldRef = contextRef;
        contextRef = new WeakReference<Activity>(context);
        if (oldRef != null) {
            oldRef.clear();
        }
    }

    /**
     * The two event kinds this view reacts to: player events and voice events.
     */
    public EventType[] eventTypes() {
        return new EventType[] {PlayerEvent.TYPE, VoiceEvent.TYPE};
    }

    /**
     * Null before the first prepareView or when the factory failed to build a bundle.
     */
    public View getView() {
        if (bundle != null) {
            return bundle.get(AdmanViewType.CONTAINER);
        } else {
            return null;
        }
    }

    public void setTarget(final ViewGroup target) {
        this.target = target;
    }

    /**
     * Falls back to the decor view's android.R.id.content group, which is where the container and
     * overlay get added when no target was set.
     */
    public ViewGroup getTarget() {
        if (target != null) {
            return target;
        }

        Activity context = contextRef.get();
        if (context == null) {
            Log.w(TAG, "Activity is null");
            return null;
        }

        return context.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * The VASTInline is read from the intent extra keyed by its simple class name; with no such
     * extra it is null and buildViewBundle picks the UNKNOWN ad type with an orientation-based
     * layout.
     */
    public void show(final Intent intent) {
        final Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        // The bundle is built only while no view is displayed, so the bundle of the attached
        // container stays and close() removes that container.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VASTInline baseVAST = intent.getParcelableExtra(VASTInline.class.getSimpleName());
                if (!displaying) {
                    prepareView(baseVAST);
                }
                setVisibleControlButtons(PlayerEvent.Type.PLAYING);
                // Only the first show after a close attaches the container. A second PLAYING while
                // displaying only refreshes the control buttons.
                if (bundle == null || displaying) {
                    return;
                }

                // displayContent returns false when there is no target or no container, so
                // displaying stays false and the next show builds a fresh bundle.
                displaying = displayContent(baseVAST);
                // The banner is filled only after the container is attached, from the companion
                // extra of the same intent.
                displayBanner(intent, context);

                if (bundle.contains(AdmanViewType.TEXT)) {
                    bundle.get(AdmanViewType.TEXT).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posts two separate runnables: the overlay is always removed, and the container only if a
     * view is displaying.
     */
    public void close() {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        });

        // displaying is read on the calling thread; when close runs off the UI thread the CLOSE
        // view event can be broadcast before the posted removal has run.
        if (displaying) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View container = getView();
                    if (container != null) {
                        getTarget().removeView(container);
                        displaying = false;

                        // Frees any drawing cache of the detached container.
                        container.destroyDrawingCache();
                    } else {
                        Log.e(TAG, "View layout not found");
                    }
                }
            });

            broadcastViewEvent(ViewEvent.Type.CLOSE);
        }
    }

    /**
     * Both reset and rebuild only close; the next PLAYING then builds a new bundle because
     * displaying is false.
     */
    public void reset() {
        close();
    }

    public void rebuild() {
        close();
    }

    /* Impl View.OnClickListener */

    public void onClick(View v) {
        // Clicks are matched by view id against the current bundle, so a view whose id the bundle
        // does not know is ignored.
        AdmanViewBind bind = bundle != null ? bundle.getById(v.getId()) : null;
        if (bind == null) {
            return;
        }

        AdmanViewType type = bind.type;
        if (type == AdmanViewType.RESTART) {
            broadcastControlEvent(ControlEvent.Type.RESTART);
        } else if (type == AdmanViewType.PLAY) {
            broadcastControlEvent(ControlEvent.Type.RESUME);
        } else if (type == AdmanViewType.PAUSE) {
            broadcastControlEvent(ControlEvent.Type.PAUSE);
        }else if (type == AdmanViewType.ABOUT) {
            // ABOUT opens a fixed web address with ACTION_VIEW using the Activity as context.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"));
            Context context = contextRef.get();
            if (context != null) {
                context.startActivity(i);
            }
        } else if (type == AdmanViewType.SKIP) {
            broadcastControlEvent(ControlEvent.Type.SKIP);
        } else if (type == AdmanViewType.TEXT) {
            broadcastControlEvent(ControlEvent.Type.CLICK);
        } else if (type == AdmanViewType.CLOSE) {
            // After a CLOSEABLE event the button closes the view locally and then tells the player
            // CLOSE; after SKIPPABLE it asks the player to skip instead.
            if (closeable) {
                close();
                broadcastControlEvent(ControlEvent.Type.CLOSE);
            } else {
                broadcastControlEvent(ControlEvent.Type.SKIP);
                // blocks further clicks until the view is closed
                showOverlay();
            }
        } else if (type == AdmanViewType.VOICE_POSITIVE) {
            broadcastControlEvent(ControlEvent.Type.CLICK_POSITIVE);
        } else if (type == AdmanViewType.VOICE_NEGATIVE) {
            broadcastControlEvent(ControlEvent.Type.CLICK_NEGATIVE);
        }
    }

    public void onPlayerEvent(PlayerEvent event) {
        // An empty intent stands in for the broadcast, so a PROGRESS event or a show() reached
        // through this path has no extras to read.
        processPlayerEvent(event.getType(), new Intent());
    }

    /**
     * Called directly and from the voice receiver without posting to the UI thread. START shows
     * the mic; STOP after a START swaps it for the progress view, which stays until RESPONSE or
     * FAIL hides all three.
     */
    public void onVoiceEvent(VoiceEvent.Type type) {
        switch (type) {
            case START:
                setVisible(View.VISIBLE, AdmanViewType.VOICE_CONTAINER, AdmanViewType.VOICE_MIC);
                voiceRunning = true;
                break;
            case STOP:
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
            default:
                break;
        }
    }

    /**
     * Minutes are not wrapped into hours: 125 gives min 2, sec 5 and "02:05", while 3725 gives
     * "62:05".
     */
    protected String formatTime(int totalSecs) {
        int sec = totalSecs % 60;
        int min = totalSecs / 60;
        return (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    /**
     * Shared by onPlayerEvent and the player broadcast receiver; for PROGRESS the intent carries
     * "position" and "total", which default to 0 when missing.
     */
    private void processPlayerEvent(PlayerEvent.Type type, final Intent intent) {
        switch (type) {
            case PLAYING:
                // Zeroing first clears the time fields and the seek bar left from a previous ad
                // before the view is shown.
                updateProgress(0, 0);
                show(intent);
                break;
            case PLAY:
                Activity context = contextRef.get();
                if (context == null) {
                    return;
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PLAY);
                    }
                });
                break;
            case PAUSE:
                context = contextRef.get();
                if (context == null) {
                    return;
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleControlButtons(PlayerEvent.Type.PAUSE);
                    }
                });
                break;
            case COMPLETE:
            case FAILED:
                close();
                break;
            case PROGRESS:
                int position = intent.getIntExtra("position", 0);
                int total = intent.getIntExtra("total", 0);
                updateProgress(position, total);
                break;
            case CLOSEABLE:
            case SKIPPABLE:
                // Both event types land here, so the flag always reflects the latest of the two.
                closeable = type == PlayerEvent.Type.CLOSEABLE;
                // Only SKIPPABLE makes the close button visible and brings it to the top;
                // CLOSEABLE leaves its visibility as prepareView set it.
                if (!closeable && bundle != null && bundle.contains(AdmanViewType.CLOSE)) {
                    View close = bundle.get(AdmanViewType.CLOSE);
                    close.setVisibility(View.VISIBLE);
                    close.bringToFront();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layouts differ, so a type the bundle lacks is skipped without error.
     */
    private void setVisible(int visibility, AdmanViewType... types) {
        if (bundle == null) {
            return;
        }
        for (AdmanViewType type : types) {
            if (bundle.contains(type)) {
                bundle.get(type).setVisibility(visibility);
            }
        }
    }

    /**
     * The values are stored first because the posted runnable reads the fields when it runs, so it
     * shows the latest pair even if another update arrived in between.
     */
    private void updateProgress(int position, int total) {
        positionAudioPlayer = position;
        totalAudioPlayer = total;
        processProgressChange();
    }

    private void processProgressChange() {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Integer division of milliseconds: total 30000 and position 12500 give 17500 /
                // 1000 = 17, shown as "00:17".
                int secondsLeft = (totalAudioPlayer - positionAudioPlayer) / 1000;

                if (bundle == null) {
                    return;
                }
                if (bundle.contains(AdmanViewType.LEFT)) {
                    TextView left = bundle.get(AdmanViewType.LEFT);
                    left.setText(formatTime(secondsLeft));
                }
                if (bundle.contains(AdmanViewType.PROGRESS)) {
                    SeekBar seekBar = bundle.get(AdmanViewType.PROGRESS);
                    // The maximum is set before the progress so the new position is not clamped to
                    // the old maximum.
                    seekBar.setMax(totalAudioPlayer);
                    seekBar.setProgress(positionAudioPlayer);
                }

                if (bundle.contains(AdmanViewType.TIME)) {
                    TextView textView = bundle.get(AdmanViewType.TIME);
                    textView.setText(formatTime(positionAudioPlayer / 1000));
                }
                if (bundle.contains(AdmanViewType.DURATION)) {
                    TextView textView = bundle.get(AdmanViewType.DURATION);
                    textView.setText(formatTime(totalAudioPlayer / 1000));
                }
            }
        });
    }

    private IAdmanViewBundle buildViewBundle(final VASTInline baseVAST) {
        Activity activity = contextRef.get();
        if (activity == null) {
            Log.i(TAG, "Activity is null");
            return null;
        }

        // The control buttons are enabled only when the value parses to 1; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        if (baseVAST!=null && baseVAST.extensions != null && baseVAST.extensions.containsKey("controls"))
            needControlButtons = 1 == Integer.parseInt(baseVAST.extensions.get("controls").value);

        // The ad type also decides the "module" extra in broadcastViewEvent.
        adType = (baseVAST == null) ? AdType.UNKNOWN :
                (baseVAST.isVoice() ? AdType.VOICE : AdType.AUDIO);

        if (adType == AdType.VOICE) {
            return factory().build(AdmanLayoutType.VOICE, activity);
        }

        // Any orientation other than portrait, including undefined, picks the LANDSCAPE layout.
        int orientation = activity.getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                factory().build(AdmanLayoutType.PORTRAIT, activity) :
                factory().build(AdmanLayoutType.LANDSCAPE, activity);
    }

    /**
     * Replaces the bundle and sets each view's starting state before the container is attached;
     * show calls it only while nothing is displaying.
     */
    private void prepareView(VASTInline baseVAST) {

        bundle = buildViewBundle(baseVAST);
        if (bundle == null) {
            Log.e(TAG, "Layout has not built");
            return;
        }

        if (bundle.contains(AdmanViewType.BANNER)) {
            bundle.get(AdmanViewType.BANNER).setVisibility(View.INVISIBLE);
        }
        if (bundle.contains(AdmanViewType.CLOSE)) {
            // A closeable ad starts with the button hidden but laid out, a skippable one with it
            // removed from layout.
            bundle.get(AdmanViewType.CLOSE).setVisibility(closeable ? View.INVISIBLE : View.GONE);
        }
        if (bundle.contains(AdmanViewType.SKIP)) {
            bundle.get(AdmanViewType.SKIP).setVisibility(View.GONE);
        }
        if (bundle.contains(AdmanViewType.PLAY)) {
            bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
        }

        // Removes play, pause, restart and the voice answer buttons unless the ad asked for
        // controls.
        hideVisibleControlButtons();

        /* processing click */
        AdmanViewType[] clickTypes = new AdmanViewType[] {
                AdmanViewType.RESTART, AdmanViewType.PLAY, AdmanViewType.PAUSE, AdmanViewType.ABOUT,
                AdmanViewType.TEXT, AdmanViewType.VOICE_POSITIVE, AdmanViewType.VOICE_NEGATIVE,
                AdmanViewType.SKIP, AdmanViewType.CLOSE };
        // Only these types route clicks to onClick; the banner forwards its clicks through its own
        // listener set in displayBanner.
        for (AdmanViewType type : clickTypes) {
            if (bundle.contains(type)) {
                bundle.get(type).setOnClickListener(this);
            }
        }
    }

    /* Overlay window impl */

    private View getViewOverlay() {
        // Builds a transparent full-size layout that is clickable and focusable, so touches on it
        // are consumed instead of reaching the views under it.
        Activity context = contextRef.get();
        if (context == null) {
            return null;
        }

        LinearLayout overlay = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        overlay.setLayoutParams(params);
        overlay.setBackgroundColor(Color.TRANSPARENT);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        overlay.setFocusable(true);
        overlay.setClickable(true);
        return overlay;
    }

    private void showOverlay() {
        // At most one overlay exists; repeat calls do nothing, and with no target the overlay
        // field stays null.
        if (overlay == null) {
            ViewGroup target = getTarget();
            if (target != null) {
                overlay = getViewOverlay();
                target.addView(overlay);
            }
        }
    }

    private void hideOverlay() {
        // The reference is dropped even when no target is found, so a later showOverlay builds a
        // new one.
        if (overlay!=null) {
            ViewGroup target = getTarget();
            if (target != null) {
                target.removeView(overlay);
            }
            overlay = null;
        }
    }

    /* Banner impl */

    public class AdmanBannerView extends ImageView implements View.OnClickListener {
        /**
         * Address of the companion image; null makes prepare a no-op.
         */
        private String url;
        private Bitmap image;
        private View.OnClickListener processClick;

        /**
         * Clicks are forwarded only when a listener is given; otherwise the image sets no click
         * listener.
         */
        public AdmanBannerView(Context context, String url, View.OnClickListener processClick) {
            super(context);

            this.url = url;
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (processClick != null) {
                this.processClick = processClick;
                setOnClickListener(this);
            }
        }
        /**
         * Disposes the previous bitmap before loading, and posts the result to the main Looper so
         * setImageBitmap runs on the UI thread whatever thread the loader calls back on.
         */
        public void prepare() {
            if (url == null) {
                return;
            }

            this.dispose();
            new BitmapLoader().GET(url, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    Log.d(TAG, "Load banner image success");
                    // The field is set before posting and read inside the runnable, so a dispose
                    // in between leaves the view showing null.
                    image = bitmap;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(image);
                        }
                    });
                }
                @Override
                public void onFail(Throwable e) {
                    Log.e(TAG, "Load banner image failed", e);
                }
            });
        }
        public void dispose() {
            // Clearing the drawable is posted to the view, and the bitmap is recycled there after
            // the clear, so no redraw in between meets a recycled bitmap.
            final Bitmap recycled = image;
            image = null;
            this.post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap(null);
                    if (recycled != null) {
                        recycled.recycle();
                    }
                }
            });
        }
        @Override
        public void onClick(View v) {
            if (processClick != null) {
                processClick.onClick(v);
            }
        }
    }

    /**
     * A View can have only one parent, and addView throws IllegalStateException otherwise, so the
     * banner is detached from any earlier container first.
     */
    private void showBanner(ViewGroup container, ImageView view) {
        if (view!=null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            container.addView(view);
        }
    }

    /**
     * Each call with a companion extra creates a new banner view; without one the banner area is
     * hidden but keeps its place in the layout.
     */
    private void displayBanner(Intent intent, Activity context) {
        if (bundle == null || !bundle.contains(AdmanViewType.BANNER)) {
            return;
        }
        ViewGroup container = bundle.get(AdmanViewType.BANNER);

        VASTCompanion companion = null;
        if (intent.hasExtra(VASTCompanion.class.getSimpleName())) {
            companion = intent.getParcelableExtra(VASTCompanion.class.getSimpleName());
        }
        if (companion != null) {
            bannerView = new AdmanBannerView(context, companion.url, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A banner tap reports the same CLICK control event as a tap on the text.
                    broadcastControlEvent(ControlEvent.Type.CLICK);
                }
            });
            bannerView.prepare();
            container.setVisibility(View.VISIBLE);
            showBanner(container, bannerView);
        } else {
            container.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only when the container was actually added to a target, which becomes the
     * displaying flag in show.
     */
    private boolean displayContent(VASTInline baseVAST) {
        boolean result = false;

        if (bundle != null && bundle.contains(AdmanViewType.TEXT)) {
            /* for scrolling text */
            if (baseVAST != null && baseVAST.extensions != null && baseVAST.extensions.containsKey("linkTxt")) {
                TextView textView = bundle.get(AdmanViewType.TEXT);
                String text = baseVAST.extensions.get("linkTxt").value;
                textView.setText(text);
                // The text view must be selected for marquee scrolling to run.
                textView.setSelected(true);
            }
        }

        ViewGroup target = getTarget();
        if (target != null) {
            View container = getView();
            if (container != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                );
                target.addView(container, params);
                result = true;
                // SHOW is broadcast only after the container has been added.
                broadcastViewEvent(ViewEvent.Type.SHOW);
            } else {
                Log.e(TAG, "View container not found");
            }
        }
        return result;
    }

    private void hideVisibleControlButtons(){
        // When controls were requested the buttons keep their layout visibility, and
        // setVisibleControlButtons manages play and pause.
        if (needControlButtons)
            return;

        if (bundle!=null){
            if (bundle.contains(AdmanViewType.PLAY)){
                bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.PAUSE)){
                bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.RESTART)) {
                bundle.get(AdmanViewType.RESTART).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.VOICE_POSITIVE)){
                bundle.get(AdmanViewType.VOICE_POSITIVE).setVisibility(View.GONE);
            }
            if (bundle.contains(AdmanViewType.VOICE_NEGATIVE)){
                bundle.get(AdmanViewType.VOICE_NEGATIVE).setVisibility(View.GONE);
            }
        }
    }

    /**
     * PLAYING and PLAY both show pause and hide play; PAUSE does the reverse. Nothing changes
     * unless the ad requested controls.
     */
    private void setVisibleControlButtons(PlayerEvent.Type type){
        if (!needControlButtons)
            return;

        if (type==PlayerEvent.Type.PLAYING) {
            if (bundle!=null){
                if (bundle.contains(AdmanViewType.PLAY)){
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
                }
                if (bundle.contains(AdmanViewType.PAUSE)){
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
                }
            }
        } else if (type==PlayerEvent.Type.PLAY) {
            if (bundle!=null){
                if (bundle.contains(AdmanViewType.PLAY)){
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.GONE);
                }
                if (bundle.contains(AdmanViewType.PAUSE)){
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.VISIBLE);
                }
            }
        } else if (type==PlayerEvent.Type.PAUSE) {
            if (bundle!=null){
                if (bundle.contains(AdmanViewType.PLAY)){
                    bundle.get(AdmanViewType.PLAY).setVisibility(View.VISIBLE);
                }
                if (bundle.contains(AdmanViewType.PAUSE)){
                    bundle.get(AdmanViewType.PAUSE).setVisibility(View.GONE);
                }
            }
        }
    }

    /* Ads broadcast */

    class AdmanBroadcastPlayer extends AdmanBroadcastReceiver {
        public AdmanBroadcastPlayer(Context context, String action) {
            super(context, action);
        }
        @Override
        public void processReceive(Context context, Intent intent) {
            // The type comes from the serializable "type" extra and is null when the intent or
            // extra is missing; it is logged and still passed on.
            PlayerEvent.Type type = (
                    (intent != null) && intent.hasExtra("type")
                    ) ?
                    (PlayerEvent.Type) intent.getSerializableExtra("type") :
                    null;

            if (type == null) {
                Log.w(TAG, "BroadcastPlayer, type is null");
            }

            processPlayerEvent(type, intent);
        }
    }

    class AdmanBroadcastVoice extends AdmanBroadcastReceiver {
        public AdmanBroadcastVoice(Context context, String action) {
            super(context, action);
        }
        @Override
        public void processReceive(Context context, Intent intent) {
            // Same extraction as the player receiver, using the voice event type.
            VoiceEvent.Type type = ((intent != null) && intent.hasExtra("type")) ?
                    (VoiceEvent.Type) intent.getSerializableExtra("type") :
                    null;

            if (type == null) {
                Log.w(TAG, "BroadcastVoice, type is null");
            }

            onVoiceEvent(type);
        }
    }

    /**
     * The action strings here must match those the player and voice modules broadcast; each
     * receiver's init runs right after it is built.
     */
    public void initAdmanBroadcast() {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        receiverPlayerEvent = new AdmanBroadcastPlayer(context, "com.pelrorio.adman.playerEvents");
        receiverPlayerEvent.init();

        receiverVoiceEvent = new AdmanBroadcastVoice(context, "com.pelrorio.adman.voiceEvents");
        receiverVoiceEvent.init();
    }

    public void doneAdmanBroadcast() {
        // When the Activity is already gone this returns before releasing the receivers.
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        if (receiverPlayerEvent != null) {
            receiverPlayerEvent.done();
            receiverPlayerEvent = null;
        }

        if (receiverVoiceEvent != null) {
            receiverVoiceEvent.done();
            receiverVoiceEvent = null;
        }
    }

    private void broadcastControlEvent(ControlEvent.Type type) {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        // Control events go out as a broadcast with the enum value in the serializable "type"
        // extra.
        Intent intent = new Intent("com.pelrorio.adman.controlEvent");
        intent.putExtra("type", type);
        context.sendBroadcast(intent);
    }

    private void broadcastViewEvent(ViewEvent.Type type) {
        Activity context = contextRef.get();
        if (context == null) {
            return;
        }

        Intent intent = new Intent("com.pelrorio.adman.viewEvent");
        intent.putExtra("type", type);
        // Only voice ads add a "module" extra to the view event.
        if (adType == AdType.VOICE) {
            intent.putExtra("module", "AdmanVoice");
        }
        context.sendBroadcast(intent);
    }

    /* to override */

    public IAdmanViewBundleFactory factory() {
        // buildViewBundle calls build on this result, so a subclass must override factory() before
        // show can build any layout.
        return null;
    }

    public String getId() {
        // Fixed identifier of this view.
        return "view";
    }

    /**
     * UNKNOWN when no VASTInline was given, otherwise VOICE or AUDIO from isVoice().
     */
    public enum AdType { UNKNOWN, VOICE, AUDIO }
}
