/*
 * Supplies the layouts for video ads. Each build method creates a bundle from a layout resource
 * through AdmanViewBundle.fromLayout and passes it one shared map from view slots to view ids.
 * Every layout therefore resolves the same eight slots.
 */
package com.pelrorio.adman.view.video.generic;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.core.AdmanViewBindFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;
import com.pelrorio.adman.view.video.AdmanViewTypeExt;
import com.pelrorio.adman.view.video.R;

import java.util.HashMap;
import java.util.Map;

public class DefaultAdmanVideoViewBindFactory extends AdmanViewBindFactory {

    /**
     * The slot-to-id table is built once per factory with an anonymous HashMap subclass. The same
     * table goes to all three layouts, so a view id must mean the same slot in each of them.
     */
    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer>() {{
        put(AdmanViewTypeExt.BLUR_OVERLAY, R.id.adman_blur_overlay);
        put(AdmanViewType.PLAY, R.id.adman_play);
        put(AdmanViewType.PAUSE, R.id.adman_pause);
        put(AdmanViewType.VOICE_MIC, R.id.adman_mic_active);
        put(AdmanViewTypeExt.VIDEO_PROGRESS, R.id.adman_progress);
        put(AdmanViewTypeExt.VIDEO_PLAYER_VIEW, R.id.adman_player_view);
        put(AdmanViewTypeExt.SUBTITLE_OFF, R.id.adman_subtitles_off);
        put(AdmanViewTypeExt.SUBTITLE_ON, R.id.adman_subtitles_on);
    }};

    @Override
    protected IAdmanViewBundle buildPortrait(Activity context) {
        return AdmanViewBundle.fromLayout(context, R.layout.adman_video_portrait, bindings);
    }

    @Override
    protected IAdmanViewBundle buildLandscape(Activity context) {
        return AdmanViewBundle.fromLayout(context, R.layout.adman_video_landscape, bindings);
    }

    /**
     * Voice mode reuses the portrait video layout instead of having its own resource.
     */
    @Override
    protected IAdmanViewBundle buildVoice(Activity context) {
        return AdmanViewBundle.fromLayout(context, R.layout.adman_video_portrait, bindings);
    }
}
