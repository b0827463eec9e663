/*
 * Links processors into a chain: each processor's complete() starts the successor it was bound to,
 * and the empty processor completes right away.
 */
package com.pelrorio.adman.event;

public abstract class EventProcessor implements IEventProcessor {
    private IEventProcessor next;

    public IEventProcessor bind(IEventProcessor next) {
        // A null argument returns this processor and keeps any earlier successor.
        if(next != null) {
            this.next = next;
        } else {
            next = this;
        }
        return next;
    }

    public void complete() {
        if(next != null) {
            next.start();
        }
    }

    public static IEventProcessor buildEmpty() {
        return new EventProcessor() {
            public void start() {
                complete();
            }
        };
    }
}
