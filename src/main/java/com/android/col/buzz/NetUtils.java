package com.android.col.buzz;

import com.sf.flat.support.utils.ByteArrayHelper;
import com.sf.flat.support.utils.ByteArrayWriter;
import com.sf.flat.support.utils.StreamHelper;
import com.sf.flat.support.utils.StringHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static com.sf.flat.support.utils.ByteArrayHelper.XOR_FB1_HEADER_LEN;

/**
 * Posts JSON to the DA server in its wire format: an 8-byte random header, then the JSON FB1-scrambled with it.
 */
public class NetUtils {
    /**
     * One thread, so posts go out one at a time in the order they were made.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface JsonCallback {
        void invoke(int status, JSONObject res, long usedMs);
    }

    public static void postJson(String url, JSONObject json, JsonCallback cb) {
        // Serialized on the caller's thread, so later changes to json do not reach the request.
        final String body = json.toString();
        executor.execute(() -> {
            long start = System.currentTimeMillis();
            // Stays -1 when no response code was read; res stays null for any status other than
            // 200.
            int status = -1;
            JSONObject res = null;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/vnd+sf+jfb");
                con.setRequestProperty("Accept", "application/vnd+sf+jfb");
                con.setDoOutput(true);
                con.setUseCaches(false);
                byte[] data;
                try (ByteArrayWriter bw = new ByteArrayWriter(512)) {
                    // The zeroed first XOR_FB1_HEADER_LEN bytes are the slot the header goes into;
                    // the body after it is scrambled in place.
                    bw.write(new byte[XOR_FB1_HEADER_LEN]);
                    bw.write(body);
                    data = bw.toByteArray();
                }
                ByteArrayHelper.encodeXorFB1(data, 0, data, XOR_FB1_HEADER_LEN, data, XOR_FB1_HEADER_LEN, data.length - XOR_FB1_HEADER_LEN, new Random());
                try (OutputStream os = con.getOutputStream()) {
                    os.write(data);
                }
                status = con.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    byte[] reply = StreamHelper.dumpStreamAsByteArray(con.getInputStream(), con.getContentLength(), 512);
                    // The reply carries its own header in front; the body is unscrambled in place,
                    // and the header bytes are skipped when reading the text.
                    ByteArrayHelper.decodeXorFB1(reply, XOR_FB1_HEADER_LEN, reply, XOR_FB1_HEADER_LEN, reply.length - XOR_FB1_HEADER_LEN, reply, 0);
                    res = new JSONObject(StringHelper.newStringUTF8(reply, XOR_FB1_HEADER_LEN, reply.length - XOR_FB1_HEADER_LEN));
                }
            } catch (Throwable t) {
                AppEnv.log("[net] " + url + " err:" + t.getMessage());
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            final int s = status;
            final JSONObject r = res;
            final long used = System.currentTimeMillis() - start;
            // The callback always runs on the main thread, even after an error, so it must check
            // status and handle a null res.
            StreamUtils.mainHandler.post(() -> cb.invoke(s, r, used));
        });
    }
}
