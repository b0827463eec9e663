/*
 * Decodes a loaded response body into a Bitmap, and fails with an IOException that names the url
 * when the bytes are not an image.
 */
package com.pelrorio.core.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrorio.core.net.ICallback;
import com.pelrorio.core.net.Loader;

import java.io.IOException;

import okhttp3.Response;

/**
 * Loads an image and decodes it into a Bitmap.
 */
public class BitmapLoader extends Loader<Bitmap> {
    @Override
    protected void onResponse(Response response, ICallback<Bitmap> callback) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
        // Closed after decoding has read the stream; decodeStream returns null for undecodable
        // data, which becomes the failure below.
        response.close();
        if (bitmap == null) {
            callback.onFail(new IOException("Not an image: " + url));
        } else {
            callback.onSuccess(bitmap);
        }
    }
}
