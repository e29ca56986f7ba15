/*
 * Stand-in for the app's server, which cannot be had here: the main API ("1.2/<group>/<api>") and the
 * remit API ("<name>.api"), as the app's code uses them (see notes/api.md). A small HTTP server on a free
 * loopback port (JDK com.sun.net.httpserver) that keeps all its data in memory (Db); the content a server
 * holds comes from content.json beside this file. This class is the transport: lifecycle, routing, the
 * ERR/ERRMSG and statusCode/statusMsg/response_text envelopes, request decoding, and the GETs of uploaded
 * and generated files.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {

    public static final String PROP_SERVER = "index.chat.server";
    public static final String PROP_REMIT_SERVER = "index.chat.remit.server";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** One API call: computes the answer from the request and the state. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An error answered inside the envelope (ERR/ERRMSG, or statusCode/statusMsg for remit calls). */
    public static class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static StubServer sShared = null;

    private HttpServer mServer = null;
    private ExecutorService mExecutor = null;
    private Db mDb = null;
    private final Map<String, Handler> mRoutes = new HashMap<String, Handler>();
    private final boolean mLog = Boolean.getBoolean("index.chat.stub.log");

    /**
     * Starts one server for the app (once per class loader) and points the app's two base addresses
     * (read by dataAgent/DataConstants) at it. Call before DataConstants is first used.
     */
    public static synchronized StubServer startForApp() throws IOException {
        if (sShared == null) {
            sShared = new StubServer();
            sShared.start();
        }
        System.setProperty(PROP_SERVER, sShared.baseUrl());
        System.setProperty(PROP_REMIT_SERVER, sShared.remitUrl());
        return sShared;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        server.start();
        System.out.println("main API:  " + server.baseUrl() + "1.2/");
        System.out.println("remit API: " + server.remitUrl());
        System.out.println("run the app with -D" + PROP_SERVER + "=" + server.baseUrl()
                + " -D" + PROP_REMIT_SERVER + "=" + server.remitUrl());
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mDb = new Db(baseUrl());
        try {
            new UserApi(mDb).register(mRoutes);
            new ChatApi(mDb).register(mRoutes);
            new ContentApi(mDb).register(mRoutes);
            new RemitApi(mDb).register(mRoutes);
        } catch (Exception e) {
            throw new IOException("stubserver: bad content", e);
        }
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public String remitUrl() {
        return baseUrl() + "remit/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            Db.Upload file;
            synchronized (mDb) {
                file = mDb.fileAt(path);
            }
            if (file == null) {
                send(ex, 404, "text/plain", "not found".getBytes(LATIN1));
            } else {
                send(ex, 200, file.type, file.data);
            }
            return;
        }
        JSONObject answer;
        boolean remit = path.startsWith("/remit/") && path.endsWith(".api");
        try {
            Req req = new Req(readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
            String route = remit ? "remit/" + path.substring(7)
                    : path.startsWith("/1.2/") ? path.substring(5) : null;
            Handler handler = route == null ? null : mRoutes.get(route);
            if (handler == null) {
                throw new ApiError(404, "no such api: " + path);
            }
            Object result;
            synchronized (mDb) {
                result = handler.handle(req);
            }
            if (remit) {
                // a JSONObject holding response_text is a whole envelope (for keys beside response_text)
                boolean whole = result instanceof JSONObject && ((JSONObject) result).has("response_text");
                answer = whole ? new JSONObject(result.toString())
                        : new JSONObject().put("response_text", result == null ? new JSONObject() : result);
                answer.put("statusCode", 1).put("statusMsg", "");
            } else {
                // a copy, so that no object kept in the state gets the envelope
                answer = result == null ? new JSONObject() : new JSONObject(result.toString());
                answer.put("ERR", 0);
            }
        } catch (Exception e) {
            int code = e instanceof ApiError ? ((ApiError) e).code : 500;
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            if (!(e instanceof ApiError)) {
                e.printStackTrace();
            }
            try {
                answer = remit
                        ? new JSONObject().put("statusCode", code).put("statusMsg", msg).put("response_text", new JSONObject())
                        : new JSONObject().put("ERR", code).put("ERRMSG", msg);
            } catch (Exception impossible) {
                throw new IOException(impossible);
            }
        }
        if (mLog) {
            System.err.println("stubserver " + path + " -> " + answer);
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** A decoded request body: a JSON object, or the text and file parts of a multipart form. */
    public static class Req {
        private JSONObject mJson = new JSONObject();
        private final Map<String, String> mText = new HashMap<String, String>();
        private final Map<String, Db.Upload> mFiles = new HashMap<String, Db.Upload>();

        Req(byte[] body, String contentType) throws Exception {
            String type = contentType == null ? "" : contentType.toLowerCase();
            if (type.startsWith("multipart/")) {
                Multipart.parse(body, contentType, mText, mFiles);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(body, LATIN1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        mText.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            } else if (body.length > 0) {
                String charset = Multipart.param(contentType, "charset");
                mJson = new JSONObject(new String(body, charset == null ? UTF8 : Charset.forName(charset)));
            }
        }

        /** The raw value (JSON value or text part), or null when absent or JSON null. */
        public Object raw(String key) {
            Object v = mJson.opt(key);
            if (v == null || v == JSONObject.NULL) {
                v = mText.get(key);
            }
            return v;
        }

        public String str(String key) {
            Object v = raw(key);
            return v == null ? null : v.toString();
        }

        public String str(String key, String def) {
            String v = str(key);
            return v == null ? def : v;
        }

        public String need(String key) throws ApiError {
            String v = str(key);
            if (v == null) {
                throw new ApiError(400, "missing " + key);
            }
            return v;
        }

        public int num(String key) throws ApiError {
            Object v = raw(key);
            if (v instanceof Number) {
                return ((Number) v).intValue();
            }
            try {
                return (int) Double.parseDouble(need(key).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad number " + key);
            }
        }

        public int num(String key, int def) throws ApiError {
            return raw(key) == null || str(key).trim().isEmpty() ? def : num(key);
        }

        public double dbl(String key, double def) {
            Object v = raw(key);
            if (v instanceof Number) {
                return ((Number) v).doubleValue();
            }
            try {
                return v == null ? def : Double.parseDouble(v.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public boolean bool(String key, boolean def) {
            Object v = raw(key);
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            return v == null ? def : "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
        }

        /** A JSON array, sent as one (JSON body) or as its text (multipart). */
        public JSONArray arr(String key) throws Exception {
            Object v = raw(key);
            if (v == null) {
                return new JSONArray();
            }
            return v instanceof JSONArray ? (JSONArray) v : new JSONArray(v.toString());
        }

        public Db.Upload file(String key) {
            return mFiles.get(key);
        }
    }
}
