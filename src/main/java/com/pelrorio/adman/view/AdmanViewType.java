/*
 * Acts as a typed key for the views an ad layout can supply. Each constant names one role and
 * records the View subclass that role must be, so a bundle's get can return that subclass without
 * a cast by the caller. The constructor is protected, so roles can only be created by this class,
 * its subclasses or the same package.
 */
package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class AdmanViewType<T extends View> {
    /**
     * No equals is defined, so keys compare by identity: CONTAINER and BANNER share
     * ViewGroup.class yet are distinct keys.
     */
    public final static AdmanViewType<ViewGroup> CONTAINER = new AdmanViewType<ViewGroup>(ViewGroup.class);
    public final static AdmanViewType<ViewGroup> BANNER = new AdmanViewType<ViewGroup>(ViewGroup.class);
    public final static AdmanViewType<View> CLOSE = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<View> RESTART = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<View> PLAY = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<View> PAUSE = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<TextView> LEFT = new AdmanViewType<TextView>(TextView.class);
    public final static AdmanViewType<TextView> ABOUT = new AdmanViewType<TextView>(TextView.class);
    public final static AdmanViewType<TextView> TEXT = new AdmanViewType<TextView>(TextView.class);
    /**
     * PROGRESS requires a SeekBar, while VOICE_PROGRESS accepts any View.
     */
    public final static AdmanViewType<SeekBar> PROGRESS = new AdmanViewType<SeekBar>(SeekBar.class);
    public final static AdmanViewType<TextView> TIME = new AdmanViewType<TextView>(TextView.class);
    public final static AdmanViewType<TextView> DURATION = new AdmanViewType<TextView>(TextView.class);
    public final static AdmanViewType<View> SKIP = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<ViewGroup> VOICE_CONTAINER = new AdmanViewType<ViewGroup>(ViewGroup.class);
    public final static AdmanViewType<View> VOICE_POSITIVE = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<View> VOICE_NEGATIVE = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<View> VOICE_MIC = new AdmanViewType<View>(View.class);
    public final static AdmanViewType<View> VOICE_PROGRESS = new AdmanViewType<View>(View.class);

    /**
     * Runtime class of the role, usable where the erased T is not, such as for checking or casting
     * a view that was found.
     */
    public final Class<T> type;

    protected AdmanViewType(Class<T> type) {
        this.type = type;
    }
}
