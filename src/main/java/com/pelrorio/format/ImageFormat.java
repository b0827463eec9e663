/*
 * Describes an accepted image format as a list of MIME types plus a width and height in pixels.
 * contains answers by exact, case-sensitive string match against that list.
 */
package com.pelrorio.format;

import java.util.Arrays;

public class ImageFormat implements IFormat {

    public static final String MIMETYPE_IMAGE_JPG = "image/jpg";
    public static final String MIMETYPE_IMAGE_PNG = "image/png";
    public static final String MIMETYPE_IMAGE_GIF = "image/gif";

    public final String[] mimeTypes;
    public final int width;
    public final int height;

    public ImageFormat(String[] mimeTypes, int width, int height) {
        this.mimeTypes = mimeTypes;
        this.width     = width;
        this.height    = height;
    }

    public ImageFormat(String mimeType, int width, int height) {
        this(new String[]{mimeType}, width, height);
    }

    /**
     * With no type given, the format accepts the three image constants, so contains("image/png")
     * is true and contains("image/jpeg") is false.
     */
    public ImageFormat(int width, int height) {
        this(new String[]{
                MIMETYPE_IMAGE_JPG,
                MIMETYPE_IMAGE_PNG,
                MIMETYPE_IMAGE_GIF
        }, width, height);
    }

    @Override
    public boolean contains(String mimeType) {
        return Arrays.asList(mimeTypes).contains(mimeType);
    }
}
