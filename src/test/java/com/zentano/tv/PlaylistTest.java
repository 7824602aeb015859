/*
 * Syncs a playlist from the server and plays cached playlists offline. The sync test chains three
 * phases on one server through a mutable answer: a good sync, a version whose media fails its
 * hash, and a 401. Each phase checks requests, cached files and the shown view. The other tests
 * launch with no server and check only what the cache lets the screen show.
 */
package com.zentano.tv;

import static com.zentano.tv.Harness.cache;
import static com.zentano.tv.Harness.files;
import static com.zentano.tv.Harness.paired;
import static com.zentano.tv.Harness.playlist;
import static com.zentano.tv.Harness.prefs;
import static com.zentano.tv.Harness.run;
import static com.zentano.tv.Harness.screen;
import static com.zentano.tv.Harness.sha256;
import static com.zentano.tv.Harness.slide;
import static com.zentano.tv.Harness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 4: the playlist synced from the server, and started offline from its cache. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @After
    public void finish() {
        Harness.finish();
    }

    private static String image(String id) {
        return "{\"type\":\"image\",\"media\":\"" + id + "\"}";
    }

    @Test
    public void syncsCheckedMediaKeepsItOnABadHashAndPairsAgainOn401() throws Exception {
        try (Harness server = new Harness()) {
            byte[] picture = "picture".getBytes();
            // The route for bad serves "tampered", whose hash differs from bad, so the download
            // cannot match its id.
            String id = server.media(picture), bad = sha256("other".getBytes());
            server.routes.put("/api/media/" + bad, body -> "tampered".getBytes());
            AtomicReference<Object> answer = new AtomicReference<>(playlist(1, image(id)));
            server.routes.put("/api/player", body -> answer.get());
            MainActivity activity = paired(null);
            File cached = new File(files(), "playlist.json");
            // playlist.json appears only after the sync has finished, so the checks below wait for
            // it.
            until(cached::exists);
            // The first poll sends version 0, no boot-setting revision (-1) and audio=1, with the
            // stored credential as a Bearer token.
            assertTrue(server.requests.get(0).startsWith(
                    "GET /api/player?version=0&startOnBootRevision=-1&audio=1 Bearer t0ken"));
            assertTrue(server.requests.get(1).startsWith("GET /api/media/" + id + " Bearer t0ken"));
            assertArrayEquals(picture, Files.readAllBytes(new File(files(), "media/" + id).toPath()));
            View shown = slide(activity);
            assertTrue(shown instanceof ImageView);
            // The same version keeps the slide playing; a body that fails its hash keeps version 1.
            until(() -> server.requests.size() > 2);
            answer.set(playlist(2, image(bad)));
            until(() -> server.requests.stream().anyMatch(line -> line.contains(bad)));
            // Gives the app half a second to handle the failed download before the checks.
            run(500);
            assertTrue(server.requests.get(2).contains("version=1&"));
            assertSame(shown, slide(activity));
            assertTrue(Files.readString(cached.toPath()).contains("\"version\":1"));
            // Only the good media file is kept; the mismatched body is not stored.
            assertEquals(Arrays.asList(id), Arrays.asList(new File(files(), "media").list()));
            // An Integer answer becomes the HTTP status, so the next poll gets 401.
            answer.set(401);
            until(() -> screen(activity.getWindow().getDecorView()).contains("Pair your screen"));
            assertEquals("", prefs().getString("credential", ""));
            assertFalse(cached.exists());
        }
    }

    @Test
    public void cachedPlaylistPlaysBeforeTheServerAnswers() throws Exception {
        // Version 3 and its media are cached before launch and no server runs, so the image slide
        // comes from the cache alone.
        assertTrue(slide(paired(playlist(3, image(cache("picture".getBytes()))))) instanceof ImageView);
    }

    @Test
    public void withoutACacheOrItsMediaTheScreenWaitsForTheServer() throws Exception {
        assertTrue(screen(slide(paired(null))).contains("Connecting to DabaScreen…"));
        // Stops the first player so it does not keep running while the second launches.
        Harness.finish();
        // This playlist names media that was never cached, so the screen still waits.
        assertTrue(screen(slide(paired(playlist(3, image(sha256("missing".getBytes())))))).contains("Connecting to DabaScreen…"));
    }
}
