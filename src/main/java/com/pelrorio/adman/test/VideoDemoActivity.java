/*
 * Shows a fullscreen video ad. On creation it builds one Adman instance from the shared Config's
 * video request, binds a default video view and a voice module to it, listens to it and starts it.
 * The lifecycle callbacks forward pause, resume and configuration changes to that instance, and
 * onDestroy tears it down. A loading indicator shows while the ad prepares.
 */
package com.pelrorio.adman.test;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.adman.view.video.generic.DefaultAdmanVideoView;
import com.pelrorio.adman.voice.AdmanVoice;

public class VideoDemoActivity extends Activity implements AdmanEvent.Listener {
    private IAdman adman;
    private AdmanVoice admanVoice;
    private IAdmanView admanView;
    private View loading;

    private static final String TAG = "AdManDemo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-bar feature must be requested before setContentView, and Android throws if it
        // comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_video_demo);
        loading = findViewById(R.id.loading);
        // test never reads its View argument, so null is fine here; this first call builds the ad
        // and starts it.
        test(null);
    }

    public void test(View v) {
        final Config config = Config.getInstance(this);

        // The ad is built only once; later calls reuse the same instance and only call start
        // again.
        if (adman == null) {
            final AdmanRequest request = config.buildVideoRequest();
            adman = new Adman(this, request);
            admanVoice = new AdmanVoice(this);
            admanView = new DefaultAdmanVideoView(this);
            adman.bindModule((DefaultAdmanVideoView) admanView);
            adman.bindModule(admanVoice);
            adman.addListener(this);
        }

        adman.start();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.d(TAG, "onConfigurationChanged");
        if (adman != null)
            ((IAdmanView) adman.getModule(DefaultAdmanVideoView.ID)).rebuild();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adman != null) {
            adman.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adman != null) {
            // This also runs right after onCreate on first launch, so play follows the start
            // issued there.
            adman.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adman != null) {
            // The listener is removed before reset, so this activity receives no further events
            // during teardown.
            adman.removeListener(this);
            adman.unbindModule(admanVoice);
            adman.reset();
            adman = null;
        }

        if (admanVoice != null) {
            admanVoice.doneBroadcast();
            admanVoice = null;
        }

        if (admanView != null) {
            admanView.close();
        }
    }

    private void setLoading(final boolean visible) {
        // Visibility must change on the UI thread, so this works from whichever thread delivers
        // the event. GONE also frees the indicator's layout space.
        runOnUiThread(() -> loading.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        Log.d(TAG, "onAdmanEvent: " + event.getType());
        // Event types not listed here are only logged.
        switch (event.getType()) {
            case STARTED:
            case FAILED:
            case NONE:
                setLoading(false);
                break;
            case PREPARE:
                setLoading(true);
                break;
        }
    }
}
