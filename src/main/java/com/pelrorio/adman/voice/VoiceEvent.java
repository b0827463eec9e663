/*
 * Event of a voice step (listening started or stopped, an answer taken, or a failure), delivered
 * by TYPE, keyed "voice", to a listener's onVoiceEvent.
 */
package com.pelrorio.adman.voice;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

public class VoiceEvent extends BaseEvent<VoiceEvent.Type, VoiceEvent.Listener> {
    public static final EventType<Type, VoiceEvent, Listener> TYPE =
            new EventType<Type, VoiceEvent, Listener>("voice") {
                @Override
                public void callListener(VoiceEvent event, Listener listener) {
                    listener.onVoiceEvent(event);
                }
            };

    public VoiceEvent(Type type) {
        super(type);
    }

    @Override
    public EventType<Type, VoiceEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onVoiceEvent(VoiceEvent event);
    }

    /**
     * AdmanVoice sends START and STOP from its recording callbacks, RESPONSE for a spoken or
     * clicked answer, and FAIL on a recognizer error or abort.
     */
    public enum Type {
        START,
        STOP,
        RESPONSE,
        FAIL
    }
}
