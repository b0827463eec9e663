/*
 * Drives one ad at a time. start or preload asks the source to load the requests, the resulting
 * RequestEvents come back through the dispatcher, and SUCCESS stores the ads and marks the first
 * one ready. startAd then builds an audio or video player on the main thread, and a fresh
 * PlayerListener per player turns its states into PlayerEvents and AdmanEvents for listeners and
 * bound modules. The flags ready, skipRequest and startWhenReady decide whether start plays at
 * once or loads first; reset clears all three. In broadcast mode player events leave as
 * broadcasts, and control or view broadcasts come back as dispatched events.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.source.AdmanSource;
import com.pelrorio.adman.statistic.LiveStatisticLoader;
import com.pelrorio.adman.view.ViewEvent;
import com.pelrorio.adman.voice.VoiceEvent;
import com.pelrorio.core.android.AdmanBroadcastReceiver;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.AdSelector;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTParser;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.VASTVideoPlayer;
import com.pelrorio.vast.model.VAST;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTSkipOffset;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad engine: requests ads through its AdmanSource, plays the current one with tracking, and
 * tells listeners and bound modules what happens through its EventDispatcher.
 */
public class Adman implements IAdman, RequestEvent.Listener, ControlEvent.Listener, VoiceEvent.Listener {
    private static final String TAG = "Adman";
    public static final String VERSION = "1.0";
    /**
     * Action of the broadcasts that carry player events out in broadcast mode; skip also sends a
     * COMPLETE on it.
     */
    public static final String ACTION_PLAYER_EVENTS = "com.pelrorio.adman.playerEvents";
    /**
     * Action of incoming broadcasts whose type extra initBroadcast turns back into ControlEvents.
     */
    public static final String ACTION_CONTROL_EVENT = "com.pelrorio.adman.controlEvent";
    /**
     * Action of incoming broadcasts whose type extra initBroadcast turns back into ViewEvents.
     */
    public static final String ACTION_VIEW_EVENT = "com.pelrorio.adman.viewEvent";

    private final Context context;
    private AdmanRequest[] requests;
    /**
     * Shared by Adman itself, every bound module and outside listeners, so an event dispatched
     * here reaches all of them that subscribed to its type.
     */
    private final EventDispatcher dispatcher = new EventDispatcher();
    /**
     * Keyed by each module's getId; the LinkedHashMap keeps binding order.
     */
    private final Map<String, IAdmanModule> modules = new LinkedHashMap<>();
    /**
     * Bound as a module in the constructor, so it hears the dispatcher's events like other
     * modules; validity, parameters and history are delegated to it.
     */
    private final AdmanSource source = new AdmanSource();
    /**
     * Its public ad field is the current ad; it also picks that ad's media, links and companion,
     * and vastDispatcher uses it for tracking.
     */
    private final AdSelector adSelector = new AdSelector();
    private final VASTDispatcher vastDispatcher = new VASTDispatcher(adSelector);
    private final UserId user;
    /**
     * Used to run startAd's player creation on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The list last set by setAds; getAds hands out this same list.
     */
    private List<VASTInline> ads = new ArrayList<>();
    /**
     * Raw VAST from the last SUCCESS, NONE or setVASTBytes, returned as is by getVASTBytes.
     */
    private byte[] vastBytes;
    /** An ad is loaded and not played yet. */
    private boolean ready;
    /** The next start plays the ads given to setVASTBytes without a request. */
    private boolean skipRequest;
    /**
     * Set only by start before it loads, and cleared by preload, reset and every request result,
     * so only a SUCCESS that answers a start plays at once.
     */
    private boolean startWhenReady;
    /**
     * The live player; replaced by each startAd and nulled by releasePlayer before disposal.
     */
    private IAudioPlayer player;
    /**
     * Written by onVoiceEvent, read by isVoiceRecording; volatile so a read on another thread sees
     * the latest write.
     */
    private volatile boolean voiceRecording;
    /**
     * Non-null exactly while broadcast mode is on; initBroadcast and doneBroadcast use it as their
     * guard.
     */
    private PlayerEvent.Listener broadcaster;
    private AdmanBroadcastReceiver controlReceiver;
    private AdmanBroadcastReceiver viewReceiver;

