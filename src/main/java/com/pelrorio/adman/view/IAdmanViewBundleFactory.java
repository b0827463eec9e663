/*
 * Builds the view bundle for a layout type inside an activity.
 */
package com.pelrorio.adman.view;

import android.app.Activity;

public interface IAdmanViewBundleFactory {
    IAdmanViewBundle build(AdmanLayoutType type, Activity context);
}
