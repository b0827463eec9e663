/*
 * Frames a message as two length bytes, then the header text, then a raw byte payload; parse
 * splits that layout apart and pack writes it.
 */
package com.pelrorio.voice.message;

import com.pelrorio.voice.core.util.Utils;

import java.util.Arrays;
import java.util.Map;

public class BytesMessage extends Message<byte[]> {

    public BytesMessage(Map<String, String> headers, byte[] data) {
        super(headers, data);
    }

    public static BytesMessage parse(byte[] bytes) {
        if (bytes.length < 2) {
            throw new IllegalArgumentException("Message is too short to contain a header length");
        }
        // two-byte big-endian length, read as unsigned
        int headersLen = ((bytes[0] & 0xFF) << 8) + (bytes[1] & 0xFF);
        // The payload starts right after the header block, as pack writes it, so at least
        // headersLen + 2 bytes are required.
        if (headersLen + 2 > bytes.length) {
            throw new IllegalArgumentException("Header length exceeds message size");
        }
        // Header bytes are decoded with the platform default charset, the same one getBytes uses
        // in pack. Example: leading bytes 0x00 0x05 give headersLen 5, header text at indexes 2 to
        // 6 and payload from 7.
        String headersData = new String(Arrays.copyOfRange(bytes, 2, headersLen + 2));
        Map<String, String> headers = parseHeaders(headersData);

        byte[] data = Arrays.copyOfRange(bytes, headersLen + 2, bytes.length);

        return new BytesMessage(headers, data);
    }

    @Override
    public byte[] pack() {
        byte[] headersData = packHeaders(headers).getBytes();
        // Only the low 16 bits of the header length are written, so header blocks must stay under
        // 65536 bytes for parse to read them back.
        byte[] size = new byte[]{
                (byte) (headersData.length >>> 8),
                (byte) (headersData.length)
        };

        return Utils.concatAll(size, headersData, data);
    }
}
