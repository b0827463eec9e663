/*
 * Text message made of a header block followed by a body string; pack appends the body to the
 * packed headers, and parse splits at the first CRLF CRLF.
 */
package com.pelrorio.voice.message;

import java.util.Map;

import org.json.JSONException;

public class StringMessage extends Message<String> {

    public StringMessage(Map<String, String> headers, String data) {
        super(headers, data);
    }

    @Override
    public String pack() {
        return packHeaders(headers) + data;
    }

    public static StringMessage parse(String text) throws JSONException {
        // Text without that blank line makes indexOf return -1, and substring then throws.
        int separatorPos = text.indexOf("\r\n\r\n");

        Map<String, String> headers = parseHeaders(text.substring(0, separatorPos));
        String data = text.substring(separatorPos + 4);

        return new StringMessage(headers, data);
    }

}
