/*
 * Picks one media file or companion image from a list, following a MediaFormat and an ImageFormat.
 * When null is passed, these default to mp3 or mpeg audio and a 640x640 image. Each select call
 * builds a fresh inner selector. Media selection needs an exact bitrate match when the format's
 * bitrate is not the default. Otherwise it prefers the requested orientation, then the nearest
 * bitrate. Companions are always chosen by nearest size.
 */
package com.pelrorio.vast;

import android.util.Log;

import com.pelrorio.format.IFormat;
import com.pelrorio.format.ImageFormat;
import com.pelrorio.format.MediaFormat;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTFile;
import com.pelrorio.vast.model.VASTMedia;

import java.util.List;

public class VASTSelector {

    public static final MediaFormat DEFAULT_MEDIA = new MediaFormat(new String[]{
            "audio/mp3",
            "audio/mpeg"
    });

    public static final ImageFormat DEFAULT_IMAGE = new ImageFormat(640, 640);

    private static final String TAG = "VASTSelector";

    private MediaFormat mediaFormat;
    private ImageFormat imageFormat;

    public VASTSelector(MediaFormat mediaFormat, ImageFormat imageFormat) {
        super();

        // The null defaults apply only here; the setters store whatever they are given.
        this.mediaFormat = mediaFormat == null ? DEFAULT_MEDIA : mediaFormat;
        this.imageFormat = imageFormat == null ? DEFAULT_IMAGE : imageFormat;
    }

    public VASTSelector() {
        this(null, null);
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormat(MediaFormat format) {
        this.mediaFormat = format;
    }

    public ImageFormat getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(ImageFormat format) {
        this.imageFormat = format;
    }

    public VASTMedia selectMedia(List<VASTMedia> medias, String orientation) {
        // A null orientation skips the orientation pass and goes straight to bitrate distance.
        return new MediaSelector(mediaFormat, orientation).select(medias);
    }

    public VASTCompanion selectCompanion(List<VASTCompanion> companions) {
        return new ImageSelector(imageFormat).select(companions);
    }

    private interface ISelector<T extends VASTFile> {
        public T select(final List<T> files);
    }

    /**
     * This is an inner class so it can read the outer mediaFormat, whose strict flag controls the
     * fallback pass for both media and image selection.
     */
    private abstract class BaseSelector<T extends VASTFile, F extends IFormat> implements ISelector<T> {

        protected final F format;

        public BaseSelector(F format) {
            super();
            this.format = format;
        }

        /**
         * First looks among files whose type the format accepts and keeps the smallest distance;
         * ties keep the earlier file. If none is accepted and the format is not strict, it repeats
         * over all files. An empty list yields null.
         */
        protected T methodDistance(final List<T> files) {
            T fit = null;
            // Starting from the largest int means any accepted file's distance beats it. Example:
            // with a format bitrate of 128 and files at 96 and 192, the distances are 32 and 64,
            // so the 96 file is kept.
            int min = Integer.MAX_VALUE;

            for (T file : files) {
                if (format.contains(file.type)) {
                    int distance = calcDistance(file);
                    if (distance < min) {
                        fit = file;
                        min = distance;
                    }
                }
            }

            // The second pass keeps min from the first, but it runs only when the first found
            // nothing, so min is still MAX_VALUE here.
            if (fit == null && !mediaFormat.strict) {
                for (T file : files) {
                    int distance = calcDistance(file);
                    if (distance < min) {
                        fit = file;
                        min = distance;
                    }
                }
            }
            return fit;
        }

        protected abstract T methodOrientation(List<T> files);

        protected abstract int calcDistance(final T file);

        /**
         * There is no early exit, so the last matching file in the list wins. If no file has the
         * exact bitrate, the result is null, with no fallback to distance.
         */
        private T methodMatches(final List<T> files) {
            T fit = null;

            for (T file : files) {
                if (format.contains(file.type)) {
                    if (checkMatches(file)) {
                        fit = file;
                    }
                }
            }

            if (fit == null && !mediaFormat.strict) {
                for (T file : files) {
                    if (checkMatches(file)) {
                        fit = file;
                    }
                }
            }
            return fit;
        }

        protected boolean needMatches() {
            return false;
        }

        protected boolean checkMatches(final T file) {
            return false;
        }

        @Override
        public T select(final List<T> items) {
            T file;
            // The choice between exact matching and orientation-then-distance is made per call by
            // the subclass.
            if (needMatches()) {
                file = methodMatches(items);
            } else {
                file = methodOrientation(items);
            }

            Log.d(TAG, "select: " + (file == null ? "null" : file));
            return file;
        }
    }

    private class MediaSelector extends BaseSelector<VASTMedia, MediaFormat> {

        private final String orientation;
        private final MediaFormat media;

        public MediaSelector(MediaFormat format, String orientation) {
            super(format);

            // This keeps the same format under its concrete type so needMatches can call
            // hasDefaultBitrate.
            this.media = format;
            this.orientation = orientation;
        }

        protected int calcDistance(final VASTMedia file) {
            return Math.abs(this.format.getBitrate() - file.bitrate);
        }

        @Override
        protected boolean needMatches() {
            return !this.media.hasDefaultBitrate();
        }

        @Override
        protected boolean checkMatches(VASTMedia file) {
            // Example: a format bitrate of 128 matches only files whose bitrate is exactly 128.
            return this.format.getBitrate() == file.bitrate;
        }

        @Override
        protected VASTMedia methodOrientation(List<VASTMedia> files) {
            VASTMedia fit = null;

            if (orientation != null) {
                for (VASTMedia item : files) {
                    // The type is not checked here, and the last file with the requested
                    // orientation wins.
                    if (item.orientation != null && item.orientation.equals(orientation)) {
                        fit = item;
                    }
                }
            }

            // When no file has the requested orientation, selection falls back to bitrate distance
            // over the whole list.
            return fit == null ? methodDistance(files) : fit;
        }
    }

    private class ImageSelector extends BaseSelector<VASTCompanion, ImageFormat> {

        public ImageSelector(ImageFormat format) {
            super(format);
        }

        protected int calcDistance(final VASTCompanion file) {
            // The width and height differences are summed before the absolute value is taken.
            // Example: a 640x640 format and a 600x600 companion give |40 + 40| = 80.
            return Math.abs(format.width - file.width + format.height - file.height);
        }

        @Override
        protected VASTCompanion methodOrientation(List<VASTCompanion> files) {
            return methodDistance(files);
        }
    }

}
