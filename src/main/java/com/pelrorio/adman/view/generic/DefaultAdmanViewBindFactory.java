/*
 * Inflates the bundled layouts. All three builds share one type-to-id map, so each layout may hold
 * any subset of the bound views.
 */
package com.pelrorio.adman.view.generic;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.R;
import com.pelrorio.adman.view.core.AdmanViewBindFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The bundled audio ad layouts: portrait, landscape, and one for voice ads.
 */
public class DefaultAdmanViewBindFactory extends AdmanViewBindFactory {
    /**
     * Shared by every build. fromLayout skips ids a layout lacks, so voice entries stay unbound in
     * layouts without voice views, and the reverse. CONTAINER is not listed because fromLayout
     * maps it to the inflated root. The double-brace initializer makes an anonymous HashMap
     * subclass for each factory instance.
     */
    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer>() {{
        put(AdmanViewType.BANNER, R.id.adman_banner);
        put(AdmanViewType.TEXT, R.id.adman_text);
        put(AdmanViewType.RESTART, R.id.adman_restart);
        put(AdmanViewType.PLAY, R.id.adman_play);
        put(AdmanViewType.PAUSE, R.id.adman_pause);
        put(AdmanViewType.LEFT, R.id.adman_left);
        put(AdmanViewType.CLOSE, R.id.adman_close);
        put(AdmanViewType.VOICE_CONTAINER, R.id.adman_response_container);
        put(AdmanViewType.VOICE_POSITIVE, R.id.adman_response_positive);
        put(AdmanViewType.VOICE_NEGATIVE, R.id.adman_response_negative);
        put(AdmanViewType.VOICE_MIC, R.id.adman_mic_active);
        put(AdmanViewType.VOICE_PROGRESS, R.id.adman_voice_progress);
    }};

    @Override
    protected IAdmanViewBundle buildPortrait(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_portrait, bindings);
    }

    @Override
    protected IAdmanViewBundle buildLandscape(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_landscape, bindings);
    }

    @Override
    protected IAdmanViewBundle buildVoice(Activity activity) {
        // Only one voice layout exists, and it is used for every VOICE request.
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_voice_portrait, bindings);
    }
}
