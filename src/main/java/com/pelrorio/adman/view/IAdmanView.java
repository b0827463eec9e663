package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * An ad view bound to an IAdman as a module: shown over a target (the activity's content unless set)
 * while an ad it suits plays.
 */
public interface IAdmanView {
    void show();

    void close();

    /**
     * Builds the view again, for example after a rotation.
     */
    void rebuild();

    View getView();

    /**
     * With no target set, the view falls back to the activity's content.
     */
    void setTarget(ViewGroup target);

    ViewGroup getTarget();

    /**
     * The factory that builds the layouts this view shows.
     */
    IAdmanViewBundleFactory factory();
}
