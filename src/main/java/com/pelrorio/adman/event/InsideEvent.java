/*
 * Describes a phone lock or unlock event that carries an Android Context. The single static TYPE
 * descriptor, named "inside", delivers each event to a Listener through onInsideEvent.
 */
package com.pelrorio.adman.event;

import android.content.Context;

public class InsideEvent extends BaseEvent<InsideEvent.Type, InsideEvent.Listener> {
    private final Context context;
    public static final EventType<Type, InsideEvent, Listener> TYPE =
            new EventType<Type, InsideEvent, Listener>("inside") {
                @Override
                public void callListener(InsideEvent event, Listener listener) {
                    listener.onInsideEvent(event);
                }
            };

    public InsideEvent(Type eventType, Context context) {
        super(eventType);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public EventType<Type, InsideEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onInsideEvent(InsideEvent event);
    }

    public enum Type {
        PHONE_UNLOCKED,
        PHONE_LOCKED
    }
}
