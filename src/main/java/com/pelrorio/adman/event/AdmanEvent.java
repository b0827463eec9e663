/*
 * Reports the ad engine's progress to outside listeners: PREPARE before a request, READY, NONE or
 * FAILED after it, then STARTED and COMPLETED or SKIPPED during playback. TYPE makes the
 * dispatcher call onAdmanEvent.
 */
package com.pelrorio.adman.event;

public class AdmanEvent extends BaseEvent<AdmanEvent.Type, AdmanEvent.Listener> {
    public static final EventType<Type, AdmanEvent, Listener> TYPE =
            new EventType<Type, AdmanEvent, Listener>("adman") {
                @Override
                public void callListener(AdmanEvent event, Listener listener) {
                    listener.onAdmanEvent(event);
                }
            };

    public AdmanEvent(Type type) {
        super(type);
    }

    @Override
    public EventType<Type, AdmanEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onAdmanEvent(AdmanEvent event);
    }

    public enum Type {
        PREPARE,
        NONE,
        FAILED,
        READY,
        STARTED,
        COMPLETED,
        SKIPPED
    }
}
