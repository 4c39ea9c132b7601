/*
 * Checks what MainActivity's installed WebViewClient answers by calling it directly with
 * hand-built WebResourceRequests. The answer is either a response tagged MISS, HIT, REVALIDATED,
 * STALE or BYPASS, or null to leave the request to the WebView. Before each test, launch starts a
 * loopback HttpServer on a free port and builds the activity; tests then change the server's
 * status, headers, body and framing between calls. Stored files are located by recomputing their
 * names from the SHA-256 of the request URL. The server fields are volatile or copy-on-write
 * because the handler runs on server threads while assertions run on the test thread.
 */
package com.valrimex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches MainActivity under Robolectric, whose WebView neither fetches nor renders, and plays the
 * WebView's part by handing requests to the client that MainActivity installed. A local HttpServer
 * is the site; each test sets what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Size boundary probed by the size test: 12 × 1024 × 1024 = 12,582,912 bytes is expected to be
     * stored, and one byte more is refused.
     */
    private static final int LIMIT = 12 * 1024 * 1024;
    /**
     * 3,600,000 ms; expected freshness lifetimes are built from it, e.g. 6 hours = 21,600,000 ms.
     */
    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final byte[] BODY = "body{color:red}".getBytes(UTF_8);

    /**
     * Request headers of every exchange in arrival order; its size counts how many requests
     * actually reached the network.
     */
    private final List<Headers> received = new CopyOnWriteArrayList<>();
    /**
     * The fake site's answer is read afresh by the handler on each exchange, so one URL can first
     * be cached and then revalidated, failed or made uncacheable.
     */
    private volatile int status = 200;
    private volatile Map<String, String> headers = Map.of("Content-Type", "text/css");
    private volatile byte[] body = BODY;
    /**
     * When true the handler declares length 0, which HttpServer sends as a chunked stream, so the
     * cache cannot learn the size up front and must count while reading.
     */
    private volatile boolean chunked;
    private HttpServer server;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            headers.forEach(exchange.getResponseHeaders()::add);
            // For HttpServer, -1 means no body, which a 304 must have; 0 means chunked; any other
            // value is sent as Content-Length.
            exchange.sendResponseHeaders(status, status == 304 ? -1 : chunked ? 0 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (status != 304) output.write(body);
            } catch (IOException clientGaveUp) {
                // The cache stops reading a body whose declared length is over its limit.
            }
        });
        server.start();
        // setup() drives onCreate through resume, so on return the WebView is the content view and
        // its loadUrl call has been recorded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content frame's only child is the WebView passed to setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow keeps the client given to setWebViewClient; the tests call it in place of the
        // WebView's own loading.
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stop() {
        // Zero-second delay closes the server at once; the next test starts its own on a new port.
        server.stop(0);
    }

    @Test
    public void startShowsHomePageInWebViewWithCacheClient() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // loadUrl received the value of the home_url string resource.
        assertEquals("http://localhost:8000/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(client);
    }

    @Test
    public void servesStaticAssetFetchedOnceThenFromCache() throws Exception {
        // The cookie lives only in the platform CookieManager, since request() puts no Cookie
        // header on the request, yet it is expected on the network request.
        CookieManager.getInstance().setCookie(url("/app.css"), "session=abc");
        WebResourceResponse first = get("/app.css");
        assertEquals("MISS", cacheStatus(first));
        assertArrayEquals(BODY, first.getData().readAllBytes());
        Headers sent = received.get(0);
        assertEquals("TestAgent", sent.getFirst("User-Agent"));
        assertEquals("http://localhost/page", sent.getFirst("Referer"));
        assertEquals("session=abc", sent.getFirst("Cookie"));

        WebResourceResponse second = get("/app.css");
        assertEquals("HIT", cacheStatus(second));
        assertArrayEquals(BODY, second.getData().readAllBytes());
        // Still a single exchange: the HIT came from disk because the default freshness for CSS
        // without Cache-Control had not run out.
        assertEquals(1, received.size());
    }

    @Test
    public void revalidatesExpiredCopyAndDropsItOnUncacheable304() throws Exception {
        // max-age=0 makes the copy expire at once, and the ETag and Last-Modified values are
        // expected back as validators.
        headers = Map.of("Content-Type", "text/css", "Cache-Control", "max-age=0",
                "ETag", "\"v1\"", "Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
        assertEquals("MISS", cacheStatus(get("/app.css")));
        // The short sleep moves the clock past freshUntil, which under max-age=0 equals savedAt.
        Thread.sleep(5);
        status = 304;
        // The 304 carries no body, so the bytes checked below come from the stored copy.
        headers = Map.of("Cache-Control", "max-age=0");
        WebResourceResponse revalidated = get("/app.css");
        assertEquals("REVALIDATED", cacheStatus(revalidated));
        assertArrayEquals(BODY, revalidated.getData().readAllBytes());
        assertEquals("\"v1\"", received.get(1).getFirst("If-None-Match"));
        assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", received.get(1).getFirst("If-Modified-Since"));

        Thread.sleep(5);
        // Status is still 304, now with no-store: the cache is expected to delete its copy and
        // return null.
        headers = Map.of("Cache-Control", "no-store");
        assertNull(get("/app.css"));
        assertFalse(stored("/app.css").exists());
    }

    @Test
    public void fallsBackToStaleCopyOnServerErrorOrUnreachableServer() throws Exception {
        headers = Map.of("Content-Type", "text/css", "Cache-Control", "max-age=0");
        assertEquals("MISS", cacheStatus(get("/app.css")));
        Thread.sleep(5);
        // A 503 falls back to the stored copy; a URL with no copy gets null.
        status = 503;
        WebResourceResponse stale = get("/app.css");
        assertEquals("STALE", cacheStatus(stale));
        assertArrayEquals(BODY, stale.getData().readAllBytes());
        assertNull(get("/other.css"));

        // With the server gone the connection fails, and the stale copy is still served.
        server.stop(0);
        assertEquals("STALE", cacheStatus(get("/app.css")));
    }

    @Test
    public void bypassesUncacheableResponseAndRemovesOlderCopy() throws Exception {
        // Each marker is checked against a freshly cached copy: the body is passed through as
        // BYPASS and the stored file is removed.
        for (Map<String, String> uncacheable : List.of(
                Map.of("Cache-Control", "no-store"), Map.of("Cache-Control", "private"),
                Map.of("Set-Cookie", "a=b"), Map.of("Vary", "Cookie"), Map.of("Vary", "*"))) {
            headers = Map.of("Content-Type", "text/css", "Cache-Control", "max-age=0");
            assertEquals("MISS", cacheStatus(get("/app.css")));
            Thread.sleep(5);
            // HashMap because Map.of is immutable and Content-Type still has to be added.
            headers = new HashMap<>(uncacheable);
            headers.put("Content-Type", "text/css");
            WebResourceResponse bypass = get("/app.css");
            assertEquals(uncacheable.toString(), "BYPASS", cacheStatus(bypass));
            assertArrayEquals(BODY, bypass.getData().readAllBytes());
            assertFalse(uncacheable.toString(), stored("/app.css").exists());
        }
    }

    @Test
    public void leavesOtherRequestsToWebView() throws Exception {
        // Cases left to the WebView: a POST, an extension outside the cached set, a non-HTTP
        // scheme, a CSS URL answered as HTML, and a 404.
        assertNull(request("POST", url("/app.css")));
        assertNull(get("/index.html"));
        assertNull(request("GET", "ftp://localhost/app.css"));
        headers = Map.of("Content-Type", "text/html");
        assertNull(get("/app.css"));
        status = 404;
        headers = Map.of("Content-Type", "text/css");
        assertNull(get("/missing.css"));
        // None of the cases above left any file in the cache directory.
        assertEquals(0, new File(activity.getFilesDir(), "web-static-v3").list().length);
    }

    @Test
    public void cleansUpLegacyDirectoryAndLongUnusedPairsAtStart() throws Exception {
        File legacy = new File(activity.getFilesDir(), "web-static-v2");
        assertTrue(legacy.mkdirs());
        assertTrue(new File(legacy, "old.data").createNewFile());
        File directory = new File(activity.getFilesDir(), "web-static-v3");
        File unused = new File(directory, "unused.data");
        File unusedMeta = new File(directory, "unused.properties");
        File recent = new File(directory, "recent.data");
        for (File file : new File[] {unused, unusedMeta, recent}) assertTrue(file.createNewFile());
        // Dated 181 days back, old enough to be removed, while recent.data keeps its current time
        // and must survive.
        assertTrue(unused.setLastModified(System.currentTimeMillis() - 181L * 24L * HOUR_MS));

        // A second activity builds a second cache, whose start-up cleanup runs.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Cleanup happens off the test thread, so this polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && (legacy.exists() || unusedMeta.exists()); i++) Thread.sleep(50);
        assertFalse(legacy.exists());
        assertFalse(unused.exists());
        // The .properties file of the aged .data file goes with it, matched by the shared name
        // stem.
        assertFalse(unusedMeta.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void freshnessFollowsCacheControlWithinTypeLimits() throws Exception {
        // Each row gives a path, a Cache-Control value or null, and the expected freshUntil −
        // savedAt. JS defaults to 6 h and WebP to 7 days, and JS is capped at 24 h. no-cache
        // overrides max-age to 0, a quoted 60 gives 60,000 ms, and a negative age clamps to 0.
        Object[][] cases = {
                {"/default.js", null, 6L * HOUR_MS},
                {"/default.webp", null, 7L * 24L * HOUR_MS},
                {"/capped.js", "max-age=999999", 24L * HOUR_MS},
                {"/revalidate.js", "max-age=600, no-cache", 0L},
                {"/quoted.js", "max-age=\"60\"", 60000L},
                {"/negative.js", "max-age=-5", 0L},
        };
        for (Object[] c : cases) {
            String path = (String) c[0];
            String type = path.endsWith(".js") ? "application/javascript" : "image/webp";
            headers = c[1] == null ? Map.of("Content-Type", type)
                    : Map.of("Content-Type", type, "Cache-Control", (String) c[1]);
            assertEquals(path, "MISS", cacheStatus(get(path)));
            Properties record = new Properties();
            try (FileInputStream input = new FileInputStream(stored(path, ".properties"))) {
                record.load(input);
            }
            // The lifetime is read from the metadata file the cache writes next to the body.
            assertEquals(path, (long) c[2], Long.parseLong(record.getProperty("freshUntil"))
                    - Long.parseLong(record.getProperty("savedAt")));
        }
    }

    @Test
    public void bodyTypeMustMatchExtension() throws Exception {
        // Accepted pairs include a CSS body with no Content-Type, charset parameters, woff2 served
        // as application/font-woff and ttf served as application/octet-stream.
        String[][] accepted = {
                {"/a.css", null}, {"/a.js", "text/javascript; charset=utf-8"},
                {"/a.woff", "font/woff"}, {"/a.woff2", "application/font-woff"},
                {"/a.ttf", "application/octet-stream"}, {"/a.otf", "font/otf"},
                {"/a.webp", "image/webp"},
        };
        for (String[] c : accepted) {
            headers = c[1] == null ? Map.of() : Map.of("Content-Type", c[1]);
            WebResourceResponse response = get(c[0]);
            assertEquals(c[0], "MISS", cacheStatus(response));
            // CSS and JS responses carry UTF-8 as encoding; fonts and images have none.
            assertEquals(c[0], c[0].endsWith(".css") || c[0].endsWith(".js") ? "UTF-8" : null,
                    response.getEncoding());
        }
        // A type that does not fit the extension is neither served nor stored.
        String[][] rejected = {{"/b.js", "text/html"}, {"/b.webp", "image/png"}, {"/b.woff", "text/plain"}};
        for (String[] c : rejected) {
            headers = Map.of("Content-Type", c[1]);
            assertNull(c[0], get(c[0]));
            assertFalse(c[0], stored(c[0]).exists());
        }
    }

    @Test
    public void bodiesOverSizeLimitAreNotServedOrStored() throws Exception {
        // Streamed with no declared size, a body of exactly LIMIT bytes is accepted and LIMIT + 1
        // is refused while counting.
        chunked = true;
        body = new byte[LIMIT];
        assertEquals("MISS", cacheStatus(get("/exact.css")));
        body = new byte[LIMIT + 1];
        assertNull(get("/streamed.css"));
        // With a declared length over the limit the cache gives up before the body; the handler's
        // catch absorbs the dropped connection.
        chunked = false;
        assertNull(get("/declared.css"));
        assertFalse(stored("/streamed.css").exists());
        assertFalse(stored("/declared.css").exists());
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private WebResourceResponse get(String path) {
        return request("GET", url(path));
    }

    private WebResourceResponse request(String method, String url) {
        // Only the URL, method and two headers vary: every request is a non-main-frame,
        // non-redirect request without a gesture.
        return client.shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() {
                return Map.of("User-Agent", "TestAgent", "Referer", "http://localhost/page");
            }
        });
    }

    /** The value of the cache-status header that CacheEntry.toResponse sets. */
    private static String cacheStatus(WebResourceResponse response) {
        // Takes the first header whose name starts with "X-"; get() throws if none exists, and a
        // null response already fails on getResponseHeaders.
        return response.getResponseHeaders().entrySet().stream()
                .filter(header -> header.getKey().startsWith("X-")).findFirst().get().getValue();
    }

    private File stored(String path) throws Exception {
        return stored(path, ".data");
    }

    private File stored(String path, String suffix) throws Exception {
        // Recomputes the stored name as the lowercase hex of SHA-256 over the full URL, 64
        // characters, plus the suffix, inside web-static-v3.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url(path).getBytes(UTF_8));
        return new File(new File(activity.getFilesDir(), "web-static-v3"), HexFormat.of().formatHex(digest) + suffix);
    }
}
