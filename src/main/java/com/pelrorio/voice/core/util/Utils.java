/*
 * Static helpers for joining byte arrays and for capturing the current call stack as text.
 */
package com.pelrorio.voice.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

    public static byte[] concatAll(byte[]... arrays) {
        // Sizes the result first, then copies each array at a running offset. For arrays of 2 and
        // 3 bytes the result has 5 bytes, with the second array starting at index 2. Calling with
        // no arrays gives an empty array.
        int length = 0;
        for (byte[] array : arrays) length += array.length;
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * The caller's stack, for debug logs.
     */
    public static String getStackTrace() {
        // The Throwable is created here, so the first printed frame is getStackTrace itself,
        // followed by its caller.
        StringWriter writer = new StringWriter();
        new Throwable().printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
