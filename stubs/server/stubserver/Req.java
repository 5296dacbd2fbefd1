package stubserver;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

/** One request to the stand-in server: path segments, query, body fields, uploaded files and the caller. */
final class Req {
    final String method, target;
    final String[] seg;
    final Map<String, String> query = new HashMap<>();
    JSONObject body = new JSONObject();
    /** Uploaded files in part order (file0, file1, ...); multipart text parts land in body. */
    final List<Store.Media> files = new ArrayList<>();
    private final String authorization;
    private final Store store;

    Req(HttpExchange ex, Store store) throws IOException {
        this.store = store;
        method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        // The app puts search text into the path unencoded: non-ASCII text arrives as raw UTF-8 bytes.
        target = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), rawQuery = q < 0 ? null : target.substring(q + 1);
        seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(Req::decode).toArray(String[]::new);
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        authorization = ex.getRequestHeaders().getFirst("Authorization");
        // The app's "validation", "timestamp" and "device" headers are accepted unchecked: they are
        // signed with a salt only the real server knows.
        byte[] data = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            multipart(data, type.substring(type.indexOf("boundary=") + 9));
        } else if (data.length > 0) {
            try {
                body = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw fail(400, "InvalidJson");
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Whether this is the given method on a path of exactly these segments ("*" matches any one). */
    boolean is(String m, String... pattern) {
        if (!method.equals(m) || pattern.length != seg.length) return false;
        for (int i = 0; i < pattern.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) return false;
        return true;
    }

    String seg(int i) { return i < seg.length ? seg[i] : ""; }

    /** A body field as text, or null when absent. */
    String str(String key) { return body.has(key) && !body.isNull(key) ? body.optString(key) : null; }

    /** Basic credentials as {user, secret}, or null. */
    String[] basic() {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        try {
            String s = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int i = s.indexOf(':');
            return i < 0 ? null : new String[] {s.substring(0, i), s.substring(i + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The logged-in caller (Basic user_id:session_token), null when none is sent; a stale session is a 401. */
    Store.Account viewer() {
        if (authorization == null) return null;
        String[] b = basic();
        Store.Account a = b == null ? null : store.accounts.get(b[0]);
        if (a == null || !a.id.equals(store.sessions.get(b[1]))) throw fail(401, "NotLoggedIn");
        return a;
    }

    Store.Account me() {
        Store.Account a = viewer();
        if (a == null) throw fail(401, "NotLoggedIn");
        return a;
    }

    /** The caller, who must be logged in and not locked (403 with "locked", as the app reads it). */
    Store.Account writer() {
        Store.Account a = me();
        if (a.isLocked()) throw new Fail(403, Store.obj("error", "AccountLocked", "locked", a.locked));
        return a;
    }

    private void multipart(byte[] data, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i + delim.length <= data.length; i++) {
            int j = 0;
            while (j < delim.length && data[i + j] == delim[j]) j++;
            if (j == delim.length) { marks.add(i); i += delim.length - 1; }
        }
        for (int k = 0; k + 1 < marks.size(); k++) {
            int start = marks.get(k) + delim.length, end = marks.get(k + 1);
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            String part = new String(data, start, end - start, StandardCharsets.ISO_8859_1);
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            int from = start + head + 4, to = end;
            if (endsWithCrlf(data, from, to)) to -= 2;
            // The app writes one more CRLF before the closing delimiter.
            boolean last = end + delim.length + 1 < data.length && data[end + delim.length] == '-' && data[end + delim.length + 1] == '-';
            if (last && endsWithCrlf(data, from, to)) to -= 2;
            byte[] content = Arrays.copyOfRange(data, from, to);
            String name = param(headers, "name");
            if (param(headers, "filename") != null) {
                files.add(new Store.Media(mediaType(content, headers), content));
            } else if (name != null) {
                Store.put(body, name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static boolean endsWithCrlf(byte[] d, int from, int to) {
        return to - from >= 2 && d[to - 2] == '\r' && d[to - 1] == '\n';
    }

    private static String param(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) i = headers.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static String mediaType(byte[] c, String headers) {
        if (c.length > 2 && (c[0] & 0xff) == 0xff && (c[1] & 0xff) == 0xd8) return "image/jpeg";
        if (c.length > 4 && (c[0] & 0xff) == 0x89 && c[1] == 'P' && c[2] == 'N' && c[3] == 'G') return "image/png";
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-type:")) {
                String t = line.substring(13).trim();
                if (t.contains("/")) return t;
            }
        }
        return "application/octet-stream";
    }

    // ---- replies

    static final class Reply {
        final int code;
        final String type;
        final byte[] data;
        Reply(int code, String type, byte[] data) { this.code = code; this.type = type; this.data = data; }
    }

    /** An error reply thrown from anywhere in a route. */
    static final class Fail extends RuntimeException {
        final Reply reply;
        Fail(int code, JSONObject body) {
            super(null, null, false, false);
            reply = json(code, body);
        }
    }

    static Fail fail(int code, String error) { return new Fail(code, Store.obj("error", error)); }

    static Reply json(int code, JSONObject o) {
        return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A stored image or video; 404 (which the app reads as "none") when there is none. */
    static Reply media(Store.Media m) {
        if (m == null) throw fail(404, "NotFound");
        return new Reply(200, m.type, m.data);
    }
}
