/*
 * Shows one banner image downloaded from a URL, filling its parent and scaled to fit centered.
 * prepare starts the download and runs its callback once the download ends, whether it succeeded,
 * failed or there was no URL; the image is then set on the main thread. A click is forwarded to
 * the listener given at construction, if there is one. dispose clears the shown image and recycles
 * it.
 */
package com.pelrorio.adman.view.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;

public class AdmanBannerView extends ImageView implements View.OnClickListener {
    private static final String TAG = "Adman." + AdmanBannerView.class.getSimpleName();

    private String url;
    private Bitmap image;
    private OnClickListener processClick;

    public AdmanBannerView(Context context, String url, OnClickListener processClick) {
        super(context);

        this.url = url;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Without a listener no click handler is set, so this view does not take taps for itself.
        if (processClick != null) {
            this.processClick = processClick;
            setOnClickListener(this);
        }
    }

    /**
     * A null or zero-length URL both count as no banner, so prepare skips the download and runs
     * the callback at once.
     */
    public boolean isEmpty() {
        return url == null || url.length() == 0;
    }

    final public Bitmap getBitmap() {
        return this.image;
    }

    public void prepare(final Runnable callback) {
        if (isEmpty()) {
            if (callback != null) {
                callback.run();
            }

            return;
        }

        new BitmapLoader().GET(
                url,
                new ICallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        Log.d(TAG, "Load banner image success");

                        // The field is set before the posted setImageBitmap runs, so getBitmap and
                        // the callback can see the image before it is on screen.
                        image = bitmap;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(image);
                            }
                        });

                        if (callback != null) {
                            callback.run();
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        Log.e(TAG, "Load banner image failed", throwable);

                        // A failed load still runs the callback, so a caller waiting on prepare
                        // always goes on; image stays as it was.
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }
        );
    }

    /**
     * Clearing the image is posted to the view's thread, and the bitmap is recycled there after
     * the clear, so no redraw in between meets a recycled bitmap.
     */
    public void dispose() {
        final Bitmap recycled = image;
        image = null;
        post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(null);

                if (recycled != null) {
                    recycled.recycle();
                }
            }
        });
    }

    /**
     * Passes the clicked view to the listener given at construction.
     */
    @Override
    public void onClick(View v) {
        if (processClick != null) {
            processClick.onClick(v);
        }
    }
}
