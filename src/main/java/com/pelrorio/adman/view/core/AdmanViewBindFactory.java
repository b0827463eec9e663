/*
 * Picks a layout bundle by layout type and leaves the concrete layouts to subclasses.
 */
package com.pelrorio.adman.view.core;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanLayoutType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.IAdmanViewBundleFactory;

/**
 * Builds the bundle of one layout per layout type.
 */
public abstract class AdmanViewBindFactory implements IAdmanViewBundleFactory {

    @Override
    public IAdmanViewBundle build(AdmanLayoutType type, Activity context) {
        switch (type) {
            case VOICE:
                return buildVoice(context);
            case LANDSCAPE:
                return buildLandscape(context);
            // Every type other than VOICE and LANDSCAPE gets the portrait bundle; a null type
            // throws NullPointerException at the switch.
            default:
                return buildPortrait(context);
        }
    }

    protected abstract IAdmanViewBundle buildPortrait(Activity activity);

    protected abstract IAdmanViewBundle buildLandscape(Activity activity);

    protected abstract IAdmanViewBundle buildVoice(Activity activity);
}
