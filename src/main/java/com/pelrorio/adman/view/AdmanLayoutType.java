/*
 * Names the three layouts a view bundle can be built for.
 */
package com.pelrorio.adman.view;

public enum AdmanLayoutType {
    LANDSCAPE,
    PORTRAIT,
    VOICE
}
