package com.sf.flat.support.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamHelper {
    /**
     * Reads the stream to its end; a negative expectedLength means the length is unknown.
     */
    public static byte[] dumpStreamAsByteArray(InputStream is, int expectedLength, int bufferSize) throws IOException {
        // A known expected length sizes the buffer once; otherwise it starts at bufferSize and
        // grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(expectedLength > 0 ? expectedLength : bufferSize);
        byte[] buf = new byte[bufferSize];
        int n;
        // read may fill less than the buffer, so only n bytes are copied. The stream is left open
        // for the caller.
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
