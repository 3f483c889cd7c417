// Stand-in for the maker's DA ad server (host das.example / test-das.example); it is not the real
// server. A small HTTP server on a loopback address that answers DaController's and DAManager's
// requests from a JSON data file (see stubs/das-data.json), for tests and local runs.
package com.sf.flat.host;

import com.sf.flat.support.utils.ByteArrayHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.sf.flat.support.utils.ByteArrayHelper.XOR_FB1_HEADER_LEN;

public class DaServer {
    // the init reply's parts taken from the data file
    private static final String[] INIT_KEYS = {"f", "cfg", "c0", "c1", "c2", "c3", "c4", "pc"};

    // "path json" of each request, in arrival order
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final JSONObject data;
    private final Random random = new Random();
    private int sessionCount;
    private long showId = 1000;
    private int tokenCount;

    private DaServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static DaServer start(int port, String dataFile) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DaServer das = new DaServer(http, data);
        http.createContext("/", das::handle);
        http.start();
        return das;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        try {
            out = answer(exchange);
        } catch (Throwable e) {
            System.out.println("[das] error " + e);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd+sf+jfb");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // decodes the request, records it and encodes the reply: 8-byte header, then the FB1-scrambled JSON
    private byte[] answer(HttpExchange exchange) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = "";
        if (body.length >= XOR_FB1_HEADER_LEN) {
            ByteArrayHelper.decodeXorFB1(body, XOR_FB1_HEADER_LEN, body, XOR_FB1_HEADER_LEN, body.length - XOR_FB1_HEADER_LEN, body, 0);
            text = new String(body, XOR_FB1_HEADER_LEN, body.length - XOR_FB1_HEADER_LEN, StandardCharsets.UTF_8);
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/das/")) {
            path = path.substring(5);
        }
        System.out.println("[das] " + path + " " + text);
        requests.add(path + " " + text);
        JSONObject req;
        try {
            req = new JSONObject(text);
        } catch (JSONException e) {
            req = new JSONObject();
        }
        byte[] json = reply(path, req).toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[XOR_FB1_HEADER_LEN + json.length];
        System.arraycopy(json, 0, out, XOR_FB1_HEADER_LEN, json.length);
        synchronized (random) {
            ByteArrayHelper.encodeXorFB1(out, 0, out, XOR_FB1_HEADER_LEN, out, XOR_FB1_HEADER_LEN, json.length, random);
        }
        return out;
    }

    private synchronized JSONObject reply(String path, JSONObject req) throws JSONException {
        JSONObject res = new JSONObject();
        res.put("r", "OK");
        switch (path) {
            case "a/i/":
                sessionCount++;
                res.put("sid", "sid" + sessionCount);
                res.put("u", "u" + sessionCount);
                for (String key : INIT_KEYS) {
                    if (data.has(key)) {
                        res.put(key, data.get(key));
                    }
                }
                break;
            case "a/b/":
                res.put("p", ++showId);
                break;
            case "a/i0/":
                res.put("pt", "pt" + (++tokenCount));
                break;
            case "idl/":
                res.put("v5", data.optString("v5"));
                res.put("c5", data.optJSONObject("c5"));
                break;
            case "a/tenc/b/":
            case "a/sigm/b/":
                res.put("bt", "bt" + (++tokenCount));
                res.put("e", bidPrice(req));
                break;
            default:
                break;
        }
        return res;
    }

    // the data file's price for the requested code, else the floor of the request's first imp
    private double bidPrice(JSONObject req) {
        JSONObject bids = data.optJSONObject("bids");
        String code = req.optString("ak");
        if (bids != null && bids.has(code)) {
            return bids.optDouble(code);
        }
        JSONObject d = req.optJSONObject("d");
        JSONArray imp = d != null ? d.optJSONArray("imp") : null;
        JSONObject first = imp != null ? imp.optJSONObject(0) : null;
        return first != null ? first.optDouble("bidfloor", 0) : 0;
    }
}
