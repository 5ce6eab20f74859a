package com.evdaro.trms;

import android.app.Activity;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A small HTTP server inside the tests, on this machine only, at the port of the trms.host
 * setting that the build gives the tests: each test says what a path answers and reads back what
 * was asked.
 */
public class TestServer {
    private static TestServer instance;

    public final String base;
    private final List<Object[]> rules = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> rawRequests = new CopyOnWriteArrayList<>();

    private TestServer() throws IOException {
        base = System.getProperty("trms.host");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", new java.net.URL(base).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server, emptied of earlier rules and requests; also forgets DataHelper's database. */
    public static synchronized TestServer start() throws Exception {
        if (instance == null) {
            instance = new TestServer();
        }
        instance.rules.clear();
        instance.requests.clear();
        instance.rawRequests.clear();
        Field db = Class.forName("com.evdaro.trms.db.DataHelper").getDeclaredField("dbHelper");
        db.setAccessible(true);
        db.set(null, null);
        return instance;
    }

    /** path (below /v2.0) answers body to requests whose decoded query holds queryPart. */
    public void answer(String path, String queryPart, byte[] body) {
        rules.add(0, new Object[] {path, queryPart, body});
    }

    public void answer(String path, String queryPart, String body) {
        answer(path, queryPart, body.getBytes(StandardCharsets.UTF_8));
    }

    public void answer(String path, String body) {
        answer(path, "", body);
    }

    /** Decoded path?query of each request to path, oldest first. */
    public List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        for (String request : requests) {
            if (request.startsWith(path + "?") || request.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** The value of name in the first request to path, its query split at "&" and decoded as a server does. */
    public String param(String path, String name) throws IOException {
        for (String request : rawRequests) {
            if (request.startsWith(path + "?")) {
                for (String pair : request.substring(path.length() + 1).split("&")) {
                    if (pair.startsWith(name + "=")) {
                        return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                    }
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/v2\\.0", "");
        String query = ex.getRequestURI().getRawQuery() == null ? ""
                : URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8");
        requests.add(query.isEmpty() ? path : path + "?" + query);
        rawRequests.add(path + "?" + ex.getRequestURI().getRawQuery());
        byte[] body = null;
        for (Object[] rule : rules) {
            if (rule[0].equals(path) && query.contains((String) rule[1])) {
                body = (byte[]) rule[2];
                break;
            }
        }
        int status = body == null ? 404 : 200;
        body = body == null ? new byte[0] : body;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (status == 200 && range != null) {
            String[] ends = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(ends[0]);
            int to = Math.min(Integer.parseInt(ends[1]), body.length - 1);
            body = Arrays.copyOfRange(body, from, to + 1);
            status = 206;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The pool that runs the app's HttpUtils requests. */
    static ThreadPoolExecutor http() throws Exception {
        Field pool = HttpUtils.class.getDeclaredField("EXECUTOR");
        pool.setAccessible(true);
        return (ThreadPoolExecutor) pool.get(null);
    }

    /**
     * Starts screen and closes it at once, then runs what its lists started: their delayed loads
     * and the failed answers that come after it is gone.
     */
    public static void leaveAtOnce(Class<? extends Activity> screen) throws Exception {
        Robolectric.buildActivity(screen).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        finishRequests();
    }

    /** Waits for the HttpUtils requests under way and runs their answers, so none reaches the next test. */
    public static void finishRequests() throws Exception {
        final ThreadPoolExecutor http = http();
        waitFor(() -> http.getCompletedTaskCount() == http.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, as background requests and tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached in 10 s");
    }
}
