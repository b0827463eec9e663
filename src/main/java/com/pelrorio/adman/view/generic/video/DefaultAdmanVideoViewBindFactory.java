/*
 * Builds the view bundles for a video ad by inflating a layout and pairing view types with view
 * ids from one shared map. Portrait and voice modes use the portrait layout, and landscape uses
 * its own layout. Every build call passes the same bindings map.
 */
package com.pelrorio.adman.view.generic.video;

import android.app.Activity;

import com.pelrorio.adman.view.AdmanViewType;
import com.pelrorio.adman.view.IAdmanViewBundle;
import com.pelrorio.adman.view.R;
import com.pelrorio.adman.view.core.AdmanViewBindFactory;
import com.pelrorio.adman.view.core.AdmanViewBundle;

import java.util.HashMap;
import java.util.Map;

import static com.pelrorio.adman.view.AdmanViewType.*;
import static com.pelrorio.adman.view.video.AdmanViewTypeExt.*;

public class DefaultAdmanVideoViewBindFactory extends AdmanViewBindFactory {
    /**
     * Double-brace initialization makes an anonymous HashMap subclass with the entries filled in.
     * Both layouts are looked up through these nine view-type-to-id pairs.
     */
    final Map<AdmanViewType, Integer> bindings = new HashMap<AdmanViewType, Integer> (){{
        put(CONTAINER, R.id.container);
        put(BLUR_OVERLAY, R.id.adman_blur_overlay);
        put(PLAY, R.id.adman_play);
        put(PAUSE, R.id.adman_pause);
        put(VOICE_MIC, R.id.adman_mic_active);
        put(VIDEO_PROGRESS, R.id.adman_progress);
        put(VIDEO_PLAYER_VIEW, R.id.adman_player_view);
        put(SUBTITLE_OFF, R.id.adman_subtitles_off);
        put(SUBTITLE_ON, R.id.adman_subtitles_on);
    }};

    @Override
    protected IAdmanViewBundle buildPortrait(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_portrait, bindings);
    }

    @Override
    protected IAdmanViewBundle buildLandscape(Activity activity) {
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_landscape, bindings);
    }

    @Override
    protected IAdmanViewBundle buildVoice(Activity activity) {
        // Voice mode reuses the portrait layout rather than having a separate one.
        return AdmanViewBundle.fromLayout(activity, R.layout.adman_video_portrait, bindings);
    }
}
