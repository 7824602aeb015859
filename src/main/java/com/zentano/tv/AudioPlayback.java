/*
 * Plays a server-driven queue of audio tracks one at a time. Each track is downloaded through the
 * supplied Download callback on a single worker thread and played with MediaPlayer. sync() takes
 * the latest playback JSON, starts over when the run id changes and applies pending skips.
 * refresh() then brings the player in line with the active and paused flags. The attempt counter
 * is bumped on every load and every release, so late download results and old player callbacks are
 * ignored. The current state is published as a query-string fragment through report(), and the
 * volatile report field lets other threads read it.
 */
package com.zentano.tv;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AudioPlayback {
    interface Download {
        File get(String url, String server, String credential) throws Exception;
    }

    private final Download download;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui;
    private MediaPlayer player;
    private JSONObject queue;
    private String server, credential;
    private volatile String report = "";
    private boolean active, prepared, loading, ended, decodeError;
    private int attempt, track, skipped;

    AudioPlayback(Handler ui, Download download) {
        this.ui = ui;
        this.download = download;
    }

    /**
     * Returns, for example, "&audio=1&audioRun=r1&audioTrack=0&audioState=playing", or just
     * "&audio=1" after reset().
     */
    String report() {
        return "&audio=1" + report;
    }

    void sync(JSONObject playback, String server, String credential) {
        // A null playback stops audio and clears the report.
        if (playback == null) { reset(); return; }
        this.server = server;
        this.credential = credential;
        String run = playback.optString("run");
        // A new run id discards the player and restarts from the first track with no skips
        // applied.
        if (queue == null || !run.equals(queue.optString("run"))) {
            reset();
            track = 0;
            skipped = 0;
        }
        queue = playback;
        int requested = playback.optInt("skip");
        // "skip" is a cumulative count. For example, with track 2, skipped 1 and requested 3, the
        // queue moves to 4. A count at or below the number already applied does nothing.
        if (requested > skipped) {
            // Advance by the number of skips not yet applied.
            long next = track + (long) requested - skipped;
            skipped = requested;
            selectTrack(next);
        }
        refresh();
    }

    void setActive(boolean value) { active = value; refresh(); }

    void reset() {
        releaseTrack();
        queue = null;
        report = "";
    }

    void close() {
        reset();
        worker.shutdownNow();
    }

    private void selectTrack(long next) {
        int count = queue.optJSONArray("tracks").length();
        releaseTrack();
        // Without loop, going past the end marks the queue ended and parks on the last track. With
        // loop the index wraps, so count 3 and next 4 give track 1.
        ended = !queue.optBoolean("loop") && next >= count;
        track = ended ? count - 1 : (int) (next % count);
    }

    private void refresh() {
        if (queue == null) return;
        // Ended and error states take precedence and are reported without touching a player.
        if (ended || decodeError) { status(ended ? "ended" : "error"); return; }
        boolean pause = !active || queue.optBoolean("paused");
        if (player != null && prepared) {
            // Volume defaults to 35, which gives 0.35 on both channels.
            float volume = queue.optInt("volume", 35) / 100f;
            player.setVolume(volume, volume);
            if (pause && player.isPlaying()) player.pause();
            if (!pause && !player.isPlaying()) player.start();
            status(pause ? "paused" : "playing");
        } else if (pause) {
            status("paused");
        } else if (!loading) {
            loadTrack();
        } else {
            status("loading");
        }
    }

    private void loadTrack() {
        String url = queue.optJSONArray("tracks").optString(track);
        // The attempt number, server and credential are captured so that a later sync or release
        // cannot affect how this download's result is handled.
        int current = ++attempt;
        String server = this.server, credential = this.credential;
        loading = true;
        status("loading");
        worker.execute(() -> {
            File file;
            try { file = download.get(url, server, credential); }
            catch (Exception unused) {
                // A failed download reports an error without setting decodeError, so the next
                // refresh tries the download again.
                ui.post(() -> { if (current == attempt) { loading = false; status("error"); } });
                return;
            }
            ui.post(() -> { if (current == attempt) prepare(file); });
        });
    }

    private void prepare(File file) {
        MediaPlayer next = new MediaPlayer();
        // The player is assigned before preparing so each listener can compare identity and ignore
        // a player that has since been replaced.
        player = next;
        try {
            next.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(queue.optBoolean("loop") ? AudioAttributes.CONTENT_TYPE_MUSIC
                    : AudioAttributes.CONTENT_TYPE_SPEECH).build());
            next.setDataSource(file.getAbsolutePath());
            next.setOnPreparedListener(mediaPlayer -> {
                if (player != mediaPlayer) return;
                prepared = true;
                loading = false;
                refresh();
            });
            next.setOnCompletionListener(mediaPlayer -> {
                if (player != mediaPlayer) return;
                selectTrack((long) track + 1);
                refresh();
            });
            next.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (player == mediaPlayer) failTrack();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            next.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException unused) {
            failTrack();
        }
    }

    private void failTrack() {
        releaseTrack();
        // decodeError is set after releaseTrack(), which clears it. It then blocks playback until
        // selectTrack() or reset() releases the track again.
        decodeError = true;
        status("error");
    }

    private void releaseTrack() {
        // Incrementing attempt invalidates any download still pending for the old track.
        attempt++;
        if (player != null) player.release();
        player = null;
        decodeError = ended = loading = prepared = false;
    }

    private void status(String state) {
        report = "&audioRun=" + queue.optString("run") + "&audioTrack=" + track + "&audioState=" + state;
    }
}
