/*
 * Static helpers for response bodies: copying a stream into a byte array, and parsing a stream as
 * a DOM document.
 */
package com.pelrorio.core.android.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads XML response bodies.
 */
public class XmlLoader {

    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads in 4096-byte chunks until read returns -1, then closes the input; an empty stream
        // yields an empty array.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        input.close();
        return output.toByteArray();
    }

    public static Document extractDocument(InputStream input) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
    }
}
