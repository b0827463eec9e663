package com.pelrorio.format;

/**
 * A set of accepted MIME types.
 */
public interface IFormat {
    /**
     * True when the given MIME type is in this set.
     */
    boolean contains(String mimeType);
}
