/*
 * Adds video-specific view slots to AdmanViewType. Each constant carries the View class its bound
 * widget must have, such as PlayerView for the player and ProgressBar for progress.
 */
package com.pelrorio.adman.view.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.view.AdmanViewType;

public final class AdmanViewTypeExt<T extends View> extends AdmanViewType<T> {
    public static final AdmanViewType<ImageView> SUBTITLE_ON = new AdmanViewTypeExt<>(ImageView.class);
    public static final AdmanViewType<ImageView> SUBTITLE_OFF = new AdmanViewTypeExt<>(ImageView.class);
    public static final AdmanViewType<PlayerView> VIDEO_PLAYER_VIEW = new AdmanViewTypeExt<>(PlayerView.class);
    public static final AdmanViewType<ImageView> BLUR_OVERLAY = new AdmanViewTypeExt<>(ImageView.class);
    public static final AdmanViewType<ProgressBar> VIDEO_PROGRESS = new AdmanViewTypeExt<>(ProgressBar.class);

    /**
     * The constructor is private, so the five constants declared above are the only instances of
     * this subclass that can exist.
     */
    private AdmanViewTypeExt(Class<T> clazz) {
        super(clazz);
    }
}
