/*
 * Pairs a view with its role; the type field is raw, though the constructor ties both to T.
 */
package com.pelrorio.adman.view;

import android.view.View;

public class AdmanViewBind<T extends View> {
    public final AdmanViewType type;
    public final T view;

    public AdmanViewBind(AdmanViewType<T> type, T view) {
        this.type = type;
        this.view = view;
    }
}
