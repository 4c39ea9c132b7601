/*
 * Serves WebView GET requests for stylesheets, scripts, fonts and webp images from a disk cache in
 * the app files directory, and fetches them over HttpURLConnection when no fresh copy exists. Each
 * URL maps to a pair of files named by its SHA-256: a .data body and a .properties record holding
 * the fresh and stale deadlines, MIME type, encoding, CORS origin and validators. intercept
 * returns a fresh copy directly, or revalidates it, stores a new body, or falls back to a stale
 * copy on server or network failure. A null result leaves the request to the WebView. The
 * constructor starts a daemon thread that removes the old directory and trims the cache, and that
 * thread can run at the same time as intercept.
 */
package com.valrimex.app;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class StaticAssetCache {
    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final long DAY_MS = 24L * HOUR_MS;
    /**
     * A body larger than this is never stored or served by this class, whether the limit is seen
     * in Content-Length or only while reading.
     */
    private static final int MAX_RESOURCE_BYTES = 12 * 1024 * 1024;
    /**
     * The total is enforced only by trimCache, which runs once per instance, so the cache can grow
     * past it until the next construction.
     */
    private static final long MAX_CACHE_BYTES = 256L * 1024L * 1024L;
    /**
     * "Code" means every cacheable type except webp; these set the freshness used when
     * Cache-Control is absent and the cap on max-age.
     */
    private static final long DEFAULT_CODE_FRESH_MS = 6L * HOUR_MS;
    private static final long MAX_CODE_FRESH_MS = 24L * HOUR_MS;
    private static final long DEFAULT_IMAGE_FRESH_MS = 7L * DAY_MS;
    private static final long MAX_IMAGE_FRESH_MS = 30L * DAY_MS;
    /**
     * Limits how long a copy may be served as STALE after a failure, and how long an unused .data
     * file survives trimCache.
     */
    private static final long MAX_STALE_MS = 180L * DAY_MS;

    private final File cacheDirectory;
    private final File legacyCacheDirectory;

    StaticAssetCache(Context context) {
        cacheDirectory = new File(context.getFilesDir(), "web-static-v3");
        legacyCacheDirectory = new File(context.getFilesDir(), "web-static-v2");
        // The result of mkdirs is ignored; if the directory is missing, writes fail inside
        // writeEntry and every request becomes an uncached fetch.
        if (!cacheDirectory.exists()) cacheDirectory.mkdirs();
        // Cleanup runs off the calling thread, so files can disappear between a listing here and a
        // read in intercept; readEntry turns that case into a miss.
        Thread cleaner = new Thread(() -> {
            deleteLegacyCache();
            trimCache();
        }, "ACGCloud-cache-cleanup");
        cleaner.setDaemon(true);
        cleaner.start();
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) return null;
        String url = request.getUrl().toString();
        if (!isCacheable(url)) return null;

        // The key hashes the full URL including its query, so app.js?v=1 and app.js?v=2 are stored
        // separately.
        String key = sha256(url);
        File data = new File(cacheDirectory, key + ".data");
        File meta = new File(cacheDirectory, key + ".properties");
        CacheEntry cached = readEntry(data, meta);
        long now = System.currentTimeMillis();
        // Example: a .js saved without Cache-Control gets freshUntil = savedAt + 6h, so a request
        // five hours later is a HIT with no network call.
        if (cached != null && now <= cached.freshUntil) return cached.toResponse("HIT");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            // Asking for identity keeps the stored bytes equal to the decoded body and makes
            // getContentLength comparable to MAX_RESOURCE_BYTES.
            connection.setRequestProperty("Accept-Encoding", "identity");

            Map<String, String> headers = request.getRequestHeaders();
            String userAgent = headers.get("User-Agent");
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            String referer = headers.get("Referer");
            if (referer != null) connection.setRequestProperty("Referer", referer);
            // Cookies come from the WebView cookie store, so the fetch carries the same session as
            // a page load would.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // Validators are sent only when a copy exists; a 304 without a copy falls to the
            // non-2xx branch and returns null.
            if (cached != null && cached.etag != null) {
                connection.setRequestProperty("If-None-Match", cached.etag);
            }
            if (cached != null && cached.lastModified != null) {
                connection.setRequestProperty("If-Modified-Since", cached.lastModified);
            }

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                // Freshness is taken from the 304's own Cache-Control, so a 304 without that
                // header restarts the default window.
                long freshness = freshnessMs(url, connection.getHeaderField("Cache-Control"));
                connection.disconnect();
                // A 304 marked no-store or private removes the stored pair instead of extending
                // it.
                if (freshness < 0) {
                    deletePair(data);
                    return null;
                }
                // Both the fresh and stale windows restart from now, while the body and validators
                // are kept.
                cached = cached.withFreshness(now, freshness);
                writeEntry(cached, data, meta);
                return cached.toResponse("REVALIDATED");
            }
            if (status < 200 || status >= 300) {
                connection.disconnect();
                // Only 5xx may fall back to a stale copy; 4xx and 3xx return null and leave the
                // stored pair on disk.
                return status >= 500 ? staleResponse(cached, now) : null;
            }
            // getContentLength gives -1 when the length is unknown, so this check only catches
            // sizes that are declared; readLimited enforces the limit while reading.
            int declaredLength = connection.getContentLength();
            if (declaredLength > MAX_RESOURCE_BYTES) {
                connection.disconnect();
                return null;
            }
            byte[] body = readLimited(connection, MAX_RESOURCE_BYTES);
            if (body == null) {
                connection.disconnect();
                return null;
            }

            String mime = resolveMimeType(url, connection.getContentType());
            // A body whose type does not match the extension, such as an HTML page served at a .js
            // path, is neither returned nor stored.
            if (!matchesExpectedMime(url, mime)) {
                connection.disconnect();
                return null;
            }
            // Text types are always labelled UTF-8, because resolveMimeType has already dropped
            // any charset parameter.
            String encoding = isTextMime(mime) ? "UTF-8" : null;
            String allowOrigin = connection.getHeaderField("Access-Control-Allow-Origin");
            String cacheControl = connection.getHeaderField("Cache-Control");
            String vary = connection.getHeaderField("Vary");
            String setCookie = connection.getHeaderField("Set-Cookie");
            String etag = connection.getHeaderField("ETag");
            String lastModified = connection.getHeaderField("Last-Modified");
            connection.disconnect();

            long freshness = freshnessMs(url, cacheControl);
            // Responses that depend on cookies or set them are served once but never stored.
            boolean varies = vary != null && (vary.contains("*") || vary.toLowerCase(Locale.US).contains("cookie"));
            // Freshness is clamped to zero for the stored deadline; the raw -1 is used only in the
            // bypass test below.
            CacheEntry entry = new CacheEntry(
                    body, mime, encoding, allowOrigin, now,
                    now + Math.max(0L, freshness),
                    now + MAX_STALE_MS, etag, lastModified);
            // A bypassed response is served once, and any older stored copy for this URL is
            // removed so it cannot be served later.
            if (freshness < 0 || setCookie != null || varies) {
                deletePair(data);
                return entry.toResponse("BYPASS");
            }
            writeEntry(entry, data, meta);
            return entry.toResponse("MISS");
        } catch (Exception networkError) {
            // Any failure in the fetch, including a timeout or an unknown host, falls back to the
            // stale copy when one is still within its window.
            return staleResponse(cached, now);
        }
    }

    private WebResourceResponse staleResponse(CacheEntry cached, long now) {
        // Example: a copy saved 200 days ago has staleUntil at 180 days, so this returns null and
        // the WebView makes its own request.
        if (cached != null && now <= cached.staleUntil) return cached.toResponse("STALE");
        return null;
    }

    private boolean isCacheable(String raw) {
        try {
            URL url = new URL(raw);
            String scheme = url.getProtocol();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
            String path = url.getPath().toLowerCase(Locale.US);
            // getPath excludes the query, so /app.js?v=3 qualifies, while /page.html and images
            // other than webp are never intercepted.
            return path.endsWith(".css") || path.endsWith(".js") ||
                    path.endsWith(".woff") || path.endsWith(".woff2") ||
                    path.endsWith(".ttf") || path.endsWith(".otf") ||
                    path.endsWith(".webp");
        } catch (Exception ignored) {
            return false;
        }
    }

    // Returns -1 when the response must not be stored, 0 when it must be revalidated.
    private long freshnessMs(String url, String cacheControl) {
        String lower = url.toLowerCase(Locale.US);
        // The image test looks at the whole URL, so a .webp inside the query also selects the
        // image limits.
        boolean image = lower.contains(".webp");
        long fresh = image ? DEFAULT_IMAGE_FRESH_MS : DEFAULT_CODE_FRESH_MS;
        long max = image ? MAX_IMAGE_FRESH_MS : MAX_CODE_FRESH_MS;
        if (cacheControl == null) return fresh;
        boolean noCache = false;
        for (String directive : cacheControl.toLowerCase(Locale.US).split(",")) {
            directive = directive.trim();
            // no-store or private returns at once, even if no-cache or max-age came earlier in the
            // header.
            if (directive.equals("no-store") || directive.startsWith("private")) return -1L;
            if (directive.equals("no-cache")) noCache = true;
            if (directive.startsWith("max-age=")) {
                try {
                    // Quotes are removed so max-age="60" parses; a negative value clamps to 0, and
                    // an unparseable value keeps the current default.
                    long seconds = Long.parseLong(directive.substring("max-age=".length()).replace("\"", "").trim());
                    fresh = Math.max(0L, Math.min(max, seconds * 1000L));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // no-cache gives 0, which stores the entry but forces a revalidation on every later
        // request, whatever max-age said.
        return noCache ? 0L : fresh;
    }

    private byte[] readLimited(HttpURLConnection connection, int limit) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // A body of exactly limit bytes is accepted; one byte more returns null and
                // nothing is kept.
                if (total > limit) return null;
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A missing file, unparseable number or short read all return null, so intercept treats the
     * URL as a miss.
     */
    private CacheEntry readEntry(File data, File meta) {
        if (!data.isFile() || !meta.isFile()) return null;
        try {
            Properties properties = new Properties();
            try (FileInputStream input = new FileInputStream(meta)) { properties.load(input); }
            long savedAt = Long.parseLong(properties.getProperty("savedAt", "0"));
            // A record without freshUntil reads as 0, so it is always revalidated before use.
            long freshUntil = Long.parseLong(properties.getProperty("freshUntil", "0"));
            long staleUntil = Long.parseLong(properties.getProperty("staleUntil", Long.toString(savedAt + MAX_STALE_MS)));
            String mime = properties.getProperty("mimeType", "application/octet-stream");
            String encoding = emptyToNull(properties.getProperty("encoding", ""));
            String allowOrigin = emptyToNull(properties.getProperty("allowOrigin", ""));
            String etag = emptyToNull(properties.getProperty("etag", ""));
            String lastModified = emptyToNull(properties.getProperty("lastModified", ""));
            // The int cast is bounded in practice because writeEntry only stores bodies that
            // passed MAX_RESOURCE_BYTES.
            int length = (int) data.length();
            byte[] bytes = new byte[length];
            try (FileInputStream input = new FileInputStream(data)) {
                int offset = 0;
                while (offset < length) {
                    int read = input.read(bytes, offset, length - offset);
                    if (read < 0) break;
                    offset += read;
                }
                if (offset != length) return null;
            }
            // Touching both files makes trimCache's age and LRU order measure the last read, not
            // the first save.
            data.setLastModified(System.currentTimeMillis());
            meta.setLastModified(System.currentTimeMillis());
            return new CacheEntry(bytes, mime, encoding, allowOrigin,
                    savedAt, freshUntil, staleUntil, etag, lastModified);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Both files are written under temporary names suffixed with the thread id, so concurrent
     * writers on different threads use different temporary files. They are renamed over the old
     * pair only after both writes succeed.
     */
    private void writeEntry(CacheEntry entry, File data, File meta) {
        File dataTemp = new File(data.getPath() + ".tmp-" + Thread.currentThread().getId());
        File metaTemp = new File(meta.getPath() + ".tmp-" + Thread.currentThread().getId());
        try {
            try (FileOutputStream output = new FileOutputStream(dataTemp)) { output.write(entry.bytes); }
            Properties properties = new Properties();
            properties.setProperty("savedAt", Long.toString(entry.savedAt));
            properties.setProperty("freshUntil", Long.toString(entry.freshUntil));
            properties.setProperty("staleUntil", Long.toString(entry.staleUntil));
            properties.setProperty("mimeType", entry.mimeType);
            properties.setProperty("encoding", entry.encoding == null ? "" : entry.encoding);
            properties.setProperty("allowOrigin", entry.allowOrigin == null ? "" : entry.allowOrigin);
            properties.setProperty("etag", entry.etag == null ? "" : entry.etag);
            properties.setProperty("lastModified", entry.lastModified == null ? "" : entry.lastModified);
            try (FileOutputStream output = new FileOutputStream(metaTemp)) {
                properties.store(output, "ACGCloud static asset cache");
            }
            if (data.exists()) data.delete();
            if (meta.exists()) meta.delete();
            dataTemp.renameTo(data);
            metaTemp.renameTo(meta);
        } catch (Exception ignored) {
            // On failure only the temporary files are deleted, which leaves any previously stored
            // pair unchanged.
            dataTemp.delete();
            metaTemp.delete();
        }
    }

    private String resolveMimeType(String url, String contentType) {
        if (contentType != null && !contentType.trim().isEmpty()) {
            int semicolon = contentType.indexOf(';');
            // Example: "text/css; charset=utf-8" becomes "text/css".
            return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String fromMap = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (fromMap != null) return fromMap;
        String lower = url.toLowerCase(Locale.US);
        if (lower.contains(".css")) return "text/css";
        if (lower.contains(".js")) return "application/javascript";
        // .woff2 is tested before .woff because contains(".woff") also matches .woff2 URLs.
        if (lower.contains(".woff2")) return "font/woff2";
        if (lower.contains(".woff")) return "font/woff";
        if (lower.contains(".ttf")) return "font/ttf";
        if (lower.contains(".otf")) return "font/otf";
        if (lower.contains(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    private boolean isTextMime(String mime) {
        // Decides whether toResponse reports UTF-8 or leaves the encoding null for binary bodies.
        return mime.startsWith("text/") || mime.contains("javascript")
                || mime.contains("json") || mime.contains("xml");
    }

    private boolean matchesExpectedMime(String url, String mime) {
        try {
            String path = new URL(url).getPath().toLowerCase(Locale.US);
            String lower = mime.toLowerCase(Locale.US);
            if (path.endsWith(".css")) return lower.equals("text/css");
            if (path.endsWith(".js")) return lower.contains("javascript");
            if (path.endsWith(".webp")) return lower.equals("image/webp") || lower.equals("application/octet-stream");
            // This branch covers .woff, .woff2, .ttf and .otf, the remaining extensions that
            // isCacheable admits.
            return lower.startsWith("font/") || lower.equals("application/font-woff")
                    || lower.equals("application/octet-stream");
        } catch (Exception ignored) {
            return false;
        }
    }

    private String sha256(String value) {
        try {
            // Produces a 64-character lowercase hex name, which is also the file name stem used by
            // deletePair.
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder text = new StringBuilder();
            for (byte b : bytes) text.append(String.format(Locale.US, "%02x", b));
            return text.toString();
        } catch (Exception ignored) {
            // The fallback gives a shorter name from String.hashCode, so two URLs with equal hash
            // codes would share one pair.
            return Integer.toHexString(value.hashCode());
        }
    }

    private String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    // Drops expired entries, then evicts least recently used ones until under the size limit.
    private void trimCache() {
        File[] files = cacheDirectory.listFiles((dir, name) -> name.endsWith(".data"));
        if (files == null) return;
        long now = System.currentTimeMillis();
        long total = 0L;
        for (File file : files) {
            if (now - file.lastModified() > MAX_STALE_MS) {
                deletePair(file);
                continue;
            }
            total += file.length();
        }
        // Example: 300 MiB of .data left after expiry deletes oldest-used pairs until the total is
        // at or below 256 MiB.
        if (total <= MAX_CACHE_BYTES) return;
        // intercept touches modified times while this runs, so the sort reads a snapshot of them.
        Map<File, Long> usedAt = new HashMap<>();
        for (File file : files) usedAt.put(file, file.lastModified());
        Arrays.sort(files, (left, right) ->
                Long.compare(usedAt.get(left), usedAt.get(right)));
        for (File file : files) {
            // Files already removed by the age pass are still in the array and are skipped here.
            if (!file.exists()) continue;
            total -= file.length();
            deletePair(file);
            if (total <= MAX_CACHE_BYTES) break;
        }
    }

    private void deletePair(File data) {
        // The metadata name is derived from the .data name; temporary files are not touched.
        String base = data.getName().replaceFirst("\\.data$", "");
        data.delete();
        new File(cacheDirectory, base + ".properties").delete();
    }

    private void deleteLegacyCache() {
        File[] legacyFiles = legacyCacheDirectory.listFiles();
        if (legacyFiles == null) return;
        for (File file : legacyFiles) {
            if (file.isFile()) file.delete();
        }
        // Removing the directory itself succeeds only when it is empty, so subdirectories keep it
        // in place.
        legacyCacheDirectory.delete();
    }

    /**
     * Holds one cached response in memory; the byte array is shared with every response built from
     * it.
     */
    private static final class CacheEntry {
        final byte[] bytes;
        final String mimeType;
        final String encoding;
        final String allowOrigin;
        final long savedAt;
        final long freshUntil;
        final long staleUntil;
        final String etag;
        final String lastModified;

        CacheEntry(byte[] bytes, String mimeType, String encoding, String allowOrigin,
                   long savedAt, long freshUntil, long staleUntil,
                   String etag, String lastModified) {
            this.bytes = bytes;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.allowOrigin = allowOrigin;
            this.savedAt = savedAt;
            this.freshUntil = freshUntil;
            this.staleUntil = staleUntil;
            this.etag = etag;
            this.lastModified = lastModified;
        }

        CacheEntry withFreshness(long now, long freshness) {
            // Resets savedAt to now along with both deadlines.
            return new CacheEntry(bytes, mimeType, encoding, allowOrigin, now,
                    now + freshness, now + MAX_STALE_MS, etag, lastModified);
        }

        WebResourceResponse toResponse(String status) {
            // Every response is a 200 with Cache-Control no-store, and X-ACGCloud-Cache records
            // whether it came from a HIT, MISS, REVALIDATED, STALE or BYPASS path.
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-ACGCloud-Cache", status);
            if (allowOrigin != null) headers.put("Access-Control-Allow-Origin", allowOrigin);
            // A new ByteArrayInputStream per call lets each response read the same bytes from the
            // start.
            return new WebResourceResponse(mimeType, encoding, 200, "OK",
                    headers, new ByteArrayInputStream(bytes));
        }
    }
}
