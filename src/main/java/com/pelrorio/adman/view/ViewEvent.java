/*
 * Event of a view being shown or closed; TYPE, keyed "view", delivers each event by calling a
 * listener's onViewEvent.
 */
package com.pelrorio.adman.view;

import com.pelrorio.adman.event.BaseEvent;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

public class ViewEvent extends BaseEvent<ViewEvent.Type, ViewEvent.Listener> {
    /**
     * A single shared instance, so getEventType returns the same object for every ViewEvent.
     */
    public static final EventType<Type, ViewEvent, Listener> TYPE =
            new EventType<Type, ViewEvent, Listener>("view") {
                @Override
                public void callListener(ViewEvent event, Listener listener) {
                    listener.onViewEvent(event);
                }
            };

    public ViewEvent(Type type) {
        super(type);
    }

    @Override
    public EventType<Type, ViewEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onViewEvent(ViewEvent event);
    }

    public enum Type {
        SHOW,
        CLOSE
    }
}
