package com.pelrorio.adman.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners per EventType and calls them in priority order, higher first; listeners of equal
 * priority are called in the order they were added.
 */
public class EventDispatcher {
    private final Map<EventType, List<Entry>> listeners = new HashMap<>();

    private static class Entry {
        final EventListener listener;
        final int priority;

        Entry(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }

    public synchronized void addListener(EventType type, EventListener listener, int priority) {
        List<Entry> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        // Moves past every entry of higher or equal priority. With [5, 0, 0], a new 0 goes to
        // index 3 and a new 5 to index 1.
        int index = 0;
        while (index < list.size() && list.get(index).priority >= priority) index++;
        list.add(index, new Entry(listener, priority));
    }

    public void addListener(EventType type, EventListener listener) {
        addListener(type, listener, 0);
    }

    public synchronized void removeListener(EventType type, EventListener listener) {
        List<Entry> list = listeners.get(type);
        if (list == null) return;
        // Walks backwards so a removal does not shift entries not yet checked. A listener added
        // more than once loses every entry.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).listener == listener) list.remove(i);
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatch(BaseEvent event) {
        final EventType type = event.getEventType();
        final List<Entry> list;
        // A copy, so that a listener may add or remove listeners while the event is delivered.
        synchronized (this) {
            List<Entry> current = listeners.get(type);
            if (current == null) return;
            list = new ArrayList<>(current);
        }
        // Listeners run outside the lock. One removed during delivery still gets this event.
        for (Entry entry : list) {
            type.callListener(event, entry.listener);
        }
    }
}
