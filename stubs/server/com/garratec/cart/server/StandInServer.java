// Web-service stand-in: a small working replacement for the app's web service
// (https://api.shop-app.example/services-ver-2), which can't be reached here. It runs in-process on
// 127.0.0.1 (JDK com.sun.net.httpserver) for the start example and the tests; the state lives in
// ServiceState, seeded from seed.json.
package com.garratec.cart.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves HTTP on the loopback address from an in-memory ServiceState loaded from seed.json, which
 * is also given the base URL once the port is bound. One context under ROOT sends each request to
 * handle, which strips ROOT and parses a Request from the query string and a url-encoded or
 * multipart body. Paths under /api/ go to ServiceState.call keyed by method and remaining path
 * (for example "POST /login" for POST /api/login); a Refusal gives its status and JSON. Other
 * paths give a generated coloured PNG, a stored upload, the verify page or a profile page, and
 * anything else gives a 404 HTML page. While setUnavailable(true) holds, /api/ calls get 503
 * instead, and any exception in handling gives 500 with a short JSON message.
 */
public class StandInServer {

    /** Path prefix of every URL the app calls: base URL = http://127.0.0.1:PORT + ROOT. */
    public static final String ROOT = "/services-ver-2";

    private final HttpServer mHttp;
    private final ServiceState mState;
    private volatile boolean mUnavailable;

    private StandInServer(HttpServer http, ServiceState state) {
        mHttp = http;
        mState = state;
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 = any free port), seeded from seed.json. */
    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ServiceState state;
        try (InputStream seed = StandInServer.class.getResourceAsStream("/seed.json")) {
            if (seed == null) {
                throw new IOException("seed.json is not on the class path");
            }
            state = new ServiceState(seed);
        }
        final StandInServer server = new StandInServer(http, state);
        state.setBaseUrl(server.baseUrl());
        http.createContext(ROOT + "/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it, so a JVM whose
        // work is done does not wait for the stand-in.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    /** The value for the app's setting berrycart.api.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + ROOT;
    }

    public ServiceState state() {
        return mState;
    }

    /** While true every /api/ call gets 503 and an HTML page, as behind a proxy while the service is down. */
    public void setUnavailable(boolean unavailable) {
        mUnavailable = unavailable;
    }

    public void stop() {
        mHttp.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath().substring(ROOT.length());
            Request request = Request.read(exchange);
            if (mUnavailable && path.startsWith("/api/")) {
                status = 503;
                type = "text/html; charset=UTF-8";
                body = page("Service unavailable");
            } else if (path.startsWith("/api/")) {
                JsonObject reply;
                try {
                    reply = mState.call(request.method + " " + path.substring(5), request);
                } catch (ServiceState.Refusal refusal) {
                    status = refusal.status;
                    reply = refusal.reply;
                }
                body = new GsonBuilder().disableHtmlEscaping().create().toJson(reply).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                body = placeholderPng(path.substring(5));
            } else if (path.startsWith("/uploads/") && mState.upload(path.substring(9)) != null) {
                type = "image/jpeg";
                body = mState.upload(path.substring(9));
            } else if (path.equals("/verify")) {
                type = "text/html; charset=UTF-8";
                boolean done = mState.verifyEmail(request.get("code"));
                status = done ? 200 : 404;
                body = page(done ? "Your e-mail address is verified. You can sign in now." : "This verification link is not valid.");
            } else if (path.startsWith("/profile/") && mState.firstName(path.substring(9)) != null) {
                type = "text/html; charset=UTF-8";
                body = page("Reviewer " + mState.firstName(path.substring(9)));
            } else {
                status = 404;
                body = page("Not found");
                type = "text/html; charset=UTF-8";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = ("{\"message\":\"server error.\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] page(String text) {
        return ("<html><body><p>" + text.replace("<", "&lt;") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A solid-colour 96x96 PNG; the colour follows from the name, so each named image looks different. */
    static byte[] placeholderPng(String name) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A request's method, parameters (query string, url-encoded form or multipart text parts) and uploaded files. */
    public static class Request {
        public String method;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, List<byte[]>> files = new LinkedHashMap<>();

        static Request read(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.method = exchange.getRequestMethod().toUpperCase();
            request.parseUrlEncoded(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            contentType = contentType == null ? "" : contentType;
            if (contentType.toLowerCase().startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
                if (m.find()) {
                    request.parseMultipart(body, m.group(1));
                }
            } else if (body.length > 0) {
                // UrlEncodedFormEntity without a charset writes ISO-8859-1 and names none.
                Matcher m = Pattern.compile("(?i)charset=\"?([^\";]+)\"?").matcher(contentType);
                request.parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1),
                        m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1);
            }
            return request;
        }

        /** The first value of the parameter, or null. */
        public String get(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        private void add(String name, String value) {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        // The app writes query values unencoded (only spaces become %20), so a value that does not
        // decode is kept as it came.
        private void parseUrlEncoded(String text, Charset charset) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                add(decode(name, charset), decode(value, charset));
            }
        }

        private static String decode(String text, Charset charset) {
            try {
                return URLDecoder.decode(text, charset.name());
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                return text;
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                int next = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                String name = attribute(headers, "name");
                if (name != null) {
                    if (attribute(headers, "filename") != null) {
                        files.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                    } else {
                        add(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String key) {
            Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
