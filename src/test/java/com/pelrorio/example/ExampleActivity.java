/*
 * Builds an Adman request for site 777 with the region taken from the intent and registers itself
 * for Adman, player and voice events. It binds the voice module, then either binds a
 * DefaultAdmanView or, with the "weak" extra, sets up broadcast mode and connects a
 * DefaultAdmanWeakView to it. Activity pause and resume become Adman pause and play, and onDestroy
 * undoes the setup before reset. Each event is logged under TAG as "<kind> <type>", which is what
 * Host.events and Host.ended read.
 */
package com.pelrorio.example;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.Region;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.pelrorio.adman.view.generic.DefaultAdmanWeakView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.adman.voice.VoiceEvent;

/**
 * The README's library example: an audio ad, with the voice module that answers voice ads, in a
 * plain activity. The region comes from the
 * "region" extra (Region.toBundle()), so that a run can point it at the stand-ins.
 */
public class ExampleActivity extends Activity implements AdmanEvent.Listener, PlayerEvent.Listener, VoiceEvent.Listener {
    /**
     * Host reads events by this tag and matches exact texts such as "AdmanEvent COMPLETED", so the
     * tag and the message formats below must stay in step with it.
     */
    public static final String TAG = "AdmanExample";

    public IAdman adman;
    public AdmanVoice voice;
    /**
     * Exactly one of view and weakView is set, chosen by the "weak" extra; the other stays null,
     * which the null checks below rely on.
     */
    public DefaultAdmanView view;
    public DefaultAdmanWeakView weakView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle region = getIntent().getBundleExtra("region");
        AdmanRequest request = new AdmanRequest.Builder()
                .setSiteId(777)
                .setRegion(region != null ? Region.valueOf(region) : Region.DEFAULT)
                .build();
        adman = new Adman(this, request);
        adman.addListener(this);
        adman.getDispatcher().addListener(PlayerEvent.TYPE, this, 0);
        adman.getDispatcher().addListener(VoiceEvent.TYPE, this, 0);
        voice = new AdmanVoice(this);
        adman.bindModule(voice);
        if (getIntent().getBooleanExtra("weak", false)) {
            adman.initBroadcast();
            weakView = new DefaultAdmanWeakView(this);
            weakView.initAdmanBroadcast();
        } else {
            view = new DefaultAdmanView(this);
            adman.bindModule(view);
        }
        // Adman is started only once the listeners and modules are in place, so events from the
        // first one on are logged.
        adman.start();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (view != null) view.rebuild();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adman.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate during setup, so play follows start at once.
        adman.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adman.removeListener(this);
        adman.unbindModule(voice);
        voice.doneBroadcast();
        // This mirrors the weak branch of onCreate: the broadcast is undone only when it was set
        // up.
        if (weakView != null) {
            weakView.doneAdmanBroadcast();
            adman.doneBroadcast();
        }
        adman.reset();
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        Log.i(TAG, "AdmanEvent " + event.getType());
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        Log.i(TAG, "PlayerEvent " + event.getType());
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        Log.i(TAG, "VoiceEvent " + event.getType());
    }
}
