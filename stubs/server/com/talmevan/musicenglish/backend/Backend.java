/*
 * Replacement for the app's backend, which can't be had: one small HTTP server (port 80, and 443 with TLS for
 * check_for_new_joint) that keeps its state in memory in a Store and answers the endpoints the app calls.
 * The placeholder hosts the app names are pointed at 127.0.0.1 by stubs/hosts (-Djdk.net.hosts.file).
 * Tests and the start command bring it up through BackendListener.
 */
package com.talmevan.musicenglish.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    /** One endpoint: the last path segment of the URL (for "upload", also the parameter that picks the kind). */
    public interface Endpoint {
        Reply handle(Call call) throws Exception;
    }

    /** A request as the app sends it: every call is a POST with query parameters and a plain body. */
    public static final class Call {
        public final String host;
        public final Map<String, String> query;
        public final byte[] body;

        Call(String host, Map<String, String> query, byte[] body) {
            this.host = host;
            this.query = query;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body's '%'-separated fields, split at the first (parts - 1) separators only. */
        public String[] fields(int parts) {
            return text().split("%", parts);
        }

        public String param(String name) {
            return query.get(name);
        }
    }

    public static final class Reply {
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Reply(byte[] body) {
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply(text.getBytes(StandardCharsets.UTF_8));
        }

        /** Text that says it is UTF-8, for replies that may hold more than ASCII. */
        public static Reply plain(String text) {
            return text(text).header("Content-Type", "text/plain; charset=utf-8");
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static final Store STORE = new Store();
    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<String, Endpoint>();
    private static boolean started;

    private Backend() {
    }

    public static void register(String name, Endpoint endpoint) {
        ENDPOINTS.put(name, endpoint);
    }

    /** Starts the server once in this JVM. The TLS key is the keystore named by backend.keystore (made by keytool). */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        JointApi.register();
        OffersApi.register();
        SongsApi.register();
        WordsApi.register();
        ProfileApi.register();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", Backend::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        String keystore = System.getProperty("backend.keystore");
        if (keystore != null) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine(); // initialises the JDK's TLS tables before Robolectric puts Conscrypt first among the providers
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Backend::serve);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
    }

    private static void serve(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals("upload")) {
                for (String kind : new String[] {"dict", "blob"}) {
                    if (query.containsKey(kind)) name = "upload?" + kind;
                }
            }
            Endpoint endpoint = ENDPOINTS.get(name);
            Reply reply = endpoint == null ? null
                    : endpoint.handle(new Call(exchange.getRequestHeaders().getFirst("Host"), query, body.toByteArray()));
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            exchange.sendResponseHeaders(200, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
