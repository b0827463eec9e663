/*
 * Drives the on-screen controls of a video ad around a PlayerView. The play and pause buttons
 * forward the click to the IAdman and then swap their own visibility. The subtitle buttons toggle
 * the player's subtitle view and set its text size and margins, and the progress and mic views are
 * shown or hidden when asked. preloadImage downloads portrait and landscape images, blurs them,
 * and stores the results into two bitmap fields on the main thread. The module listens to no
 * events, and release() clears the IAdman and both bitmaps.
 */
package com.pelrorio.adman.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class VideoPlayerModule extends BaseAdmanModule {
    public static final String ID = "video_player";

    /**
     * Not final because release() sets it to null; the image callbacks check for null before use,
     * but the click handlers do not.
     */
    private IAdman adman;
    private final PlayerView playerView;
    private final ImageView blurOverlay;
    private final ImageView playBtn;
    private final ImageView pauseBtn;
    private final ImageView subtitlesOnBtn;
    private final ImageView subtitlesOffBtn;
    private final View progressView;
    private final View micActiveView;

    /**
     * Blurred images written by the runnables that preloadImage posts to the main thread;
     * release() drops them without recycling.
     */
    private Bitmap portraitBlur;
    private Bitmap landscapeBlur;

    private static final String TAG = "VideoPlayerModule";

    public VideoPlayerModule(IAdman adman, PlayerView playerView, ImageView blurOverlay, ImageView playBtn, ImageView pauseBtn, ImageView subtitlesOnBtn, ImageView subtitlesOffBtn, View progressView, View micActiveView) {
        this.adman = adman;
        this.playerView = playerView;
        this.blurOverlay = blurOverlay;
        this.playBtn = playBtn;
        this.pauseBtn = pauseBtn;
        this.subtitlesOnBtn = subtitlesOnBtn;
        this.subtitlesOffBtn = subtitlesOffBtn;
        this.progressView = progressView;
        this.micActiveView = micActiveView;

        // Each button tells the IAdman first and then updates its own view, so the button left
        // visible always offers the other action.
        this.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerModule.this.adman.play();
                play();
            }
        });
        this.pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerModule.this.adman.pause();
                pause();
            }
        });
        this.subtitlesOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSubTitles(true);
            }
        });
        this.subtitlesOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSubTitles(false);
            }
        });
    }

    /**
     * After release, adman is null: an image load that finishes later is dropped, while a later
     * button click throws NullPointerException.
     */
    public void release() {
        adman = null;
        portraitBlur = null;
        landscapeBlur = null;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Shows play and hides pause; INVISIBLE keeps each button's layout space, so the controls do
     * not shift when they swap.
     */
    public void pause() {
        pauseBtn.setVisibility(View.INVISIBLE);
        playBtn.setVisibility(View.VISIBLE);
    }

    public void play() {
        pauseBtn.setVisibility(View.VISIBLE);
        playBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the button for the opposite action (enable true shows the off button), and always
     * hides the blur overlay. The subtitle view itself changes only if the player has one.
     */
    public void enableSubTitles(boolean enable) {
        if (enable) {
            subtitlesOnBtn.setVisibility(View.INVISIBLE);
            subtitlesOffBtn.setVisibility(View.VISIBLE);
        } else {
            subtitlesOnBtn.setVisibility(View.VISIBLE);
            subtitlesOffBtn.setVisibility(View.INVISIBLE);

        }
        blurOverlay.setVisibility(View.INVISIBLE);

        if (playerView.getSubtitleView() != null) {
            if (enable) {
                // Only enabling applies the 148 dp bottom margin and the text size; disabling
                // leaves the last layout in place and just hides the view.
                setSubtitleMargin(148);
            }
            playerView.getSubtitleView().setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            playerView.getSubtitleView().invalidate();
        }
    }

    /**
     * Each non-null URL starts its own download. The two loads are independent and may finish in
     * either order. A failed load only logs, and its field keeps its old value.
     */
    public void preloadImage(String portraitImg, String landscapeImg) {
        Log.d(TAG, "preloadImage");
        if (portraitImg != null) {
            new BitmapLoader().GET(
                    portraitImg,
                    new ICallback<Bitmap>() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            Log.d(TAG, "Load banner image success");
                            // The load can finish after release or after the context is gone;
                            // then the image is dropped and not blurred.
                            if(adman == null || adman.getContext() == null) {
                                return;
                            }
                            // Blurs with radius 100 and sampling 1 inside the callback, then
                            // recycles the source bitmap, because only the blurred copy is kept.
                            final Bitmap finalBitmap = new BlurTransformation(adman.getContext(), 100, 1).transform(bitmap);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            // The field is assigned on the main thread, so the write is ordered
                            // with other UI work; any previous bitmap is dropped, not recycled.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (portraitBlur != null && !portraitBlur.isRecycled()) {
                                        portraitBlur = null;
                                    }
                                    portraitBlur = finalBitmap;
                                }
                            });
                        }

                        @Override
                        public void onFail(Throwable throwable) {
                            Log.e(TAG, "Load banner image failed", throwable);
                        }
                    }
            );
        }
        if (landscapeImg != null) {
            new BitmapLoader().GET(
                    landscapeImg,
                    new ICallback<Bitmap>() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            Log.d(TAG, "Load banner image success");
                            if(adman == null || adman.getContext() == null) {
                                return;
                            }
                            final Bitmap finalBitmap = new BlurTransformation(adman.getContext(), 100, 1).transform(bitmap);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (landscapeBlur != null && !landscapeBlur.isRecycled()) {
                                        landscapeBlur = null;
                                    }
                                    landscapeBlur = finalBitmap;
                                }
                            });
                        }

                        @Override
                        public void onFail(Throwable throwable) {
                            Log.e(TAG, "Load banner image failed", throwable);
                        }
                    }
            );
        }
    }

    /**
     * Sets 18 dp subtitle text, the given bottom margin and 32 dp on each side, all converted to
     * pixels. The cast assumes the subtitle view's parent is a FrameLayout; other params would
     * throw ClassCastException.
     */
    public void setSubtitleMargin(int margin) {
        if (playerView.getSubtitleView() != null) {
            final int textSize = 18;
            final int marginSize = 32;
            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) playerView.getSubtitleView().getLayoutParams());
            params.bottomMargin = (int) convertDpToPx(margin);
            params.leftMargin = (int) convertDpToPx(marginSize);
            params.rightMargin = (int) convertDpToPx(marginSize);
            playerView.getSubtitleView().setLayoutParams(params);
        }
    }

    /**
     * Scales dp by densityDpi / 160, the DENSITY_DEFAULT. For example, 148 dp on a 480 dpi screen
     * gives 148 × 3 = 444 px, and callers truncate the result to int.
     */
    public float convertDpToPx(int dp) {
        return dp * (
                playerView.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT
        );
    }

    /**
     * Affects only play and pause; the subtitle buttons stay clickable.
     */
    public void enableControls(boolean enable){
        playBtn.setEnabled(enable);
        pauseBtn.setEnabled(enable);
    }

    public void showProgress(boolean show){
        progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void showMic(boolean show){
        micActiveView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public EventType[] eventTypes() {
        // Empty array, so the module is driven only by direct calls from its owner.
        return new EventType[]{};
    }

    @Override
    public String getId() {
        return ID;
    }
}