    public Adman(Context context, AdmanRequest... requests) {
        this.context = context;
        this.requests = requests;
        this.user = UserId.get(context);
        // Registered before bindModule(source), so at equal priority Adman hears each of these
        // event types ahead of the source.
        dispatcher.addListener(RequestEvent.TYPE, this, 0);
        dispatcher.addListener(ControlEvent.TYPE, this, 0);
        dispatcher.addListener(VoiceEvent.TYPE, this, 0);
        bindModule(source);
    }

    //region IAdman
    @Override
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public void addListener(AdmanEvent.Listener listener) {
        // Outside listeners join at priority 0, after any already registered at 0 or higher.
        dispatcher.addListener(AdmanEvent.TYPE, listener, 0);
    }

    @Override
    public void removeListener(AdmanEvent.Listener listener) {
        dispatcher.removeListener(AdmanEvent.TYPE, listener);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * The back-off and expiry keys of AdmanSource.setParameters.
     */
    @Override
    public void setParameters(Bundle bundle) {
        source.setParameters(bundle);
    }

    @Override
    public Bundle getMetadata() {
        // Stays empty when there is no current ad.
        Bundle bundle = new Bundle();
        VASTInline ad = adSelector.ad;
        if (ad != null) {
            bundle.putString("id", ad.id);
            bundle.putString("type", ad.type);
            bundle.putInt("duration", ad.duration);
            bundle.putString("link", adSelector.getOpenLink());
        }
        return bundle;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public AdmanRequest getRequest() {
        // Only the first request is exposed, though load sends the whole array to the source.
        return requests[0];
    }

    /**
     * With force, an ad loaded for the old request is dropped, so the next start asks again.
     */
    @Override
    public AdmanRequest updateRequest(AdmanRequest.Builder admanRequestBuilder, boolean force) {
        // Replaces every earlier request with the single built one.
        requests = new AdmanRequest[]{admanRequestBuilder.build()};
        if (force) {
            ready = false;
            skipRequest = false;
        }
        return requests[0];
    }

    /**
     * Plays the loaded ad while it is valid, or the VAST given to setVASTBytes; otherwise requests
     * an ad and plays it when it is READY.
     */
    @Override
    public void start() {
        // Example: after a preload's SUCCESS ready is true, so start plays at once if the source
        // still calls the VAST valid and reloads otherwise; after setVASTBytes(bytes, true) with
        // an ad, skipRequest alone is enough and validity is not checked.
        if (skipRequest || (ready && hasValidVAST())) {
            skipRequest = false;
            startAd();
        } else {
            // Set before load, so a SUCCESS handled during load already sees it.
            startWhenReady = true;
            load();
        }
    }

    @Override
    public void play() {
        if (player != null) player.resume();
    }

    /**
     * Opens the click-through of the current ad and sends its click tracking.
     */
    @Override
    public void open() {
        // With an ad but no open link, the click tracking is still sent.
        if (adSelector.ad == null) return;
        vastDispatcher.dispatch(VASTEvent.click);
        String url = adSelector.getOpenLink();
        if (url != null) ActionUtil.openUrl(context, url);
    }

    @Override
    public void startPositiveIntent(Context context) {
        ActionIntentStorage.start(context);
    }

    @Override
    public void preload() {
        // SUCCESS then only stores the ad and reports READY; a later start plays it.
        startWhenReady = false;
        load();
    }

    @Override
    public void pause() {
        if (player != null) player.pause();
    }

    @Override
    public void skip() {
        // With no player there is no skip tracking and no SKIPPED event.
        if (player == null) return;
        vastDispatcher.dispatch(VASTEvent.skip);
        // Released before SKIPPED goes out, so listeners already see no player and isPlaying is
        // false.
        releasePlayer();
        // In broadcast mode the weak view closes when the player reports an end; a released
        // player reports none, so the skip is told as the end.
        if (broadcaster != null) context.sendBroadcast(new Intent(ACTION_PLAYER_EVENTS).putExtra("type", PlayerEvent.Type.COMPLETE));
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.SKIPPED));
    }

