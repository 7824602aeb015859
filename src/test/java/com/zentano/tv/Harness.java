package com.zentano.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's side of a test: a local server standing in for tv.zentano.example and tv-player.example
 * (HTTPS on 127.0.0.1:443, which stubs/hosts maps them to) or for a local test server (HTTP), and
 * the clock that keeps the app's poller and main looper in step.
 */
final class Harness implements AutoCloseable {
    /** An answer: an Integer status, a String of JSON or the bytes of a file. */
    interface Route {
        Object answer(String body) throws Exception;
    }

    private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    Harness() throws Exception {
        this(true);
    }

    Harness(boolean https) throws Exception {
        if (https) {
            char[] password = "stand-in".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream("stubs/server.p12")) {
                keys.load(input, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            // Robolectric puts Conscrypt first; a SunJSSE server would reset every handshake.
            SSLContext tls = Security.getProvider("Conscrypt") == null
                    ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", "Conscrypt");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = secure;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** Serves bytes as /api/media/<their SHA-256> and returns that id. */
    String media(byte[] bytes) {
        String id = sha256(bytes);
        routes.put("/api/media/" + id, body -> bytes);
        return id;
    }

    private void handle(HttpExchange call) {
        try (call) {
            String body = new String(call.getRequestBody().readAllBytes(), UTF_8);
            requests.add(call.getRequestMethod() + " " + call.getRequestURI() + " "
                    + call.getRequestHeaders().getFirst("Authorization") + " " + body);
            Route route = routes.get(call.getRequestURI().getPath());
            Object answer = route == null ? 404 : route.answer(body);
            byte[] bytes = answer instanceof Integer ? new byte[0]
                    : answer instanceof String ? ((String) answer).getBytes(UTF_8) : (byte[]) answer;
            call.sendResponseHeaders(answer instanceof Integer ? (Integer) answer : 200,
                    bytes.length == 0 ? -1 : bytes.length);
            call.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the player as Android does. */
    static MainActivity launch() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        LAUNCHED.add(app);
        return app.get();
    }

    /** Launches a paired player, with playlist.json cached when playlist is not null. */
    static MainActivity paired(String playlist) throws Exception {
        prefs().edit().putString("base", "https://tv.zentano.example").putString("credential", "t0ken").commit();
        if (playlist != null) {
            Files.writeString(new File(files(), "playlist.json").toPath(), playlist);
        }
        return launch();
    }

    /** Ends every player a test launched, so that none polls on into the next test. */
    static void finish() {
        LAUNCHED.forEach(app -> app.pause().stop().destroy());
        LAUNCHED.clear();
    }

    /** A playlist of that version holding the slides, each given as JSON. */
    static String playlist(int version, String... slides) {
        return "{\"version\":" + version + ",\"clinic\":\"Riverside\",\"slides\":[" + String.join(",", slides) + "]}";
    }

    /** Stores bytes as cached media and returns their id. */
    static String cache(byte[] bytes) throws Exception {
        File media = new File(files(), "media");
        media.mkdirs();
        String id = sha256(bytes);
        Files.write(new File(media, id).toPath(), bytes);
        return id;
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** The view the player shows first: the slide, or the screen's content box. */
    static View slide(Activity activity) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zentano", Context.MODE_PRIVATE);
    }

    /** Runs the app for a while: real time for its poller, the same time on the main looper. */
    static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the app until done holds, for at most 15 seconds: three polls. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            run(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Does action, then runs the app until a new dialog shows, and returns it. */
    static AlertDialog after(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Every text in a view tree, one a line. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
