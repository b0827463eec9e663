/*
 * Names the playback and tracking events an ad can report, from impression to skip.
 */
package com.pelrorio.vast.model;

public enum VASTEvent {
    impression,
    error,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    pause,
    resume,
    click,
    progress,
    skip
}
