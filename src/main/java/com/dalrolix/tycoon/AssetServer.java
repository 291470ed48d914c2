/*
 * Answers the page's requests for the game host from the app's assets, so the game loads with no
 * network. MainActivity's GameClient hands it every request for game.local and returns its
 * response to the WebView. It always answers (404 for a missing file, 500 when reading fails),
 * so the WebView never goes to the network for the game host. Byte ranges are served because the
 * page's media elements ask for them.
 */
package com.dalrolix.tycoon;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import com.dalrolix.tycoon.net.NetLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AssetServer {

    /** The types a web game uses, by file extension. */
    private static final Map<String, String> MIME = new HashMap<>();
    static {
        String[] table = {
                "html", "text/html", "js", "text/javascript", "css", "text/css",
                "json", "application/json", "png", "image/png", "jpg", "image/jpeg",
                "gif", "image/gif", "svg", "image/svg+xml", "webp", "image/webp",
                "mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav",
                "woff", "font/woff", "woff2", "font/woff2"};
        for (int i = 0; i < table.length; i += 2) MIME.put(table[i], table[i + 1]);
    }

    /** Only a single range from a first byte, with or without a last one, is served as such. */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final AssetManager assets;

    AssetServer(AssetManager assets) {
        this.assets = assets;
    }

    WebResourceResponse serve(String method, String path, Map<String, String> headers) {
        boolean head = "HEAD".equalsIgnoreCase(method);
        if (!head && !"GET".equalsIgnoreCase(method)) {
            return error(405, "Method Not Allowed");
        }
        String name = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        if (name.isEmpty() || name.endsWith("/")) name += "index.html";

        byte[] data;
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            data = out.toByteArray();
        } catch (FileNotFoundException e) {
            return error(404, "Not Found");
        } catch (IOException e) {
            NetLog.e("asset read failed: " + name, e);
            return error(500, "Internal Server Error");
        }

        int dot = name.lastIndexOf('.');
        String mime = MIME.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mime == null) mime = "application/octet-stream";
        // Text types are decoded as UTF-8; binary ones get no encoding.
        String encoding = mime.startsWith("text/") || mime.endsWith("json")
                || mime.endsWith("xml") ? "UTF-8" : null;

        Map<String, String> out = new HashMap<>();
        out.put("Accept-Ranges", "bytes");
        int status = 200;
        String reason = "OK";
        String range = null;
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if ("Range".equalsIgnoreCase(h.getKey())) range = h.getValue();
            }
        }
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            long first = Long.parseLong(m.group(1));
            long last = m.group(2).isEmpty() ? data.length - 1
                    : Math.min(Long.parseLong(m.group(2)), data.length - 1);
            if (first >= data.length || first > last) {
                WebResourceResponse r = error(416, "Range Not Satisfiable");
                r.getResponseHeaders().put("Content-Range", "bytes */" + data.length);
                return r;
            }
            out.put("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
            byte[] part = new byte[(int) (last - first + 1)];
            System.arraycopy(data, (int) first, part, 0, part.length);
            data = part;
            status = 206;
            reason = "Partial Content";
        }
        out.put("Content-Length", String.valueOf(data.length));
        // HEAD gets the same status and headers with no body.
        return new WebResourceResponse(mime, encoding, status, reason, out,
                new ByteArrayInputStream(head ? new byte[0] : data));
    }

    private static WebResourceResponse error(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                new HashMap<String, String>(), new ByteArrayInputStream(reason.getBytes()));
    }
}
