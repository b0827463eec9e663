package com.pelrorio.adman.view.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.pelrorio.adman.view.AdmanViewBind;
import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The views of one inflated layout by type; the layout's root is the CONTAINER unless bound.
 */
public class AdmanViewBundle implements IAdmanViewBundle {
    private final Map<AdmanViewType, View> views = new HashMap<>();

    /**
     * Inflates the layout and looks up the view of each binding; ids the layout lacks are left out.
     */
    public static AdmanViewBundle fromLayout(Activity activity, int layoutId, Map<AdmanViewType, Integer> bindings) {
        AdmanViewBundle bundle = new AdmanViewBundle();
        // Inflated with no parent, so the root has no layout params from the layout; whoever adds
        // it to a parent must supply them.
        View root = LayoutInflater.from(activity).inflate(layoutId, null, false);
        bundle.views.put(AdmanViewType.CONTAINER, root);
        for (Map.Entry<AdmanViewType, Integer> binding : bindings.entrySet()) {
            // findViewById also checks the root itself, so a binding to the root's id gets the
            // root.
            View view = root.findViewById(binding.getValue());
            if (view != null) bundle.views.put(binding.getKey(), view);
        }
        return bundle;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T get(AdmanViewType<T> type) {
        // Unchecked cast: a view of another class than the type declares shows up as
        // ClassCastException where the caller assigns the result. Null when the type is not in the
        // bundle.
        return (T) views.get(type);
    }

    @Override
    public <T extends View> boolean contains(AdmanViewType<T> type) {
        return views.containsKey(type);
    }

    /**
     * The binding of the view with this id, so that a click can be mapped back to its type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AdmanViewBind getById(int id) {
        for (Map.Entry<AdmanViewType, View> entry : views.entrySet()) {
            // CONTAINER is skipped, so a click on the root never maps to a button type. When
            // several bound views share an id, HashMap order decides which one is returned.
            if (entry.getKey() != AdmanViewType.CONTAINER && entry.getValue().getId() == id) {
                return new AdmanViewBind(entry.getKey(), entry.getValue());
            }
        }
        // Null when no bound view other than the root has this id.
        return null;
    }
}
