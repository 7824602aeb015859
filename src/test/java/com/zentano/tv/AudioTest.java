/*
 * Plays an audio queue served inside the player response and checks what the app reports about it.
 * The test reads the query string of the latest player poll to see the run, track and state. A
 * shared reference holds the audio object, so each step changes what the next poll returns and
 * then waits for the matching report. The steps build on each other and must stay in this order.
 */
package com.zentano.tv;

import static com.zentano.tv.Harness.files;
import static com.zentano.tv.Harness.paired;
import static com.zentano.tv.Harness.until;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 5: background audio from the player response, its state reported in the next poll. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @After
    public void finish() {
        Harness.finish();
    }

    /**
     * Waits, at most 15 seconds, until the most recent GET /api/player line contains state. The
     * reduce keeps only the last poll, so an older poll with the same text does not count, and
     * orElse("") keeps waiting while no poll has arrived yet.
     */
    private static void reported(Harness server, String state) {
        until(() -> server.requests.stream().filter(line -> line.startsWith("GET /api/player"))
                .reduce((first, last) -> last).orElse("").contains(state));
    }

    @Test
    public void playsTracksInOrderAppliesSkipAndPauseAndReportsErrors() throws Exception {
        try (Harness server = new Harness()) {
            String tracks = "";
            for (String name : new String[] {"first", "second"}) {
                String id = server.media(name.getBytes());
                // Builds the JSON array text: the first id gets a bare quote and later ids a
                // leading comma, giving "a","b".
                tracks += (tracks.isEmpty() ? "\"" : ",\"") + id + "\"";
                // The device's part: each track decodes as one minute of sound.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(files(), "media/" + id).getPath()),
                        new ShadowMediaPlayer.MediaInfo(60_000, 0));
            }
            String queue = "\"run\":\"r1\",\"loop\":true,\"tracks\":[" + tracks + "]";
            // The route lambda runs on the server's threads, so it reads the current queue from
            // this reference on each poll.
            AtomicReference<String> audio = new AtomicReference<>(queue);
            server.routes.put("/api/player", body -> "{\"version\":1,\"slides\":[],\"audio\":{" + audio.get() + "}}");
            paired(null);
            reported(server, "&audio=1&audioRun=r1&audioTrack=0&audioState=playing");
            // Advances the main looper by the first track's 60000 ms, so playback moves on to
            // track 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            reported(server, "&audioRun=r1&audioTrack=1&audioState=playing");
            // One skip from the last track wraps to the first, as the queue loops.
            audio.set(queue + ",\"skip\":1");
            reported(server, "&audioRun=r1&audioTrack=0&audioState=playing");
            audio.set(queue + ",\"skip\":1,\"paused\":true");
            reported(server, "&audioRun=r1&audioTrack=0&audioState=paused");
            // Run r2 has one track whose id is no served media id, and the expected report is
            // state error on track 0.
            audio.set("\"run\":\"r2\",\"tracks\":[\"../playlist.json\"]");
            reported(server, "&audioRun=r2&audioTrack=0&audioState=error");
        }
    }
}
