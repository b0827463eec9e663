package com.pelrorio.voice.android.sdk.util;

public class Pcm {
    // Samples 16-bit little-endian PCM at a stride and returns a volume estimate capped at 100.
    public static int computeVolume(byte[] data, int offset, int n) {
        if (n <= 1)
            return 0;

        long meanSquare = 0;
        int count = 0;
        // The stride comes from the whole array, not n. It is rounded down to even, minimum 2, so
        // 1000 bytes → 7 → 6.
        int step = data.length / 128;
        if (step % 2 != 0) step--;
        if (step == 0) step = 2;
        for (int i = offset; i < n - 1; i += step) {
            int d = Math.abs(((data[i] & 0xFF) | (data[i + 1] << 8)));
            meanSquare += Math.pow(d, 2);
            count++;
        }
        // Square root of the RMS: an RMS of 400 gives 20.
        int v = (int) (Math.pow(Math.sqrt(meanSquare / count), 0.5));
        return Math.min(v, 100);
    }
}