    @Override
    public void reset() {
        // Drops the loaded ad and any pending start, but ads, vastBytes and adSelector.ad are
        // kept, so getCurrentAd still returns the last ad.
        startWhenReady = false;
        ready = false;
        skipRequest = false;
        releasePlayer();
    }

    /**
     * True while an ad is under way, playing or paused.
     */
    @Override
    public boolean isPlaying() {
        // Read once into a local so a concurrent releasePlayer cannot null it between the checks.
        IAudioPlayer current = player;
        return current != null && (current.getState() == IAudioPlayer.State.PLAYING
                || current.getState() == IAudioPlayer.State.PAUSED);
    }

    @Override
    public byte[] getVASTBytes() {
        return vastBytes;
    }

    /**
     * Makes the ads of the given VAST current. With skipRequest the next start plays them with no
     * request; without it they are played like loaded ads, while the VAST is valid.
     */
    @Override
    public void setVASTBytes(byte[] bytes, boolean skipRequest) {
        try {
            // If extraction or parsing throws, the catch below only logs and no state changes.
            List<VASTInline> inlines = VASTInline.toVASTInline(VASTParser.parseDocument(
                    XmlLoader.extractDocument(new ByteArrayInputStream(bytes))));
            setAds(inlines, bytes);
            // Needs an inline ad too: with an empty VAST ready is false, so skipRequest stays
            // false and the next start requests as usual.
            this.skipRequest = skipRequest && ready;
        } catch (Exception e) {
            Log.w(TAG, "setVASTBytes: not a VAST", e);
        }
    }

    @Override
    public VASTSelector getSelector() {
        return adSelector.getSelector();
    }

    @Override
    public List<VASTInline> getAds() {
        return ads;
    }

    @Override
    public VASTInline getCurrentAd() {
        return adSelector.ad;
    }

    @Override
    public boolean hasValidVAST() {
        return source.hasValidVAST();
    }

    @Override
    public void sendCanShow() {
        new LiveStatisticLoader().send(this, "can_show");
    }

    /**
     * Broadcast mode, for a view in another part of the app (BaseAdmanWeakView): player events go
     * out as broadcasts, its clicks and view changes come back as broadcasts.
     */
    @Override
    public void initBroadcast() {
        if (broadcaster != null) return;
        // Position and total are added only to PROGRESS; the ad and its companion only to PLAYING,
        // the first start of playback.
        broadcaster = new PlayerEvent.Listener() {
            @Override
            public void onPlayerEvent(PlayerEvent event) {
                Intent intent = new Intent(ACTION_PLAYER_EVENTS).putExtra("type", event.getType());
                IAudioPlayer current = player;
                if (event.getType() == PlayerEvent.Type.PROGRESS && current != null) {
                    intent.putExtra("position", current.getPosition()).putExtra("total", current.getDuration());
                }
                VASTInline ad = adSelector.ad;
                if (event.getType() == PlayerEvent.Type.PLAYING && ad != null) {
                    intent.putExtra(VASTInline.class.getSimpleName(), ad);
                    VASTCompanion companion = adSelector.selectCompanion();
                    if (companion != null) intent.putExtra(VASTCompanion.class.getSimpleName(), companion);
                }
                context.sendBroadcast(intent);
            }
        };
        // Priority 0, after listeners already registered at 0 or higher.
        dispatcher.addListener(PlayerEvent.TYPE, broadcaster, 0);
        controlReceiver = new AdmanBroadcastReceiver(context, ACTION_CONTROL_EVENT) {
            @Override
            public void processReceive(Context context, Intent intent) {
                ControlEvent.Type type = (ControlEvent.Type) intent.getSerializableExtra("type");
                // As in the other views, a click on a voice ad goes to the voice module.
                boolean voice = type == ControlEvent.Type.CLICK && adSelector.isVoice();
                dispatcher.dispatch(new ControlEvent(type, voice ? ControlEvent.Modules.ADMAN_VOICE : ControlEvent.Modules.ADMAN));
            }
        };
        controlReceiver.init();
        viewReceiver = new AdmanBroadcastReceiver(context, ACTION_VIEW_EVENT) {
            @Override
            public void processReceive(Context context, Intent intent) {
                dispatcher.dispatch(new ViewEvent((ViewEvent.Type) intent.getSerializableExtra("type")));
            }
        };
        viewReceiver.init();
    }

