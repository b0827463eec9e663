/*
 * Carries out the values of a voice-ad response one after another. start walks the list and hands
 * each value to run. run performs it by type (open a link, dial, send SMS, play audio or video,
 * send tracking, add a calendar event) and then calls the supplied callback, which moves the walk
 * on to the next value. Instant actions run their callback on a new thread. Media selection is
 * posted to the main looper, and playback continues from the player's state listener on STOPPED or
 * ERROR. The player field holds the response player so that pause, resume and skip can reach it.
 */
package com.pelrorio.adman.voice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.ActionUtil;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.Utils;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.core.android.ActionIntentStorage;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.VASTVideoPlayer;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTTrackingEvent;
import com.pelrorio.vast.model.VASTValues;
import com.pelrorio.vast.model.VASTValues.CalendarValue;
import com.pelrorio.vast.model.VASTValues.MediaValue;
import com.pelrorio.vast.model.VASTValues.TextValue;
import com.pelrorio.vast.model.VASTValues.TrackingValue;
import com.pelrorio.vast.model.VASTValues.Value;
import com.pelrorio.voice.android.sdk.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResponseRunner {
    private static final String TAG = "Adman." + ResponseRunner.class.getSimpleName();

    private final IAdman adman;
    private final VASTSelector selector;
    /**
     * Player of the current response, set by play and playVideo. play's listener clears it on
     * STOPPED or ERROR; playVideo's listener leaves it set.
     */
    private IAudioPlayer player;

    /**
     * Runs the callback on a fresh thread, so the next value starts outside the caller's stack
     * instead of nesting inside run.
     */
    private void asyncCallback(final Runnable callback) {
        new Thread(callback).start();
    }

    public ResponseRunner(VASTSelector selector, IAdman adman) {
        super();

        this.selector = selector;
        this.adman = adman;
    }

    /**
     * Walks response.values in order. The runner removes the head and passes itself as the
     * callback, so each finished value triggers the next one. Once the list is empty, the outer
     * callback runs. An empty response runs the callback at once on the calling thread.
     */
    public void start(Context context, final VASTValues response, final boolean hasNext, final String sender, final Runnable callback) {
        if (response.values.length > 0) {

            // Copied into an ArrayList because the list returned by Arrays.asList cannot have
            // elements removed.
            final List<Value> values = new ArrayList<>(Arrays.asList(response.values));
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    if (values.size() > 0) {
                        Value value = values.remove(0);

                        // A link that has more values after it is dropped in favour of the next
                        // value. For example, [link, audio] plays only the audio, while a lone
                        // [link] is still opened.
                        if(values.size() > 0 && value.type.equals("link")) {
                            value = values.remove(0);
                        }

                        ResponseRunner.this.run(context, value, hasNext, response.action, sender,this);
                    } else {
                        callback.run();
                    }
                }
            };

            runner.run();
        } else {
            callback.run();
        }
    }

    /**
     * Creates a new AudioPlayer for the url and records it in player. When playback stops or
     * fails, player is cleared and the callback continues the sequence.
     */
    private void play(Context context, String url, final Runnable callback) {
        AudioPlayer audioPlayer = new AudioPlayer(context, url, true);
        player = audioPlayer;
        audioPlayer.setName("response");
        audioPlayer.setStateListener(new IAudioPlayer.StateListener() {
            @Override
            public void onStateChange(IAudioPlayer.State state) {
                Log.d(TAG, "onStateChange: " + state.name());

                switch (state) {
                    case STOPPED:
                    case ERROR:
                        player = null;
                        callback.run();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Reuses the ad's own player, so adman.getPlayer() must be a VASTVideoPlayer here. The player
     * is re-initialised with both orientation variants, and its states are relayed to the ad
     * dispatcher as PlayerEvents.
     */
    private void playVideo(Context context, VASTMedia portrait, VASTMedia landscape, boolean hasNext, final Runnable callback) {
        VASTVideoPlayer player = ((VASTVideoPlayer) adman.getPlayer());
        this.player = player;
        player.init(portrait, landscape, hasNext);
        player.setName("response");
        player.setStateListener(new IAudioPlayer.StateListener() {
            @Override
            public void onStateChange(IAudioPlayer.State state) {
                Log.d(TAG, "onStateChange: " + state.name());

                switch (state) {
                    case STOPPED:
                    case ERROR:
                        // COMPLETE is dispatched before the callback, so listeners see this media
                        // end before the next value runs.
                        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.COMPLETE, TAG));
                        callback.run();
                        break;
                    case PREPARE:
                        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.PREPARE, TAG));
                        break;
                    case READY:
                        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.READY, TAG));
                        break;
                    case BUFFERING:
                        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.BUFFERING, TAG));
                        break;
                    case PLAYING:
                        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.PLAYING));
                        break;
                    case PAUSED:
                        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.PAUSE, TAG));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Performs one value according to its type string and arranges for the callback to run once.
     * One-shot actions run it through asyncCallback; audio and media run it from a player
     * listener. Each cast assumes the value subclass matches its type. An
     * ActivityNotFoundException from an intent action is logged, and the callback still runs.
     */
    public void run(final Context context, Value value,
                    final boolean hasNext,
                    final String action, final String sender,
                    final Runnable callback) {
        Log.d(TAG, "Run intent: action " + action + "; sender " + sender + "; value " + value);

        try {
            switch (value.type) {
                case "link": {
                    String url = ((TextValue) value).value;
                    // When ActionIntentStorage asks for storage, the intent is queued instead of
                    // launched. Otherwise it is opened from the current activity, falling back to
                    // the passed context.
                    if (ActionIntentStorage.needStorage()) {
                        ActionIntentStorage.add(ActionUtil.getIntentOpenUrl(url));
                    } else {
                        Context activity = ActionIntentStorage.getCurrentActivity();
                        ActionUtil.openUrl((activity != null ? activity : context), url);
                    }
                    asyncCallback(callback);
                    break;
                }
                case "phone": {
                    String phone = ((TextValue) value).value;
                    if (ActionIntentStorage.needStorage()) {
                        ActionIntentStorage.add(ActionUtil.getIntentByPhone(phone));
                    } else {
                        Context activity = ActionIntentStorage.getCurrentActivity();
                        ActionUtil.callByPhone((activity != null ? activity : context), phone);
                    }
                    asyncCallback(callback);
                    break;
                }
                case "phone+text": {
                    // The text is split on '|' and every part is passed on. For example, 'A|B'
                    // gives [A, B].
                    String arguments[] = ((TextValue) value).value.split("\\|");
                    if (ActionIntentStorage.needStorage()) {
                        ActionIntentStorage.add(ActionUtil.getIntentBySMS(arguments));
                    } else {
                        Context activity = ActionIntentStorage.getCurrentActivity();
                        ActionUtil.sendSMS((activity != null ? activity : context), arguments);
                    }
                    asyncCallback(callback);
                    break;
                }
                case "audio":
                    play(context, ((TextValue) value).value, callback);
                    break;
                case "media":
                    // Media selection runs later on the main looper. An exception thrown inside
                    // the posted block is therefore not caught by the surrounding try.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Video ads need media for the current orientation. For example, in
                            // portrait with only landscape media found, nothing plays and the
                            // callback runs. When the current orientation has media, both variants
                            // go to playVideo.
                            boolean isVideo = (adman.getCurrentAd() != null) && adman.getCurrentAd().isVideo();
                            if (isVideo) {
                                VASTMedia portrait = selector.selectMedia(((MediaValue) value).value, "portrait");
                                VASTMedia landscape = selector.selectMedia(((MediaValue) value).value, "landscape");

                                if ((Utils.isPortraitOrientation(context) ? portrait : landscape) != null) {
                                    playVideo(context, portrait, landscape, hasNext, callback);
                                } else {
                                    asyncCallback(callback);
                                }
                            } else {
                                // Audio ads select media with a null orientation.
                                VASTMedia media = selector.selectMedia(((MediaValue) value).value, null);

                                if (media != null) {
                                    play(context, media.url, callback);
                                } else {
                                    asyncCallback(callback);
                                }
                            }
                        }
                    });
                    break;
                case "tracking_events":
                    List<VASTTrackingEvent> list = ((TrackingValue) value).value;
                    // Builds the event name to match. Action 'yes' with sender 'mic' gives
                    // 'response_yes_mic', and with a null sender it gives 'response_yes'. Every
                    // tracking event with exactly that name is sent.
                    String eventType = sender != null ? "response_" + action + "_" + sender : "response_" + action;
                    for (VASTTrackingEvent event : list) {
                        if (event.event.equals(eventType)) {
                            VASTDispatcher.send(event.url);
                        }
                    }
                    asyncCallback(callback);
                    break;
                case "calendar":
                    CalendarUtils.addEvent(context, ((CalendarValue) value).value);
                    asyncCallback(callback);
                    break;
                // repeat performs nothing here and just advances to the next value.
                case "repeat":
                    asyncCallback(callback);
                    break;
                default:
                    asyncCallback(callback);
                    break;
            }
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Run intent, failed", e);
            asyncCallback(callback);
        }
    }

    /**
     * pause and resume act only when the player is in the matching state, and return whether they
     * did anything.
     */
    public boolean pause() {
        if (player != null && player.getState() == IAudioPlayer.State.PLAYING) {
            player.pause();
            return true;
        } else {
            return false;
        }
    }

    public boolean resume() {
        if (player != null && player.getState() == IAudioPlayer.State.PAUSED) {
            player.resume();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a PLAYING player is stopped. A paused one is left alone and false is returned.
     */
    public boolean skip() {
        if (player != null && player.getState() == IAudioPlayer.State.PLAYING) {
            player.stop();
            return true;
        } else {
            return false;
        }
    }
}
