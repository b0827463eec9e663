/*
 * Ad view built on BaseAdmanWeakView whose factory() returns a DefaultAdmanViewBindFactory created
 * per instance, so two views never share one factory object.
 */
package com.pelrorio.adman.view.generic;

import android.app.Activity;

import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.core.BaseAdmanWeakView;

public class DefaultAdmanWeakView extends BaseAdmanWeakView {

    public static final String ID = "DefaultAdmanWeakView";

    private IAdmanViewBundleFactory factory = new DefaultAdmanViewBindFactory();

    public DefaultAdmanWeakView(Activity activity) {
        super(activity);
    }

    @Override
    public IAdmanViewBundleFactory factory() {
        return factory;
    }
}
