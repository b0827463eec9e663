/*
 * Marker interface with no methods that bounds EventType's listener parameter.
 */
package com.pelrorio.adman.event;

public interface EventListener {
}
