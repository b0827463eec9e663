package com.pelrorio.adman.event;

/**
 * An event of one kind (its enum type) that an EventDispatcher hands to the listeners of its
 * EventType.
 */
public abstract class BaseEvent<T extends Enum, L extends EventListener> {
    private final T type;

    public BaseEvent(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }

    /**
     * Picks the listener list the event goes to and the callback that receives it.
     */
    public abstract EventType<T, ? extends BaseEvent<T, L>, L> getEventType();
}
