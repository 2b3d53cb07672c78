/*
 * Wraps HttpURLConnection for three kinds of call: JSON requests through call() and reply(),
 * multipart uploads, and raw file transfers to any URL through put(). Each connection also gets a
 * task on one shared daemon scheduler that disconnects it from outside when a deadline passes, and
 * that task is cancelled in finally. reply() records the status code in a thread-local that
 * lastStatus() reads, so the code only means something on the thread that made the request. The
 * lenient and needSuccess flags decide whether 401, 5xx and replies lacking success become
 * exceptions.
 */
package com.selraren.gtwall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 调用：同步 JSON 请求（带限时断连）、multipart 上传（{@link #upload}）与直传（{@link #put}）。
 */
final class Api {

    /** 401 专用失败，与网络错误区分开。 */
    static final class Unauthorized extends IOException {
        Unauthorized() {
            super("unauthorized");
        }
    }

    /**
     * This is the minimum deadline for JSON calls. call() uses the larger of this and the read
     * timeout plus 10 s, e.g. readMs 15000 gives 30000 and readMs 60000 gives 70000.
     */
    private static final int DEADLINE_MS = 30000;
    /** 限时断连用的后台线程：到点从外面 disconnect。 */
    private static final ScheduledExecutorService DEADLINE = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gtwall-http-deadline");
        // A daemon thread, so pending deadlines never keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The status code is kept per thread, so concurrent requests on different threads don't
     * overwrite each other's value.
     */
    private static final ThreadLocal<Integer> LAST_STATUS = new ThreadLocal<>();

    /**
     * Stored without a trailing slash, and paths are appended directly: base "b/" with path "/x"
     * gives "b/x".
     */
    private final String base;
    private final boolean lenient;

    /**
     * Only consulted when lenient is true; see reply().
     */
    private final boolean needSuccess;

    /** done / total 进度回报；返回 false 则取消传输。 */
    interface Progress {
        boolean onProgress(long done, long total);
    }

    Api(String base) {
        this(base, false);
    }

    /**
     * lenient=true：401 不单独抛 Unauthorized；5xx 回复，以及 needSuccess 时缺 success
     * 字段的回复，都当 IOException。
     */
    Api(String base, boolean lenient) {
        // The two-argument form ties needSuccess to lenient.
        this(base, lenient, lenient);
    }

    Api(String base, boolean lenient, boolean needSuccess) {
        // Only one trailing slash is stripped.
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.lenient = lenient;
        this.needSuccess = needSuccess;
    }

    String base() {
        return base;
    }

    /** URL 编码（UTF-8）；null 当空串。 */
    static String q(String s) {
        // The catch covers UnsupportedEncodingException, a subclass of IOException. UTF-8 is a
        // standard charset, and encode turns spaces into '+'.
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    JSONObject get(String path, String token) throws IOException {
        // Default GET: 15 s read timeout, 10 s connect timeout, and no connection registration.
        return call("GET", path, null, token, 15000);
    }

    /** 自定义读超时的 GET。 */
    JSONObject get(String path, String token, int readMs) throws IOException {
        return call("GET", path, null, token, readMs, 10000, null, false);
    }

    /**
     * 长轮询：读超时与连接超时分开给；连接登记在 reference 里，供外部 disconnect 打断。
     *
     * @param keepAlive 为 false 时请求带 Connection: close
     */
    JSONObject poll(String path, String token, int readMs, int connectMs,
                    AtomicReference<HttpURLConnection> reference, boolean keepAlive) throws IOException {
        // Only this entry point registers the connection, so only polls can be cut short from
        // outside or opt out of keep-alive.
        return call("GET", path, null, token, readMs, connectMs, reference, keepAlive);
    }

    JSONObject post(String path, JSONObject body, String token) throws IOException {
        // A null body is sent as "{}", so a POST always carries a JSON body.
        return call("POST", path, body == null ? "{}" : body.toString(), token, 15000, 10000,
                    null, false);
    }

    private JSONObject call(String method, String path, String postBody, String token, int readMs) throws IOException {
        return call(method, path, postBody, token, readMs, 10000, null, false);
    }

    /**
     * @param postBody  JSON 体；null = 无体
     * @param reference 非 null 时登记本次连接，结束后清掉
     * @param keepAlive 登记了连接且为 false 时带 Connection: close
     */
    private JSONObject call(String method, String path, String postBody, String token,
                            int readMs, int connectMs, AtomicReference<HttpURLConnection> reference,
                            boolean keepAlive) throws IOException {
        LAST_STATUS.set(0);  // 每次都重置，不让上一次的码留下
        // openConnection does not connect yet. The deadline is scheduled before any network I/O,
        // so a stalled connect is covered too.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // 限时断连：到点从外面 disconnect，兜住读阻塞；至少 30s，且比读超时多 10s
        final HttpURLConnection conn = c;
        // disconnect runs on the scheduler thread and aborts a read blocked on the calling thread.
        ScheduledFuture<?> deadline = DEADLINE.schedule(
                conn::disconnect, Math.max(DEADLINE_MS, readMs + 10_000), TimeUnit.MILLISECONDS);
        // Registered before any I/O, so the outside holder can disconnect a poll while it is still
        // connecting.
        if (reference != null) reference.set(c);
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(readMs);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                c.setRequestProperty("Authorization", token);
            }
            // Only registered (polling) calls can drop keep-alive; ordinary calls keep the
            // default.
            if (reference != null && !keepAlive) {
                c.setRequestProperty("Connection", "close");
            }
            if (postBody != null) {
                byte[] body = Crypto.utf8(postBody);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The fixed length comes from the UTF-8 byte count, not the char count, so
                // Content-Length matches the bytes written.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            // reply() asks for the status, which sends the request if it has not gone out yet, as
            // for a GET.
            return reply(c);
        } finally {
            // cancel(false) does not interrupt a disconnect that is already running.
            deadline.cancel(false);
            // 只清掉仍是本连接的登记
            if (reference != null) reference.compareAndSet(c, null);
            // Disconnects in every case, including when reply() throws.
            c.disconnect();
        }
    }

    /** 当前线程最近一次请求的 HTTP 状态码；没拿到状态码为 0。 */
    static int lastStatus() {
        // The value is null when this thread never made a request.
        Integer code = LAST_STATUS.get();
        return code == null ? 0 : code;
    }

    /**
     * 读回复并解析成 JSON（回复体上限 4MB）。401 在非 lenient 时抛 Unauthorized。
     */
    private JSONObject reply(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        LAST_STATUS.set(code);
        // This is checked before the body is read, so a non-lenient 401 never parses its body. A
        // lenient 401 falls through to the normal path.
        if (code == 401 && !lenient) throw new Unauthorized();
        // Codes of 400 and above read the error stream. That stream can be null when no body came
        // back, which becomes the "HTTP code" exception.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (is == null) throw new IOException("HTTP " + code);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream in = is) {
            int n;
            // read returns -1 at end of stream, and the > 0 test also stops on a zero-length read.
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                // 4 << 20 is 4194304 bytes. The check runs after each chunk of up to 8 KB, so the
                // buffer can pass the limit by less than one chunk before failing.
                if (bo.size() > 4 << 20) throw new IOException("回复太大");  // 防恶意回复吃内存
            }
        }
        JSONObject j;
        try {
            // A non-JSON body, an empty one included, becomes an IOException that carries the
            // status code.
            j = new JSONObject(bo.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("HTTP " + code + " 回复不是 JSON");
        }
        // Example: with lenient and needSuccess, a 200 reply {"a":1} fails for the missing success
        // field, while a 404 reply {"success":false} is returned for the caller to inspect.
        if (lenient && (code >= 500 || (needSuccess && !j.has("success")))) {
            throw new IOException("HTTP " + code + " 不是问题反馈的回复");
        }
        return j;
    }

    /**
     * multipart 上传：字段 + 文件 part，文件流式写出不进内存，progress 回报 done/total。
     */
    JSONObject upload(String path, String token, Map<String, String> fields,
                      List<Part> parts, Progress progress) throws IOException {
        // The random hex suffix makes it unlikely that the boundary appears inside field or file
        // content.
        String boundary = "----gtwall" + Crypto.randomHex(12);
        // Part headers are built once and reused when writing, so the count used for
        // Content-Length matches exactly the bytes sent.
        List<byte[]> headers = new ArrayList<>();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            form.write(Crypto.utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + quoted(e.getKey()) + "\"\r\n\r\n"));
            form.write(Crypto.utf8(e.getValue() == null ? "" : e.getValue()));
            form.write(Crypto.utf8("\r\n"));
        }
        long total = form.size();
        for (Part p : parts) {
            byte[] h = Crypto.utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + quoted(p.field) + "\"; filename=\"" + quoted(p.filename)
                    + "\"\r\nContent-Type: " + p.mime + "\r\n\r\n");
            headers.add(h);
            // Example: a 100-byte header and a 5000-byte file add 5102 to total. The count must
            // equal what is streamed later, because the fixed-length stream fails when the bytes
            // sent differ.
            total += h.length + p.file.length() + 2;  // +2 = 尾部 CRLF
        }
        byte[] tail = Crypto.utf8("--" + boundary + "--\r\n");
        total += tail.length;

        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // The whole transfer is limited to 10 minutes, apart from the 60 s read timeout, which
        // only bounds each single read.
        ScheduledFuture<?> deadline = DEADLINE.schedule(c::disconnect, 10, TimeUnit.MINUTES);
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                c.setRequestProperty("Authorization", token);
            }
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setDoOutput(true);
            // 总长度事先算好，固定长度流式上传
            c.setFixedLengthStreamingMode(total);
            long done;
            try (OutputStream os = c.getOutputStream()) {
                form.writeTo(os);
                // Progress counts every byte, headers included, so done and total use the same
                // units as Content-Length.
                done = form.size();
                byte[] buf = new byte[65536];
                for (int i = 0; i < parts.size(); i++) {
                    os.write(headers.get(i));
                    done += headers.get(i).length;
                    try (InputStream in = new FileInputStream(parts.get(i).file)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            os.write(buf, 0, n);
                            done += n;
                            // A false return from progress stops mid-file. The thrown IOException
                            // closes both streams, and finally disconnects.
                            if (progress != null && !progress.onProgress(done, total)) {
                                throw new IOException("cancelled");
                            }
                        }
                    }
                    // The CRLF after each file's bytes matches the +2 counted earlier.
                    os.write(Crypto.utf8("\r\n"));
                    done += 2;
                }
                os.write(tail);
            }
            // The final total/total callback comes after the body is fully written and before the
            // reply is read, and its return value is ignored.
            if (progress != null) progress.onProgress(total, total);
            return reply(c);
        } finally {
            deadline.cancel(false);
            c.disconnect();
        }
    }

    private static String quoted(String s) {
        // Double quotes become single quotes and CR/LF become spaces, so a name can't end the
        // quoted value or start a new header line.
        return s == null ? "" : s.replace("\"", "'").replace("\r", " ").replace("\n", " ");
    }

    /**
     * 按给定方法与请求头把文件直传到 url（默认 PUT，不跟随重定向）；Host 与 Content-Length
     * 头跳过，没给 Content-Type 时用 fallbackType。文件流式写出，非 2xx 视为失败。
     */
    static void put(String url, String method, JSONObject headers, File file, String fallbackType,
                    long progressBase, long progressTotal, Progress progress) throws IOException {
        // The length is captured before sending, used as the fixed Content-Length, and compared
        // with done after streaming.
        long length = file.length();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        ScheduledFuture<?> deadline = DEADLINE.schedule(c::disconnect, 10, TimeUnit.MINUTES);
        try {
            // The method is upper-cased, e.g. "post" becomes "POST". A null or empty method means
            // PUT.
            String m = method == null || method.isEmpty() ? "PUT" : method.toUpperCase(Locale.ROOT);
            c.setRequestMethod(m);
            // Redirects are not followed, so a 3xx reply fails the 2xx check at the end.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setUseCaches(false);
            boolean typed = false;
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String k = it.next();
                    String lk = k.toLowerCase(Locale.ROOT);
                    // Content-Length comes from the fixed-length mode and Host from the connection
                    // itself, so caller copies of them are dropped.
                    if (lk.equals("content-length") || lk.equals("host")) continue;
                    if (lk.equals("content-type")) typed = true;
                    // optString turns non-string header values into their string form.
                    c.setRequestProperty(k, headers.optString(k, ""));
                }
            }
            if (!typed) {
                c.setRequestProperty("Content-Type", fallbackType == null || fallbackType.isEmpty()
                        ? "application/octet-stream" : fallbackType);
            }
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(length);
            long done = 0;
            try (OutputStream os = c.getOutputStream()) {
                byte[] buf = new byte[65536];
                int n;
                try (InputStream in = new FileInputStream(file)) {
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        // progressBase lets several transfers report into one running total, e.g.
                        // after a 2 MB file, the next one reports 2 MB plus done against
                        // progressTotal.
                        if (progress != null && !progress.onProgress(progressBase + done, progressTotal)) {
                            throw new IOException("cancelled");
                        }
                    }
                }
            }
            // Fails when the byte count read from the file differs from the length taken before
            // sending.
            if (done != length) throw new IOException("文件变了");
            int code = c.getResponseCode();
            // 判定状态前先读掉回复体（最多 64KB）
            try {
                // Whichever stream the status selects is read before the status is judged. A null
                // stream just skips that step.
                InputStream err = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (err != null) {
                    byte[] drain = new byte[4096];
                    // total counts drained bytes, and the loop stops once 65536 or more are read
                    // or the stream ends.
                    int total = 0;
                    try (InputStream in = err) {
                        int n;
                        while (total < (64 << 10) && (n = in.read(drain)) > 0) total += n;
                    }
                }
            } catch (IOException ignored) {
                // 回复体读不全不影响按状态码判定
            }
            // Any status outside 200–299 fails, e.g. 204 passes and 304 fails.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
        } finally {
            deadline.cancel(false);
            c.disconnect();
        }
    }

    /**
     * One file part for upload(): the form field name, the filename sent to the server, the MIME
     * type, and the file streamed from disk.
     */
    static final class Part {
        final String field;
        final String filename;
        final String mime;
        final File file;

        Part(String field, String filename, String mime, File file) {
            this.field = field;
            this.filename = filename;
            // A null or empty MIME type falls back to application/octet-stream in the part header.
            this.mime = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
            this.file = file;
        }
    }
}
