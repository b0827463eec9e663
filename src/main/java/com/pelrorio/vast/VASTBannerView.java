/*
 * An ImageView that shows a VAST companion banner, filling its parent and scaling the image to fit
 * centered. prepare downloads the companion's image, keeps it in a field and posts it to the main
 * thread for display. The caller's callback runs once per prepare call, whether the load succeeds,
 * fails or no companion exists. dispose drops the field and posts the clear and recycle. A view
 * built as interactive dispatches a CLICK control event on each tap.
 */
package com.pelrorio.vast;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;
import com.pelrorio.vast.model.VASTCompanion;

public class VASTBannerView extends ImageView implements View.OnClickListener {
    private static final String TAG = VASTBannerView.class.getSimpleName();

    private final VASTCompanion companion;
    private Bitmap image;

    protected final EventDispatcher dispatcher;

    public VASTBannerView(Context context, VASTCompanion companion, EventDispatcher dispatcher, boolean interactive) {
        super(context);

        this.companion = companion;
        this.dispatcher = dispatcher;

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.setScaleType(ScaleType.FIT_CENTER);

        // Views built with interactive false get no click listener, so they never dispatch CLICK.
        if(interactive)
            this.setOnClickListener(this);
    }

    public boolean isEmpty() {
        return companion == null;
    }

    public final Bitmap getBitmap() {
        return image;
    }

    public void prepare(final Runnable callback) {
        // A null companion means nothing to load: the callback runs at once, and isEmpty reports
        // this case.
        if (companion == null) {
            callback.run();
            return;
        }

        new BitmapLoader().GET(companion.url, new ICallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Log.d(TAG, "Load banner image success");
                image = bitmap;

                // View methods must run on the main thread, so the bitmap is posted there whatever
                // thread onSuccess runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(image);
                    }
                });
                // The callback runs right after posting, so the image may not yet be on screen
                // when it runs.
                callback.run();
            }

            @Override
            public void onFail(Throwable e) {
                Log.e(TAG, "Load banner image failed", e);
                callback.run();
            }
        });
    }

    public void dispose() {
        // Clearing the drawable is posted, and the bitmap is recycled there after the clear, so
        // the view never holds a recycled bitmap.
        final Bitmap recycled = image;
        image = null;
        this.post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(null);
                if (recycled != null) {
                    recycled.recycle();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.CLICK));
    }
}
