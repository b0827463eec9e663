/*
 * Wraps an InputStream so that its first bytesToSkip bytes are read and thrown away before the
 * first bulk read returns any data. Later reads pass straight to the source.
 */
package com.pelrorio.voice.android.fd;

import java.io.IOException;
import java.io.InputStream;

public class SkippedInputStream extends InputStream {

    private final InputStream inputStream;
    private final int bytesToSkip;

    private boolean bytesSkipped;

    public SkippedInputStream(InputStream inputStream, int bytesToSkip) {
        this.inputStream = inputStream;
        this.bytesToSkip = bytesToSkip;
    }

    @Override
    public int read() throws IOException {
        // Only the buffer form of read is supported.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // On the first read, discard the leading bytesToSkip bytes of the source stream
        if (bytesToSkip > 0 && !bytesSkipped) {
            final byte[] skip = new byte[1024]; //TODO: reuse create buffer
            int curbytes = 0;
            // The flag is set before the loop, so the skip is never tried again, even if the
            // source ends partway through.
            bytesSkipped = true;

            while (curbytes < bytesToSkip) {
                // Each pass reads at most the scratch buffer's size or the bytes left to skip. For
                // example, with bytesToSkip = 3000 and full reads, the passes take 1024, 1024,
                // then 952.
                final int result = inputStream.read(skip, 0, Math.min(skip.length, bytesToSkip - curbytes));
                // If the source ends before the skip is done, the caller sees end of stream.
                if (result < 0) {
                    return -1;
                }
                curbytes += result;
            }
        }

        return inputStream.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
