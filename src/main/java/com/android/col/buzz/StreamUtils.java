package com.android.col.buzz;

import android.os.Handler;
import android.os.Looper;

import com.sf.flat.support.utils.StreamHelper;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the stream to its end; a negative length means unknown. The last argument is unused.
     */
    public static byte[] readAll(InputStream is, int length, int bufferSize, Object unused) throws IOException {
        return StreamHelper.dumpStreamAsByteArray(is, length, bufferSize);
    }
}
