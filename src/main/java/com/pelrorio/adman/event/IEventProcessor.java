/*
 * Contract for steps that start, signal completion, and bind a successor step.
 */
package com.pelrorio.adman.event;

public interface IEventProcessor {
    abstract void start();
    abstract void complete();

    IEventProcessor bind(IEventProcessor next);
}
