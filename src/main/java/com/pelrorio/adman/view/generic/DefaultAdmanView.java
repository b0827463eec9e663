package com.pelrorio.adman.view.generic;

import android.app.Activity;

import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.core.BaseAdmanView;

/**
 * Ad view whose layouts come from DefaultAdmanViewBindFactory; each instance holds its own
 * factory.
 */
public class DefaultAdmanView extends BaseAdmanView {

    private IAdmanViewBundleFactory factory = new DefaultAdmanViewBindFactory();

    public DefaultAdmanView(Activity activity) {
        super(activity);
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }
}
