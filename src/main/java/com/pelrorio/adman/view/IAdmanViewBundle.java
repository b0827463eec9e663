package com.pelrorio.adman.view;

import android.view.View;

/**
 * Finds layout views by typed role, or by id as a role and view pair.
 */
public interface IAdmanViewBundle {
    <T extends View> T get(AdmanViewType<T> type);

    <T extends View> boolean contains(AdmanViewType<T> type);

    AdmanViewBind getById(int id);
}
