package com.pelrorio.voice.message;

import com.pelrorio.voice.core.util.Utils;

import java.util.Arrays;
import java.util.Map;

/**
 * Binary frame layout: a 2-byte big-endian header length, the header text, then the payload bytes.
 */
public class BytesMessage extends Message<byte[]> {

    public BytesMessage(Map<String, String> h, byte[] d) {
        super(h, d);
    }

    public static BytesMessage parse(byte[] p) {
        if (p.length < 2) {
            throw new IllegalArgumentException("Message is too short to contain a header length");
        }
        // two-byte big-endian length, read as unsigned
        int headersLen = ((p[0] & 0xFF) << 8) + (p[1] & 0xFF);
        // The payload starts right after the header block, as pack writes it, so at least
        // headersLen + 2 bytes are required.
        if (headersLen + 2 > p.length) {
            throw new IllegalArgumentException("Header length exceeds message size");
        }
        // Header text is decoded with the platform default charset.
        String headersData = new String(Arrays.copyOfRange(p, 2, headersLen + 2));
        Map<String, String> headers = parseHeaders(headersData);

        byte[] data = Arrays.copyOfRange(p, headersLen + 2, p.length);

        return new BytesMessage(headers, data);
    }

    @Override
    public byte[] pack() {
        byte[] headersData = packHeaders(headers).getBytes();
        // The length must fit in 16 bits. Higher bits of a longer header block are lost.
        byte[] size = new byte[]{
                (byte) (headersData.length >>> 8),
                (byte) (headersData.length)
        };

        return Utils.concatAll(size, headersData, data);
    }
}
