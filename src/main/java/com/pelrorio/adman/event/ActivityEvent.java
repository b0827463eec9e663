/*
 * Tells listeners that an activity was resumed or stopped and carries that activity; the shared
 * TYPE, named activity, makes an EventDispatcher hand each such event to onActivityEvent.
 */
package com.pelrorio.adman.event;

import android.app.Activity;

public class ActivityEvent extends BaseEvent<ActivityEvent.Type, ActivityEvent.Listener> {
    /**
     * One TYPE per event class, which the dispatcher uses as the key of its listener list.
     */
    public static final EventType<Type, ActivityEvent, Listener> TYPE =
            new EventType<Type, ActivityEvent, Listener>("activity") {
                @Override
                public void callListener(ActivityEvent event, Listener listener) {
                    listener.onActivityEvent(event);
                }
            };

    private final Activity activity;

    public ActivityEvent(Type type, Activity activity) {
        super(type);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public EventType<Type, ActivityEvent, Listener> getEventType() {
        return TYPE;
    }

    public interface Listener extends EventListener {
        void onActivityEvent(ActivityEvent event);
    }

    public enum Type {
        ON_RESUMED,
        ON_STOPPED
    }
}
