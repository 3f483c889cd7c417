/*
 * A byte buffer that also takes strings, appending each one as its UTF-8 bytes to the growing
 * array.
 */
package com.sf.flat.support.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ByteArrayWriter extends ByteArrayOutputStream {
    public ByteArrayWriter(int size) {
        super(size);
    }

    public void write(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }
}