    @Override
    public void doneBroadcast() {
        // A second call, or one without initBroadcast before it, does nothing.
        if (broadcaster == null) return;
        dispatcher.removeListener(PlayerEvent.TYPE, broadcaster);
        broadcaster = null;
        controlReceiver.done();
        viewReceiver.done();
    }

    @Override
    public VASTDispatcher getVASTDispatcher() {
        return vastDispatcher;
    }

    @Override
    public IAudioPlayer getPlayer() {
        return player;
    }

    @Override
    public UserId getUser() {
        return user;
    }

    @Override
    public boolean isVoiceRecording() {
        return voiceRecording;
    }

    @Override
    public void bindModule(IAdmanModule module) {
        // Each listed event type is subscribed at the module's own priority, after the module
        // learns its Adman.
        modules.put(module.getId(), module);
        module.setAdman(this);
        for (EventType type : module.eventTypes()) {
            dispatcher.addListener(type, module, module.eventPriority());
        }
    }

    @Override
    public void unbindModule(IAdmanModule module) {
        // Null is ignored; otherwise the module's subscriptions go, then its map entry, then its
        // link to this Adman.
        if (module == null) return;
        for (EventType type : module.eventTypes()) {
            dispatcher.removeListener(type, module);
        }
        modules.remove(module.getId());
        module.setAdman(null);
    }

