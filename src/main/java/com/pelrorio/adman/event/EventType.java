/*
 * Names an event type and lets subclasses deliver a typed event to a matching listener.
 */
package com.pelrorio.adman.event;

public abstract class EventType<T extends Enum, E extends BaseEvent<T, L>, L extends EventListener> {
    public final String type;

    public EventType(String type) {
        this.type = type;
    }

    public abstract void callListener(E event, L listener);
}
