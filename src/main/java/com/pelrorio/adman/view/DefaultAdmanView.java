/*
 * Default binding of the ad view to bundled layouts, which also toggles voice-interaction widgets.
 * Besides player events it listens to voice events, which show or hide the response container, the
 * microphone indicator and a voice progress indicator.
 */
package com.pelrorio.adman.view;

import android.content.Context;
import android.view.View;

import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.voice.VoiceEvent;

public class DefaultAdmanView extends BaseAdmanView implements VoiceEvent.Listener {
    protected View overlay;
    private boolean voiceRunning;

    public DefaultAdmanView(Context context) {
        super(context);
    }

    @Override
    public EventType[] eventTypes() {
        return new EventType[]{
                PlayerEvent.TYPE,
                VoiceEvent.TYPE,
        };
    }

    @Override
    protected void defineIds() {
        landscapeLayoutId = R.layout.adman_landscape;
        portraitLayoutId = R.layout.adman_portrait;
        bannerViewId = R.id.adman_banner;
        restartViewId = R.id.adman_restart;
        playViewId = R.id.adman_play;
        pauseViewId = R.id.adman_pause;
        leftViewId = R.id.adman_left;
        closeViewId = R.id.adman_close;

        portraitVoiceLayoutId = R.layout.adman_voice_portrait;

        overlayLayoutId = R.layout.adman_overlay;

        responsePositiveViewId = R.id.adman_response_positive;
        responseNegativeViewId = R.id.adman_response_negative;
    }

    /**
     * Does nothing before the first prepareView. Each id must exist in the current layout, because
     * findViewById's result is used without a null check.
     */
    private void setVisible(int visibility, int... ids) {
        if (view == null) {
            return;
        }

        for (int id : ids) {
            view.findViewById(id).setVisibility(visibility);
        }
    }

    @Override
    public void onVoiceEvent(VoiceEvent event) {
        switch (event.getType()) {
            case START: {
                setVisible(View.VISIBLE, R.id.adman_response_container, R.id.adman_mic_active);
                voiceRunning = true;
                break;
            }
            // The progress indicator appears only when a listening session started, and
            // voiceRunning makes a repeated STOP show it just once.
            case STOP: {
                if (voiceRunning) {
                    voiceRunning = false;
                    setVisible(View.VISIBLE, R.id.adman_voice_progress);
                }
                setVisible(View.INVISIBLE, R.id.adman_response_container, R.id.adman_mic_active);
                break;
            }
            case RESPONSE:
            // Either outcome hides all three voice widgets and ends the session.
            case FAIL: {
                setVisible(View.INVISIBLE, R.id.adman_response_container, R.id.adman_voice_progress, R.id.adman_mic_active);
                voiceRunning = false;
                break;
            }
        }
    }
}
