/*
 * Carries a user action from an ad view to the engine; TYPE routes it to onControlEvent, and each
 * listener checks the module tag to see whether the action is its own.
 */
package com.pelrorio.adman.event;

/**
 * A user's action on an ad view; the module says who handles it (the ad or its voice part).
 */
public class ControlEvent extends BaseEvent<ControlEvent.Type, ControlEvent.Listener> {
    public static final EventType<Type, ControlEvent, Listener> TYPE =
            new EventType<Type, ControlEvent, Listener>("control") {
                @Override
                public void callListener(ControlEvent event, Listener listener) {
                    listener.onControlEvent(event);
                }
            };

    private final Modules module;

    public ControlEvent(Type type, Modules module) {
        super(type);
        this.module = module;
    }

    /**
     * Without a module the action belongs to the ad itself.
     */
    public ControlEvent(Type type) {
        this(type, Modules.ADMAN);
    }

    public Modules getModule() {
        return module;
    }

    @Override
    public EventType<Type, ControlEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onControlEvent(ControlEvent event);
    }

    public enum Type {
        RESUME,
        PAUSE,
        SKIP,
        CLICK,
        /**
         * Adman's own onControlEvent does not act on CLICK_POSITIVE or CLICK_NEGATIVE.
         */
        CLICK_POSITIVE,
        CLICK_NEGATIVE,
        RESTART,
        CLOSE
    }

    public enum Modules {
        ADMAN,
        ADMAN_VOICE
    }
}
