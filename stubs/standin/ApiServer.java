// Stand-in API server (part): the HTTP server, form parsing, auth check, `get` multiplexer and registration API.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The stand-in for the shop's HTTP API, on 127.0.0.1, doing the real work on its in-memory {@link Store}.
 *
 * <h3>Starting</h3>
 * {@code ApiServer s = ApiServer.start(0)} (0 = a free port) binds 127.0.0.1; {@code s.siteUrl()} gives
 * "http://127.0.0.1:&lt;port&gt;" (what the app's {@code site_url} preference is set to), {@code s.port()},
 * {@code s.store()}, {@code s.stop()}. From the command line: {@code java -cp <class path> standin.ApiServer [port]}
 * (default 8080; -Dstandin.quiet=true drops the one-line request log). Each start loads a fresh Store from stubs/standin/seed.json (file relative to the working
 * directory, else the class path resource /standin/seed.json, or the file named by -Dstandin.seed).
 *
 * <h3>URLs</h3>
 * The app posts forms to &lt;site&gt;/api/v2/&lt;name&gt; and opens site pages &lt;site&gt;/&lt;path&gt;.
 * Dispatch order: POST endpoint by exact name (any method is accepted), then the {@code get} multiplexer,
 * then site handlers by longest path prefix, else 404 {"success":false,"message":...}.
 *
 * <h3>Registering (endpoint classes)</h3>
 * On start the server calls {@code public static void register(ApiServer server)} on each of
 * standin.AccountEndpoints, standin.ShopEndpoints, standin.TransactionEndpoints, standin.ContentEndpoints
 * that exists (found by Class.forName, so the build works without them). In register, call:
 * <pre>
 *   server.post("change-password", req -&gt; { ... req.ok("Password diubah"); });     // POST /api/v2/change-password, needs auth
 *   server.post("register", false, req -&gt; { ... });                               // public endpoint (no auth)
 *   server.get("balance", (req, params) -&gt; ApiServer.result(...));                 // entry of the `get` multiplexer, needs auth
 *   server.get("tos", false, (req, params) -&gt; ApiServer.results(...));            // public entry
 *   server.site("/akun/", req -&gt; req.html("..."));                                 // other site paths, GET/POST, longest prefix wins
 * </pre>
 * Endpoint names may hold slashes ("verification/send/phone"). A later registration of a name replaces the earlier.
 *
 * <h3>Auth</h3>
 * The account of a request comes from the form/query fields {@code auth_username} + {@code auth_token} (a token
 * issued by login), else HTTP Basic auth (username:token), else the cookies set by /api/v2/autologin.
 * An endpoint or entry that needs auth is not called without it: the answer is
 * {"success":false,"message":"Sesi login ... "}. In handlers {@code req.account} is the account JSONObject
 * (from the Store; edit it inside {@code synchronized (req.store())}) or null on public ones.
 *
 * <h3>Handlers</h3>
 * {@link Handler}{@code .handle(Req)} answers through the Req: {@code req.json(obj)}, {@code req.ok(msg)},
 * {@code req.ok(msg, results)} ({"success":true,"message","results"}), {@code req.fail(msg)},
 * {@code req.text/html/bytes/redirect/notFound}. Throwing {@link Failure}("msg") answers
 * {"success":false,"message":"msg"} (optional error_code). Any other exception answers a JSON error with status 500.
 * Reading the request: {@code req.param(k)} (form, then query; null if absent), {@code req.param(k, def)},
 * {@code req.intParam(k, def)}, {@code req.form}, {@code req.query}, {@code req.files} (multipart uploads:
 * {@link Upload} with name, filename, contentType, data), {@code req.method}, {@code req.path}, {@code req.header(h)},
 * {@code req.url(path)} (absolute site URL of a path), {@code req.store()}, {@code req.server()}.
 *
 * <h3>The get multiplexer</h3>
 * POST /api/v2/get with {@code requests[N]=name} (indexes may have gaps) and {@code requests[name][key]=value}
 * (which also asks for that entry). {@link GetHandler}{@code .get(Req, Map params)} returns the entry object,
 * usually built with {@code ApiServer.results(x)} ({"success":true,"results":x}), {@code ApiServer.result(x)}
 * ({"success":true,"result":x}) or {@code ApiServer.paged(array, pages)}; throwing Failure gives the entry
 * {"success":false,"message"}. The answer is {"success":true, "&lt;name&gt;":{entry}, ...}; an unknown name gets
 * {"success":false,"message"} under its key. If an entry needs auth and there is none, the whole answer is
 * {"success":false,"message"}; an account whose required verifications (account "required") are not done gets
 * {"success":false,"error_code":"unverified","message"}.
 *
 * <h3>Built in</h3>
 * CoreEndpoints (login with its OTP step; the start-up entries products, main_page, regional, product_layout,
 * payments, show_hide_image), GET /api/v2/autologin (sets the auth cookies, redirects to the Base64 `redirect`),
 * GET /images/&lt;name&gt;.png (a plain one-colour placeholder picture per name). Codes that a real server sends by
 * SMS/e-mail/push are written to the log with {@link Store#log(String)}.
 */
public final class ApiServer {

    /** A POST endpoint or a site path handler. */
    public interface Handler {
        void handle(Req req) throws Exception;
    }

    /** An entry of the `get` multiplexer: returns the entry object ({"success":..., "results"/"result":...}). */
    public interface GetHandler {
        JSONObject get(Req req, Map<String, String> params) throws Exception;
    }

    /** Thrown by handlers: answers {"success":false,"message":message} (and error_code when given). */
    public static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        public final String errorCode;

        public Failure(String message) {
            this(message, null);
        }

        public Failure(String message, String errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("success", false);
                if (errorCode != null) o.put("error_code", errorCode);
                o.put("message", getMessage());
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    /** A file part of a multipart/form-data request. */
    public static class Upload {
        public final String name, filename, contentType;
        public final byte[] data;

        Upload(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    static final String UNAUTHORIZED = "Sesi login Anda tidak valid atau telah berakhir, silakan login kembali";

    private static final String[] ENDPOINT_CLASSES = {
            "standin.AccountEndpoints", "standin.ShopEndpoints",
            "standin.TransactionEndpoints", "standin.ContentEndpoints"};

    private static final Pattern REQUEST_KEY = Pattern.compile("^requests\\[([^\\]]*)\\](?:\\[([^\\]]*)\\])?$");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;

    private final Map<String, Route> posts = new HashMap<>();
    private final Map<String, GetRoute> gets = new HashMap<>();
    private final TreeMap<String, Handler> sites = new TreeMap<>();

    private static class Route {
        final Handler handler;
        final boolean auth;

        Route(Handler handler, boolean auth) {
            this.handler = handler;
            this.auth = auth;
        }
    }

    private static class GetRoute {
        final GetHandler handler;
        final boolean auth;

        GetRoute(GetHandler handler, boolean auth) {
            this.handler = handler;
            this.auth = auth;
        }
    }

    private ApiServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts a server with a fresh Store on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) throws IOException {
        Store store = Store.load();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer server = new ApiServer(http, store);
        server.registerAll();
        http.createContext("/", server::serve);
        http.setExecutor(server.executor);
        http.start();
        Store.log("listening on " + server.siteUrl());
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = start(port);
        System.out.println(server.siteUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String siteUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- registration

    /** POST /api/v2/&lt;name&gt;, needs auth. */
    public void post(String name, Handler h) {
        post(name, true, h);
    }

    public synchronized void post(String name, boolean auth, Handler h) {
        posts.put(trimSlashes(name), new Route(h, auth));
    }

    /** An entry of the `get` multiplexer, needs auth. */
    public void get(String entry, GetHandler h) {
        get(entry, true, h);
    }

    public synchronized void get(String entry, boolean auth, GetHandler h) {
        gets.put(entry, new GetRoute(h, auth));
    }

    /** Any other site path starting with pathPrefix (GET or POST); the longest matching prefix wins. */
    public synchronized void site(String pathPrefix, Handler h) {
        sites.put(pathPrefix.startsWith("/") ? pathPrefix : "/" + pathPrefix, h);
    }

    /** {"success":true,"results":results} */
    public static JSONObject results(Object results) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("results", results);
        return o;
    }

    /** {"success":true,"result":result} */
    public static JSONObject result(Object result) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("result", result);
        return o;
    }

    /** {"success":true,"results":results,"pages":pages} */
    public static JSONObject paged(JSONArray results, int pages) throws JSONException {
        JSONObject o = results(results);
        o.put("pages", pages);
        return o;
    }

    private void registerAll() {
        CoreEndpoints.register(this);
        site("/api/v2/autologin", this::autologin);
        site("/images/", this::placeholderImage);
        for (String name : ENDPOINT_CLASSES) {
            Class<?> c;
            try {
                c = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                c.getMethod("register", ApiServer.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot register " + name, e);
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange ex) throws IOException {
        Req req = null;
        try {
            req = new Req(this, ex);
            if (!Boolean.getBoolean("standin.quiet")) {
                Store.log(req.method + " " + req.path);
            }
            dispatch(req);
        } catch (Failure f) {
            if (req != null) req.json(f.toJson());
        } catch (Exception e) {
            e.printStackTrace();
            if (req != null && !req.answered) {
                JSONObject o = new Failure("Kesalahan server: " + e).toJson();
                req.send(500, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void dispatch(Req req) throws Exception {
        Route route = null;
        Handler site = null;
        boolean isGet = false;
        synchronized (this) {
            if (req.path.startsWith("/api/v2/")) {
                String name = trimSlashes(req.path.substring("/api/v2/".length()));
                route = posts.get(name);
                isGet = route == null && name.equals("get");
            }
            if (route == null && !isGet) {
                for (Map.Entry<String, Handler> e : sites.descendingMap().entrySet()) {
                    if (req.path.startsWith(e.getKey())) {
                        site = e.getValue();
                        break;
                    }
                }
            }
        }
        if (route != null) {
            if (route.auth && req.account == null) throw new Failure(UNAUTHORIZED);
            route.handler.handle(req);
        } else if (isGet) {
            multiplex(req);
        } else if (site != null) {
            site.handle(req);
        } else {
            req.send(404, "application/json; charset=utf-8",
                    new Failure("Halaman tidak ditemukan: " + req.path).toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!req.answered) {
            req.send(204, "text/plain", new byte[0]);
        }
    }

    private void multiplex(Req req) throws Exception {
        TreeMap<Integer, String> numbered = new TreeMap<>();
        LinkedHashMap<String, Map<String, String>> entries = new LinkedHashMap<>();
        Map<String, Map<String, String>> named = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : req.form.entrySet()) {
            Matcher m = REQUEST_KEY.matcher(e.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null) {
                try {
                    numbered.put(Integer.parseInt(m.group(1)), e.getValue());
                } catch (NumberFormatException nfe) {
                    named.computeIfAbsent(e.getValue(), k -> new LinkedHashMap<>());
                }
            } else {
                named.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
            }
        }
        for (String name : numbered.values()) {
            entries.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }
        for (Map.Entry<String, Map<String, String>> e : named.entrySet()) {
            entries.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putAll(e.getValue());
        }

        Map<String, GetRoute> routes = new LinkedHashMap<>();
        boolean needsAuth = false;
        synchronized (this) {
            for (String name : entries.keySet()) {
                GetRoute r = gets.get(name);
                routes.put(name, r);
                if (r == null || r.auth) needsAuth = true;
            }
        }
        if (needsAuth) {
            if (req.account == null) throw new Failure(UNAUTHORIZED);
            if (!store.isVerified(req.account)) {
                throw new Failure("Akun Anda belum diverifikasi. Silakan selesaikan verifikasi akun terlebih dahulu.",
                        "unverified");
            }
        }

        JSONObject answer = new JSONObject();
        answer.put("success", true);
        for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
            String name = e.getKey();
            GetRoute r = routes.get(name);
            JSONObject entry;
            if (r == null) {
                entry = new Failure("Permintaan tidak dikenal: " + name).toJson();
            } else {
                try {
                    entry = r.handler.get(req, Collections.unmodifiableMap(e.getValue()));
                } catch (Failure f) {
                    entry = f.toJson();
                }
            }
            answer.put(name, entry);
        }
        req.json(answer);
    }

    // ---------------------------------------------------------------- built-in site paths

    /** GET /api/v2/autologin?auth_username=..&auth_token=..&redirect=&lt;Base64 URL&gt;: sets the auth cookies and redirects. */
    private void autologin(Req req) throws Exception {
        String target = "/";
        String raw = req.rawQueryParam("redirect");
        if (raw != null) {
            try {
                String b64 = raw.replaceAll("\\s", "");
                target = new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                target = "/";
            }
        }
        if (req.account != null) {
            String u = req.account.optString("username");
            String t = req.param("auth_token");
            if (t != null && store.accountByToken(u, t) != null) {
                req.setCookie("auth_username", u);
                req.setCookie("auth_token", t);
            }
        }
        req.redirect(target.isEmpty() ? "/" : target);
    }

    /** GET /images/&lt;name&gt;: a plain one-colour PNG, the colour taken from the name. */
    private void placeholderImage(Req req) throws IOException {
        String name = req.path.substring("/images/".length());
        int h = name.hashCode();
        float hue = ((h & 0x7fffffff) % 360) / 360f;
        Color c = Color.getHSBColor(hue, 0.55f, 0.85f);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = c.getRGB();
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        req.bytes(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- request

    /** One HTTP request and its answer. */
    public static final class Req {
        public final String method;
        /** The decoded path, e.g. "/api/v2/login". */
        public final String path;
        public final Map<String, String> query;
        /** Body fields (urlencoded or multipart), keys as sent, e.g. "requests[vouchers][product]". */
        public final Map<String, String> form;
        public final Map<String, Upload> files;
        /** The authenticated account (a Store object) or null. */
        public final JSONObject account;

        private final ApiServer server;
        private final HttpExchange ex;
        private final String rawQuery;
        private final Map<String, String> cookies;
        boolean answered;

        Req(ApiServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = ex.getRequestURI().getPath();
            this.rawQuery = ex.getRequestURI().getRawQuery();
            this.query = parseUrlEncoded(rawQuery);
            this.form = new LinkedHashMap<>();
            this.files = new LinkedHashMap<>();
            this.cookies = parseCookies(ex.getRequestHeaders().getFirst("Cookie"));
            readBody();
            this.account = findAccount();
        }

        public ApiServer server() {
            return server;
        }

        public Store store() {
            return server.store;
        }

        /** A form field, else a query field, else null. */
        public String param(String key) {
            String v = form.get(key);
            return v != null ? v : query.get(key);
        }

        public String param(String key, String def) {
            String v = param(key);
            return v != null ? v : def;
        }

        public int intParam(String key, int def) {
            String v = param(key);
            if (v == null) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        public String cookie(String name) {
            return cookies.get(name);
        }

        /** The absolute site URL of a path ("images/a.png" or "/images/a.png"); absolute URLs stay as they are. */
        public String url(String p) {
            if (p == null || p.startsWith("http://") || p.startsWith("https://")) return p;
            return server.siteUrl() + (p.startsWith("/") ? p : "/" + p);
        }

        /** The account's username or null. */
        public String username() {
            return account == null ? null : account.optString("username", null);
        }

        // -------- answers

        public void json(JSONObject o) throws IOException {
            send(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void json(JSONArray a) throws IOException {
            send(200, "application/json; charset=utf-8", a.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** {"success":true,"message":message} */
        public void ok(String message) throws IOException, JSONException {
            JSONObject o = new JSONObject();
            o.put("success", true);
            o.put("message", message);
            json(o);
        }

        /** {"success":true,"message":message,"results":results} */
        public void ok(String message, Object results) throws IOException, JSONException {
            JSONObject o = new JSONObject();
            o.put("success", true);
            o.put("message", message);
            o.put("results", results);
            json(o);
        }

        /** {"success":false,"message":message} */
        public void fail(String message) throws IOException {
            json(new Failure(message).toJson());
        }

        public void text(int status, String contentType, String body) throws IOException {
            send(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public void html(String body) throws IOException {
            text(200, "text/html; charset=utf-8", body);
        }

        public void bytes(int status, String contentType, byte[] body) throws IOException {
            send(status, contentType, body);
        }

        /** 302 to a site path or an absolute URL. */
        public void redirect(String location) throws IOException {
            ex.getResponseHeaders().set("Location", url(location));
            send(302, "text/plain", new byte[0]);
        }

        public void notFound() throws IOException {
            send(404, "application/json; charset=utf-8",
                    new Failure("Halaman tidak ditemukan: " + path).toJson().toString().getBytes(StandardCharsets.UTF_8));
        }

        public void setCookie(String name, String value) {
            ex.getResponseHeaders().add("Set-Cookie", name + "=" + encode(value) + "; Path=/");
        }

        void send(int status, String contentType, byte[] body) throws IOException {
            if (answered) throw new IllegalStateException("answered twice: " + path);
            answered = true;
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        }

        // -------- parsing

        /** A query value percent-decoded without turning '+' into a space (for unencoded Base64). */
        String rawQueryParam(String key) {
            if (rawQuery == null) return null;
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                if (decode(k).equals(key)) {
                    String v = i < 0 ? "" : pair.substring(i + 1);
                    return decode(v.replace("+", "%2B"));
                }
            }
            return null;
        }

        private void readBody() throws IOException {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (body.length == 0) return;
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String type = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, boundaryOf(ct));
            } else if (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
            }
        }

        private static String boundaryOf(String contentType) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    String b = p.substring("boundary=".length());
                    if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                    return b;
                }
            }
            throw new IllegalArgumentException("multipart without boundary");
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd >= 0 && headerEnd < end) {
                    String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                    byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
                    String name = null, filename = null, partType = null;
                    for (String line : headers.split("\r\n")) {
                        String lower = line.toLowerCase(Locale.ROOT);
                        if (lower.startsWith("content-disposition:")) {
                            name = headerParam(line, "name");
                            filename = headerParam(line, "filename");
                        } else if (lower.startsWith("content-type:")) {
                            partType = line.substring("content-type:".length()).trim();
                        }
                    }
                    if (name != null) {
                        if (filename != null) {
                            files.put(name, new Upload(name, filename, partType, data));
                        } else {
                            form.put(name, new String(data, StandardCharsets.UTF_8));
                        }
                    }
                }
                pos = next;
            }
        }

        private static String headerParam(String line, String key) {
            Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(\"([^\"]*)\"|([^;\\s]*))").matcher(line);
            if (!m.find()) return null;
            return m.group(2) != null ? m.group(2) : m.group(3);
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        private JSONObject findAccount() {
            Store store = server.store;
            String u = param("auth_username");
            String t = param("auth_token");
            if (u != null && t != null) {
                return store.accountByToken(u, t);
            }
            String auth = header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    int i = pair.indexOf(':');
                    if (i > 0) return store.accountByToken(pair.substring(0, i), pair.substring(i + 1));
                } catch (IllegalArgumentException ignored) {
                }
            }
            u = cookies.get("auth_username");
            t = cookies.get("auth_token");
            if (u != null && t != null) {
                return store.accountByToken(u, t);
            }
            return null;
        }

        private static Map<String, String> parseCookies(String header) {
            Map<String, String> map = new HashMap<>();
            if (header == null) return map;
            for (String part : header.split(";")) {
                int i = part.indexOf('=');
                if (i > 0) map.put(part.substring(0, i).trim(), decode(part.substring(i + 1).trim()));
            }
            return map;
        }

        static Map<String, String> parseUrlEncoded(String s) {
            Map<String, String> map = new LinkedHashMap<>();
            if (s == null || s.isEmpty()) return map;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = decode(i < 0 ? pair : pair.substring(0, i));
                String v = i < 0 ? "" : decode(pair.substring(i + 1));
                map.put(k, v);
            }
            return map;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private static String encode(String s) {
            return URLEncoder.encode(s, StandardCharsets.UTF_8);
        }
    }

    private static String trimSlashes(String s) {
        int a = 0, b = s.length();
        while (a < b && s.charAt(a) == '/') a++;
        while (b > a && s.charAt(b - 1) == '/') b--;
        return s.substring(a, b);
    }

    /** Used by endpoint classes for lists: the JSONObjects of an array. */
    public static List<JSONObject> objects(JSONArray arr) {
        List<JSONObject> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) list.add(o);
        }
        return list;
    }
}
