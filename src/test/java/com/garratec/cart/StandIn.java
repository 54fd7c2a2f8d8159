package com.garratec.cart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.garratec.cart.activities.StoresListActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivity;
import com.garratec.cart.activities.deals.HealthyDealsActivityOld;
import com.garratec.cart.server.ServiceState;
import com.garratec.cart.server.StandInServer;
import com.garratec.cart.utils.AppUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper for the web-service stand-in (stubs/server): starts it once on a free port of
 * 127.0.0.1 and points the app at it through the setting berrycart.api.url.
 *
 * AppConstants.BASE_URL is a static final read when AppConstants is first loaded, so start() must
 * run before any app class loads. Every test class that reaches the app calls it from a
 * {@code @BeforeClass} method: Robolectric runs that inside the test's sandbox before it creates
 * the application, and the sandbox (one per SDK, so one here) keeps the server for later classes.
 */
public final class StandIn {

    private static StandInServer sServer;

    private StandIn() {
    }

    public static synchronized StandInServer start() {
        if (sServer == null) {
            try {
                sServer = StandInServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("web-service stand-in did not start", e);
            }
            System.setProperty("berrycart.api.url", sServer.baseUrl());
            // Under Robolectric the Facebook SDK's attribution job waits for ever for a Play
            // service binding; on threads of its own it cannot use up the app's AsyncTask threads.
            FacebookSdk.setExecutor(Executors.newCachedThreadPool(job -> {
                Thread thread = new Thread(job, "facebook-sdk");
                thread.setDaemon(true);
                return thread;
            }));
        }
        return sServer;
    }

    /** The stand-in's users, mails, reviews, pushes and events. */
    public static ServiceState state() {
        return start().state();
    }

    /** Follows the link of the last verification mail sent to the address, as the user would. */
    public static void followVerificationLink(String email) throws IOException {
        String link = state().verificationLink(email);
        if (link == null) {
            throw new IllegalStateException("no verification mail to " + email);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("verification link refused: " + link);
        }
    }

    /** Logs the seeded or registered user in at the stand-in and stores him as the app's current user. */
    public static void signIn(Context context, String email, String password) throws IOException {
        settle();
        JsonObject reply = reply(post("login", "email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8")));
        AppUtils.getInstance(context).setCurrentUser(reply.get("user").toString());
    }

    /**
     * Lets background work of the app that an earlier test started finish and deliver its result
     * now, so that it cannot replace the user or the lists that this test sets up. Only threads
     * running the app's own code are waited for.
     */
    public static void settle() {
        // The home and stores screens keep their location fallback timers in static fields; one
        // that an earlier test left running must not fire into this test.
        for (Class<?> screen : Arrays.asList(HealthyDealsActivity.class, HealthyDealsActivityOld.class, StoresListActivity.class)) {
            Timer timer = ReflectionHelpers.getStaticField(screen, "timer");
            if (timer != null) {
                timer.cancel();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && (!pool.getQueue().isEmpty() || appTaskRunning()); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appTaskRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("AsyncTask")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.garratec.cart.")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Registers a fresh user (prefix + 8 random characters @shop-app.example, password berry123) and verifies him. */
    public static String newUser(String prefix) throws IOException {
        String email = prefix + UUID.randomUUID().toString().substring(0, 8) + "@shop-app.example";
        if (!"success".equals(reply(post("register", "email=" + email + "&password=berry123")).get("message").getAsString())) {
            throw new IllegalStateException("registration refused: " + email);
        }
        followVerificationLink(email);
        return email;
    }

    /** A fresh verified user (see newUser), signed in as the app's current user; returns his address. */
    public static String signInNewUser(Context context, String prefix) throws IOException {
        String email = newUser(prefix);
        signIn(context, email, "berry123");
        return email;
    }

    /** Posts the form to the stand-in's /api/ call as the app does, and returns the answered connection. */
    public static HttpURLConnection post(String call, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(start().baseUrl() + "/api/" + call).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }

    /** The JSON the stand-in answered on the connection, also with an error code. */
    public static JsonObject reply(HttpURLConnection connection) throws IOException {
        try (InputStreamReader in = new InputStreamReader(connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
