/*
 * Stand-in of the MWX ad server, for runs and tests on this machine. It speaks the protocol the
 * MWX2 SDK expects: https on loopback only, POST /ads/adserver/startsession answering an
 * X-MWX-DEVICE-ID, GET and POST /ads/adserver/m/ad answering an HTML ad with the reply headers for
 * each ad unit the run registered, and 204 (no fill) for any other unit. Its tracker, fail and
 * landing URLs point back to itself, and it records every hit on them.
 *
 * Its certificate comes from the PKCS12 key store named by the system property
 * "mwx.server.keystore" (password "mwxtest"); the client trusts it through the run's
 * javax.net.ssl.trustStore. The pom makes both files with keytool. It listens on the loopback port
 * that the system property "mwx.server.port" names (the port in the test params' primaryhost), or
 * on a free one when that is unset.
 */
package com.cyreno.mwx2.testserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MWXAdServer {

    private static final String KEYSTORE_PROPERTY = "mwx.server.keystore";
    private static final String PORT_PROPERTY = "mwx.server.port";
    private static final char[] KEYSTORE_PASSWORD = "mwxtest".toCharArray();

    /** One ad unit the server fills. Setters return the unit, so they chain. */
    public static final class AdUnit {
        final String id;
        String adType = "html";
        String rewardName;
        String rewardAmount;
        boolean omViewability;
        String adTimeout = "10";
        String customClass;
        String customData;

        AdUnit(String id) {
            this.id = id;
        }

        /** A rewarded unit: X-Adtype "rewarded_video" and x-rewarded-currencies with this reward. */
        public AdUnit rewarded(String currencyName, String amount) {
            adType = "rewarded_video";
            rewardName = currencyName;
            rewardAmount = amount;
            return this;
        }

        /** Sends X-MWX-Enable-Om-Viewability: 1. */
        public AdUnit omViewability() {
            omViewability = true;
            return this;
        }

        /** A unit another network fills, e.g. ("unity", "{\"placement_id\":\"p\"}"): X-Custom-Event-Class-Name and -Data. */
        public AdUnit customEvent(String className, String data) {
            customClass = className;
            customData = data;
            return this;
        }

        /** The X-AdTimeout value: seconds below 1000, else milliseconds (default "10"). */
        public AdUnit adTimeout(String value) {
            adTimeout = value;
            return this;
        }
    }

    /** One request the server received. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The decoded query, or null. */
        public final String query;
        public final String body;

        Request(String method, URI uri, String body) {
            this.method = method;
            this.path = uri.getPath();
            this.query = uri.getQuery();
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, AdUnit> adUnits = new ConcurrentHashMap<>();
    private final List<String> hits = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final String deviceId = UUID.randomUUID().toString();

    private MWXAdServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts on the port that mwx.server.port names, or on a free one when it is unset. */
    public static MWXAdServer start() throws Exception {
        return start(Integer.getInteger(PORT_PROPERTY, 0));
    }

    /** Starts on this loopback port; 0 takes a free one. */
    public static MWXAdServer start(int port) throws Exception {
        MWXAdServer adServer = new MWXAdServer(port);
        adServer.server.start();
        return adServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "127.0.0.1:port": the ad params' primaryhost, and the host for MWXSettings.startSession. */
    public String getHost() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The full ad URL the ads take in setHostname. */
    public String getAdUrl() {
        return "https://" + getHost() + "/ads/adserver/m/ad";
    }

    /** The X-MWX-DEVICE-ID this server hands out. */
    public String getDeviceId() {
        return deviceId;
    }

    public AdUnit addAdUnit(String adUnitId) {
        AdUnit unit = new AdUnit(adUnitId);
        adUnits.put(adUnitId, unit);
        return unit;
    }

    /**
     * Hits so far, in order, as "kind:unit": "startsession", "ad:u" (every ad request, filled or
     * not), and "imp:u", "click:u", "dismiss:u", "fail:u", "landing:u" for the URLs it sent.
     */
    public synchronized List<String> getHits() {
        return new ArrayList<>(hits);
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Waits until the hit has arrived; false after timeoutMs. */
    public synchronized boolean awaitHit(String hit, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!hits.contains(hit)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    private synchronized void record(String hit, Request request) {
        hits.add(hit);
        requests.add(request);
        notifyAll();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(), body);
        String unitId = param(query, "unit");
        exchange.getResponseHeaders().set("X-MWX-DEVICE-ID", deviceId);

        if (path.equals("/ads/adserver/startsession") && exchange.getRequestMethod().equals("POST")) {
            record("startsession", request);
            reply(exchange, 200, "");
        } else if (path.equals("/ads/adserver/m/ad")) {
            String id = param(query, "id");
            record("ad:" + id, request);
            AdUnit unit = id == null ? null : adUnits.get(id);
            if (unit == null) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            String base = "https://" + getHost();
            String unitParam = "?unit=" + id;
            exchange.getResponseHeaders().set("X-Adtype", unit.adType);
            exchange.getResponseHeaders().set("X-Imptracker", base + "/track/imp" + unitParam);
            exchange.getResponseHeaders().set("X-Clickthrough", base + "/track/click" + unitParam);
            exchange.getResponseHeaders().set("X-MWX-Tracker", base + "/track/dismiss" + unitParam);
            exchange.getResponseHeaders().set("X-Failurl", base + "/track/fail" + unitParam);
            exchange.getResponseHeaders().set("X-AdTimeout", unit.adTimeout);
            exchange.getResponseHeaders().set("X-CreativeId", "creative-" + id);
            if (unit.rewardName != null) {
                exchange.getResponseHeaders().set("x-rewarded-currencies",
                        "{\"rewards\":[{\"name\":\"" + unit.rewardName + "\",\"amount\":\"" + unit.rewardAmount + "\"}]}");
            }
            if (unit.omViewability) {
                exchange.getResponseHeaders().set("X-MWX-Enable-Om-Viewability", "1");
            }
            if (unit.customClass != null) {
                exchange.getResponseHeaders().set("X-Custom-Event-Class-Name", unit.customClass);
                exchange.getResponseHeaders().set("X-Custom-Event-Class-Data", unit.customData);
            }
            reply(exchange, 200, "<html><body><a href=\"" + base + "/landing" + unitParam + "\">Ad " + id + "</a></body></html>");
        } else if (path.startsWith("/track/") && unitId != null) {
            record(path.substring("/track/".length()) + ":" + unitId, request);
            reply(exchange, 200, "ok");
        } else if (path.equals("/landing") && unitId != null) {
            record("landing:" + unitId, request);
            reply(exchange, 200, "<html><body>Landing page of " + unitId + "</body></html>");
        } else {
            reply(exchange, 404, "");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The decoded value of a query parameter, or null. */
    private static String param(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
