/*
 * Pairs a screen launched with no stored credential. Before any server runs, the pairing screen
 * shows a retry message. The server's status route answers 404 on its first call and reports
 * paired only for a body naming CODE2. So the app must show CODE1, ask for a new code, show CODE2,
 * and only then store the token.
 */
package com.zentano.tv;

import static com.zentano.tv.Harness.launch;
import static com.zentano.tv.Harness.prefs;
import static com.zentano.tv.Harness.screen;
import static com.zentano.tv.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: a new screen pairs with the shared server. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @After
    public void finish() {
        Harness.finish();
    }

    @Test
    public void pairsRenewingAnExpiredCodeAndRetryingWithoutServer() throws Exception {
        MainActivity activity = launch();
        assertTrue(screen(activity.getWindow().getDecorView()).contains("Pair your screen"));
        assertEquals("https://tv.zentano.example", prefs().getString("base", ""));
        // No server listens yet, so the app's requests fail and it shows the retry text.
        until(() -> screen(activity.getWindow().getDecorView()).contains("Connection unavailable. Retrying…"));
        try (Harness server = new Harness()) {
            AtomicInteger codes = new AtomicInteger(), polls = new AtomicInteger();
            server.routes.put("/api/pair/start", body ->
                    "{\"code\":\"CODE" + codes.incrementAndGet() + "\",\"secret\":\"s\"}");
            // The first status call gets 404, which should lead the app to start over with CODE2.
            // Later calls pair only when the body names CODE2, and answer not paired otherwise.
            server.routes.put("/api/pair/status", body -> polls.incrementAndGet() == 1 ? 404
                    : body.contains("CODE2") ? "{\"paired\":true,\"token\":\"t0ken\"}" : "{\"paired\":false}");
            until(() -> screen(activity.getWindow().getDecorView()).contains("CODE1"));
            until(() -> screen(activity.getWindow().getDecorView()).contains("CODE2"));
            until(() -> screen(activity.getWindow().getDecorView()).contains("Connected"));
            assertEquals("t0ken", prefs().getString("credential", ""));
            // Index 0 is the first pair/start, so the request at index 1 shows that status was
            // polled right after the first code.
            assertTrue(server.requests.get(1).startsWith("POST /api/pair/status"));
        }
    }
}
