package com.pelrorio.adman.module;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventListener;
import com.pelrorio.adman.event.EventType;

/**
 * A part bound to an IAdman: it gets the events of its eventTypes(), higher priority first.
 */
public interface IAdmanModule extends EventListener {
    String getId();

    EventType[] eventTypes();

    /**
     * Compared across modules; BaseAdmanModule returns 0, so modules that keep it share one rank.
     */
    int eventPriority();

    /**
     * Called by bindModule with the adman, and by unbindModule with null.
     */
    void setAdman(IAdman adman);
}
