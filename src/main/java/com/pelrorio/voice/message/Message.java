package com.pelrorio.voice.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A protocol message: "Name: value" header lines, a blank line, then the data.
 */
public abstract class Message<T> {
    /**
     * Headers are packed in the map's iteration order. parseHeaders returns a LinkedHashMap, which
     * keeps line order.
     */
    protected final Map<String, String> headers;
    protected final T data;

    public Message(Map<String, String> headers, T data) {
        this.headers = headers;
        this.data = data;
    }

    public abstract T pack();

    /**
     * Each header line ends with CRLF, and an empty line ends the block.
     */
    protected static String packHeaders(Map<String, String> headers) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Keys and values go out as they are, so neither may contain CRLF or the block's
            // framing changes.
            builder.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        return builder.append("\r\n").toString();
    }

    protected static Map<String, String> parseHeaders(String text) {
        Map<String, String> headers = new LinkedHashMap<>();
        // Blank lines and trailing empty pieces give no entry.
        for (String line : text.split("\r\n")) {
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped. Only the first colon
            // splits, so "Time: 12:30" gives Time -> "12:30". A repeated name keeps its last
            // value.
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
