/*
 * Stand-in for the app's own server (the API host in TorteTor): a small HTTP server on 127.0.0.1
 * that keeps accounts, sessions, pages, posts, comments, likes, follows, notifications, uploads and
 * subscriptions in memory and answers the app's calls in the shapes and status codes it reads.
 * It never grants a subscription or a purchase by itself; without one, an account has a small daily
 * quota of posts, comments and searches (429 past it).
 */
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * The app's server in tests and the start harness: start(), point "tortetor.api.url" at baseUrl(),
 * close(). Only a test's {@link #seedSubscription} creates a subscription.
 */
public final class StubServer {
    /** Posts, comments and searches an account without an active subscription may make per day. */
    public static final int DAILY_QUOTA = 5;
    private final Store store = new Store();
    private final List<String> requests = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start() { return start(0); }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not bind 127.0.0.1:" + port, e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The calls received so far, as "METHOD /path?query", oldest first. */
    public List<String> requests() {
        synchronized (store) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Seeds a store subscription, as the billing provider would have recorded it: its purchase token
     * doubles as original_transaction_id; userId links it to an account (null: not linked).
     */
    public void seedSubscription(String transactionId, String app, String product, long expiresMs, String userId) {
        synchronized (store) {
            store.subs.put(transactionId, new Store.Sub(transactionId, app, product, expiresMs, userId));
        }
    }

    /** The language the account's app last sent (login, sign-up), or null. */
    public String language(String userId) {
        synchronized (store) {
            return store.accounts.get(userId).language;
        }
    }

    /** Adds a business or locality page (they come from places data the app never creates); returns its id. */
    public String addPage(String type, String name, double latitude, double longitude) {
        synchronized (store) {
            Store.Page p = store.addPage(type, name);
            p.lat = latitude;
            p.lng = longitude;
            return p.id;
        }
    }

    /** Sets an account's roles ("admin", "moderator" or ""), which only staff tools set on the real server. */
    public void setRoles(String userId, String roles) {
        synchronized (store) {
            store.accounts.get(userId).roles = roles;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req.Reply reply;
        try {
            Req r = new Req(ex, store);
            synchronized (store) {
                requests.add(r.method + " " + r.target);
                Object out = route(r);
                // Unknown routes are 404, never 405: the app reads 405 as "verify your e-mail".
                reply = out == null ? Req.fail(404, "NotFound").reply
                        : out instanceof Req.Reply ? (Req.Reply) out : Req.json(200, (JSONObject) out);
            }
        } catch (Req.Fail f) {
            reply = f.reply;
        } catch (Exception e) {
            reply = Req.json(500, Store.obj("error", e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.data.length == 0 ? -1 : reply.data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.data);
        }
    }

    private Object route(Req r) throws Exception {
        switch (r.seg(0)) {
            case "auth": case "account": case "checkin": case "error": case "ping": case "subscription":
                return r.is("GET", "checkin", "nearby") ? PageRoutes.handle(store, r) : AccountRoutes.handle(store, r);
            case "me":
                return r.seg(1).equals("feed") || r.seg(1).equals("notifications") ? ContentRoutes.handle(store, r)
                        : AccountRoutes.handle(store, r);
            case "post": case "posts": case "comment": case "comments": case "notification": case "notifications":
                return ContentRoutes.handle(store, r);
            case "page": case "pages": case "event": case "search":
                return PageRoutes.handle(store, r);
            default:
                return null;
        }
    }
}