    @Override
    public List<VAST> getVASTHistory() {
        return source.getHistory();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends IAdmanModule> T getModule(String moduleId) {
        // Unchecked: a wrong T fails only where the caller uses the result, as a
        // ClassCastException.
        return (T) modules.get(moduleId);
    }

    @Override
    public <T extends IAdmanModule> T getModuleAs(String moduleId, Class<T> tClass) {
        IAdmanModule module = modules.get(moduleId);
        // Null when the id is unknown or the module is not a T, instead of a failed cast.
        return tClass.isInstance(module) ? tClass.cast(module) : null;
    }
    //endregion

    //region Events
    @Override
    public void onRequestEvent(RequestEvent event) {
        switch (event.getType()) {
            case SUCCESS:
                // A SUCCESS with no inline ad still reports READY but leaves ready false, so a
                // pending start reaches startAd with no ad and dispatches FAILED.
                setAds(VASTInline.toVASTInline(event.ads), event.bytes);
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.READY));
                if (startWhenReady) {
                    startWhenReady = false;
                    startAd();
                }
                break;
            case NONE:
                startWhenReady = false;
                // Keeps the raw answer only; ads and the current ad stay as they were.
                vastBytes = event.bytes;
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.NONE));
                break;
            case FAILED:
            // Both failure kinds reach listeners as the same FAILED.
            case REQUEST_VERIFICATION_FAILED:
                startWhenReady = false;
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.FAILED));
                break;
            default:
                break;
        }
    }

    /**
     * Clicks on the ad itself; those tagged for the voice module are left to it.
     */
    @Override
    public void onControlEvent(ControlEvent event) {
        if (event.getModule() != ControlEvent.Modules.ADMAN) return;
        switch (event.getType()) {
            case RESUME:
                play();
                break;
            case PAUSE:
                pause();
                break;
            case SKIP:
                skip();
                break;
            case CLICK:
                open();
                break;
            case RESTART:
                // Rewinds the current player in place rather than making a new one.
                if (player != null) player.rewind();
                break;
            case CLOSE:
                // The view is closed; a paused ad goes on playing.
                if (player != null && player.getState() == IAudioPlayer.State.PAUSED) player.resume();
                break;
            default:
                break;
        }
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        // Any other voice event type counts as recording stopped.
        voiceRecording = event.getType() == VoiceEvent.Type.START;
    }
    //endregion

    private void load() {
        // PREPARE goes out before the source is asked, so listeners hear it first even if the
        // source answers at once.
        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.PREPARE));
        source.load(requests);
    }

    private void setAds(List<VASTInline> inlines, byte[] bytes) {
        ads = inlines;
        vastBytes = bytes;
        // The first inline becomes current; an empty list leaves no current ad and ready false.
        adSelector.ad = inlines.isEmpty() ? null : inlines.get(0);
        ready = adSelector.ad != null;
    }

    private boolean isTablet() {
        // Example: a smallest width of 600dp or more counts as a tablet, 599dp does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The player is made on the main thread, which gets its callbacks.
     */
    private void startAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared when playback begins, so a later start loads anew instead of replaying.
                ready = false;
                // Any earlier player is disposed first, so one player plays at a time.
                releasePlayer();
                final VASTInline ad = adSelector.ad;
                // A null introduction URL fails the start even for video, which itself plays
                // adSelector.getMedia.
                String url = adSelector.getMediaUrlIntroduction(isTablet());
                if (ad == null || url == null) {
                    dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.FAILED));
                    return;
                }
                // One listener per player, so its once-only flags start fresh for each ad.
                PlayerListener listener = new PlayerListener(ad);
                if (ad.isVideo()) {
                    // The player takes both orientations' media and whether a dialog step follows
                    // (to keep the blurred outro), then true to start when ready.
                    VASTVideoPlayer video = new VASTVideoPlayer(context, adSelector.getMedia(true), adSelector.getMedia(false),
                            ad.hasDialog() && ad.dialog.hasTransitions(), vastDispatcher, true, listener, listener, listener);
                    video.setName("ad");
                    player = video;
                } else {
                    VASTPlayer audio = new VASTPlayer(context, url, vastDispatcher, true, listener, listener, listener);
                    audio.setName("ad");
                    player = audio;
                }
            }
        });
    }

    private void releasePlayer() {
        if (player != null) {
            IAudioPlayer old = player;
            // Nulled before dispose, so code that runs during disposal already finds no player.
            player = null;
            old.dispose();
        }
    }

    /**
     * Turns one player's states, progress and completion into PlayerEvents and AdmanEvents.
     */
    private class PlayerListener implements IAudioPlayer.StateListener, IAudioPlayer.ProgressListener, IAudioPlayer.CompleteListener {
        private final VASTInline ad;
        /**
         * started splits the first PLAYING from later PLAY; failed and completed keep COMPLETE
         * from following an error or repeating.
         */
        private boolean started;
        private boolean failed;
        private boolean completed;
        /**
         * Lets the skip notice go out once per ad.
         */
        private boolean skipOffsetReached;

        PlayerListener(VASTInline ad) {
            this.ad = ad;
        }

        @Override
        public void onStateChange(IAudioPlayer.State state) {
            switch (state) {
                case PREPARE:
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PREPARE));
                    break;
                case READY:
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.READY));
                    break;
                case BUFFERING:
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.BUFFERING));
                    break;
                case PLAYING:
                    // Example: play, pause, resume gives STARTED with PLAYING, then PAUSE, then
                    // PLAY.
                    if (!started) {
                        started = true;
                        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.STARTED));
                        dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAYING));
                    } else {
                        dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAY));
                    }
                    break;
                case PAUSED:
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PAUSE));
                    break;
                case ERROR:
                    // After an error, onComplete reports nothing for this player.
                    failed = true;
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.FAILED));
                    dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.FAILED));
                    break;
                default:
                    break;
            }
        }

        /**
         * At the skip offset a voice ad may only be closed (its dialog follows the audio), any
         * other ad may be skipped.
         */
        @Override
        public void onProgressChange(int position, int duration) {
            dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PROGRESS));
            // Checked on each progress tick until the offset is first reached.
            if (!skipOffsetReached && ad.skipOffset != null && VASTSkipOffset.eventHappened(ad.skipOffset, position, duration)) {
                skipOffsetReached = true;
                dispatcher.dispatch(new PlayerEvent(ad.isVoice() ? PlayerEvent.Type.CLOSEABLE : PlayerEvent.Type.SKIPPABLE));
            }
        }

        /**
         * Once: a response video of the dialog may play on in the same player.
         */
        @Override
        public void onComplete() {
            if (failed || completed) return;
            completed = true;
            dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.COMPLETE));
            dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.COMPLETED));
        }
    }
}
