/*
 * Runs a full-screen signage player that pairs the device with a server, then cycles a downloaded
 * playlist of image, video and drawn text slides. A single background worker calls tick() every
 * five seconds. tick() copies the shared connection state under the activity's monitor, does its
 * network and disk work outside the lock, and writes results back only if the generation counter
 * is unchanged. Views are only touched from tasks posted to the main-thread handler. Media files
 * are named by their SHA-256 and checked on download. SlideView draws text slides in a virtual
 * space 900 units high, scaled to the view.
 */
package com.zentano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final int CHALK = 0xFFF7F3EC;
    private static final int INK = 0xFF16131F;
    private static final int DARK = 0xFF103B3A;
    private static final int PALE = 0xFFE7F3F0;
    /**
     * Main-thread handler. The worker thread posts every view change through it, and it also
     * schedules the slide timer.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so tick() runs are serial and never overlap. The pairing, polling and
     * download steps of one run cannot race another run.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    private SharedPreferences prefs;
    private FrameLayout root;
    private TextView pairText;
    private VideoSlide video;
    /**
     * Volatile because both the worker and the UI thread read these fields. Writes that must stay
     * consistent with each other happen inside synchronized blocks on this activity.
     */
    private volatile String base = "";
    private volatile String credential = "";
    private volatile String code = "";
    private volatile String secret = "";
    private volatile JSONObject playlist;
    private volatile boolean active, settingUp;
    /**
     * Incremented on every connection reset: a new server address, a disconnect, or a revoked
     * credential. Work that began under an older value is dropped before it writes state or
     * touches views.
     */
    private volatile int generation;
    /**
     * -1 means no start-on-boot revision is stored yet. The value is sent with each player poll so
     * the server can tell whether new settings are needed.
     */
    private int savedStartOnBootRevision = -1;
    /**
     * Position of the next slide to show. Only read and written on the UI thread.
     */
    private int index;
    /**
     * True while a slide or video is on screen. Key and touch handlers use it to decide whether to
     * open the settings dialog.
     */
    private boolean showing;
    /**
     * Loader used by AudioPlayback. It rejects any id that is not 64 lowercase hex characters,
     * reuses the cached file if present, and otherwise downloads it with the base and credential
     * it is given.
     */
    private final AudioPlayback audio =
            new AudioPlayback(ui, (id, base, credential) -> {
                if (!id.matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid audio media id");
                }
                File file = media(id);
                if (!file.isFile()) {
                    downloadMedia(id, file, base, credential);
                }
                return file;
            });
    private AppUpdater updater;
    /**
     * A single Runnable instance, so removeCallbacks(advance) cancels exactly the pending slide
     * change and nothing else.
     */
    private final Runnable advance = this::playNext;

    /**
     * Picks the first screen from saved preferences. With no credential it goes to shared-player
     * pairing, or else to the setup form if no base is saved, or else to the pairing code screen.
     * Otherwise it loads the cached playlist and shows a connecting message if none is usable.
     * Playback itself starts in onStart.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        prefs = getSharedPreferences("zentano", MODE_PRIVATE);
        base = prefs.getString("base", "");
        credential = prefs.getString("credential", "");
        savedStartOnBootRevision = prefs.getInt("startOnBootRevision", -1);
        root = new FrameLayout(this);
        setContentView(root);
        updater = new AppUpdater(this);
        if (credential.isEmpty() && sharedPlayer()) {
            startPairing();
        } else if (base.isEmpty()) {
            setup();
        } else if (credential.isEmpty()) {
            pairScreen();
        } else {
            loadCache();
            if (playlist == null) {
                message("Connecting to DabaScreen…",
                        "Downloading your clinic playlist.");
            }
        }
        // Polling starts immediately and repeats five seconds after each run ends. An exception
        // escaping a scheduleWithFixedDelay task cancels all later runs, so everything is caught
        // here to keep polling alive.
        worker.scheduleWithFixedDelay(() -> {
            try {
                tick();
            } catch (Exception e) {
                // Errors are shown only while the pairing code screen is up. During playback,
                // failures are silent and the next run retries.
                if (credential.isEmpty() && pairText != null) {
                    ui.post(() -> {
                        if (pairText != null) {
                            pairText.setText("Connection unavailable. Retrying…");
                        }
                    });
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override protected void onStart() {
        super.onStart();
        // tick() and playNext() both do nothing until this flag is set.
        active = true;
        audio.setActive(true);
        // Resumes with the next slide when a playlist is already loaded and nothing is on screen,
        // for example after returning from the background.
        if (playlist != null && !showing) {
            playNext();
        }
    }

    @Override protected void onStop() {
        active = false;
        audio.setActive(false);
        // Cancels the pending advance and releases any video. tick() also returns early while
        // inactive, so no network polling happens in the background.
        stopPlayback();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts a tick that is in progress. Clearing the handler afterwards keeps
        // any already posted task from touching views of a destroyed activity.
        worker.shutdownNow();
        audio.close();
        updater.close();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            immersive();
        }
    }

    private void immersive() {
        // During setup the flags are cleared so the system bars and keyboard stay usable. At all
        // other times the screen uses sticky immersive full screen.
        getWindow().getDecorView().setSystemUiVisibility(settingUp
                ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Converts density-independent pixels to pixels. For example, at density 2.0, dp(28) returns
     * 56.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Removes only the video view. Other children of root stay in place, and clear() removes them
     * separately.
     */
    private void stopPlayback() {
        ui.removeCallbacks(advance);
        if (video != null) {
            video.release();
            root.removeView(video);
            video = null;
        }
        showing = false;
    }

    /**
     * Returns to a blank ink-coloured screen. Clearing pairText makes any showCode task that is
     * still pending do nothing.
     */
    private void clear() {
        settingUp = false;
        immersive();
        stopPlayback();
        root.removeAllViews();
        root.setBackgroundColor(INK);
        pairText = null;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * The returned column is added as a full-size child of root. pairScreen relies on it being
     * child 0 after message().
     */
    private LinearLayout center() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(28), dp(18), dp(28), dp(18));
        root.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return box;
    }

    private void wordmark(LinearLayout box) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.dabascreen_wordmark);
        logo.setContentDescription(getString(R.string.app_name));
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                dp(240), dp(37));
        logoParams.bottomMargin = dp(12);
        box.addView(logo, logoParams);
    }

    private Button action(LinearLayout box, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(INK);
        button.setTextSize(17);
        button.setBackgroundResource(R.drawable.setup_button);
        button.setPadding(dp(20), 0, dp(20), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
        params.topMargin = dp(12);
        box.addView(button, params);
        return button;
    }

    private void message(String title, String body) {
        message(title, body, true);
    }

    /**
     * The branded style shows the wordmark on the ink background. The unbranded style uses the
     * dark background with white and mint text instead.
     */
    private void message(String title, String body, boolean branded) {
        clear();
        LinearLayout box = center();
        if (branded) {
            wordmark(box);
        } else {
            root.setBackgroundColor(DARK);
        }
        TextView heading = text(title, 32, branded ? CHALK : 0xFFFFFFFF);
        heading.setGravity(Gravity.CENTER);
        box.addView(heading);
        TextView detail = text(body, 18, branded ? CHALK : 0xFFA9E4D2);
        detail.setGravity(Gravity.CENTER);
        box.addView(detail);
    }

    /**
     * Shows the server address form. settingUp is set after clear(), because clear() resets it,
     * and then immersive() is called again to bring back the system bars.
     */
    private void setup() {
        clear();
        settingUp = true;
        immersive();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(24), dp(16), dp(24), dp(16));
        scroll.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        wordmark(box);
        TextView label = text("Enter your DabaScreen server address",
                18, CHALK);
        label.setGravity(Gravity.CENTER);
        box.addView(label);
        EditText address = new EditText(this);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_DONE);
        address.setHint("https://screen.example.com");
        String initialServerAddress = base.isEmpty()
                ? getString(R.string.default_server)
                : base;
        address.setText(initialServerAddress);
        // The field is 420 dp wide, but never wider than the screen minus the column's 24 dp
        // padding on each side. For example, a 1280 px screen at density 2 gives min(840, 1232) =
        // 840 px.
        int maxWidth = getResources().getDisplayMetrics().widthPixels
                - dp(48);
        box.addView(address, new LinearLayout.LayoutParams(
                Math.min(dp(420), maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        Button connect = action(box, "Connect");
        connect.setOnClickListener(view -> {
            String value = address.getText().toString().trim()
                    .replaceAll("/+$", "");
            if (!validBase(value)) {
                address.setError("Use HTTPS or a local test IP address");
                return;
            }
            InputMethodManager keyboard =
                    getSystemService(InputMethodManager.class);
            keyboard.hideSoftInputFromWindow(address.getWindowToken(), 0);
            // The reset happens under the monitor so a tick already in flight sees the generation
            // change and discards its result. commit() writes the preferences synchronously before
            // the pairing screen appears.
            synchronized (MainActivity.this) {
                generation++;
                base = value;
                credential = "";
                code = secret = "";
                playlist = null;
                savedStartOnBootRevision = -1;
                new File(getFilesDir(), "playlist.json").delete();
                prefs.edit().putString("base", base)
                        .remove("credential").remove("startOnBoot")
                        .remove("startOnBootRevision").commit();
            }
            pairScreen();
        });
        // The keyboard's Done action takes the same path as pressing Connect.
        address.setOnEditorActionListener((view, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            connect.performClick();
            return true;
        });
        // With a prefilled address, focus goes to the button so a remote control can connect with
        // one press.
        if (initialServerAddress.isEmpty()) {
            address.requestFocus();
        } else {
            connect.requestFocus();
        }
    }

    private boolean validBase(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (host == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null
                    || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
                return false;
            }
            if ("https".equals(uri.getScheme())) {
                return true;
            }
            // Plain HTTP is only accepted for loopback and private network hosts.
            return "http".equals(uri.getScheme())
                    && host.matches("(localhost|127\\.0\\.0\\.1|"
                    + "10\\.[0-9.]+|192\\.168\\.[0-9.]+|"
                    + "172\\.(1[6-9]|2[0-9]|3[01])\\.[0-9.]+)");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean sharedPlayer() {
        return true;
    }

    /**
     * Stores the fixed shared-player base and shows the code screen. Because code is empty, the
     * next tick requests a fresh pairing code. apply() saves in the background.
     */
    private void startPairing() {
        if (!sharedPlayer()) {
            setup();
            return;
        }
        synchronized (MainActivity.this) {
            base = "https://tv.zentano.example";
            prefs.edit().putString("base", base).apply();
        }
        pairScreen();
    }

    /**
     * Adds the large code text to the column that message() created. The text shows a placeholder
     * until tick() delivers a code through showCode().
     */
    private void pairScreen() {
        message("Pair your screen", sharedPlayer()
                ? "Sign in at app.zentano.example, open Screens, and enter this code."
                : "Enter this code in the DabaScreen dashboard.");
        // message() leaves exactly one child in root, the column from center().
        LinearLayout box = (LinearLayout) root.getChildAt(0);
        pairText = text(code.isEmpty() ? "Getting pairing code…" : code,
                52, CHALK);
        pairText.setGravity(Gravity.CENTER);
        pairText.setLetterSpacing(0.12F);
        box.addView(pairText);
        if (!sharedPlayer()) {
            Button change = action(box, "Change server");
            change.setOnClickListener(view -> {
                disconnect();
                setup();
            });
            change.requestFocus();
        }
    }

    /**
     * The update entry is listed only when the updater reports one for this base. The click
     * handler checks availability again, so index 0 means "update" only in that case. Every other
     * choice asks for confirmation, then disconnects and starts pairing again.
     */
    private void playerSettings() {
        new AlertDialog.Builder(this)
                .setTitle("DabaScreen settings")
                .setNegativeButton("Close", null)
                .setItems(updater.available(base)
                                ? new String[] {"Check for updates", "Disconnect screen"}
                                : new String[] {"Disconnect screen"},
                        (dialog, choice) -> {
                            if (updater.available(base) && choice == 0) {
                                updater.check(base);
                                return;
                            }
                            new AlertDialog.Builder(this)
                                    .setMessage(sharedPlayer()
                                            ? "Disconnect this screen and get a new pairing code?"
                                            : "Disconnect this screen and enter a different server?")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Disconnect", (ignored, confirmed) -> {
                                        disconnect();
                                        startPairing();
                                    })
                                    .show();
                        })
                .show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu always opens settings. Centre and Enter open it only during playback, so they still
        // press the focused buttons on the setup and pairing screens.
        if (keyCode == KeyEvent.KEYCODE_MENU
                || (showing && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER))) {
            playerSettings();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During playback every touch is consumed, and the settings dialog opens when the finger
        // lifts.
        if (showing) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                playerSettings();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(
            int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Passes the install-permission result back to the updater so it can continue with the
        // current base.
        if (request == AppUpdater.INSTALL_PERMISSION) {
            updater.permissionResult(base);
        }
    }

    /**
     * Synchronized on the same monitor as tick()'s blocks. It wipes every preference, the cached
     * playlist and all connection state, and increments the generation so work still in flight is
     * discarded.
     */
    private synchronized void disconnect() {
        generation++;
        audio.reset();
        base = "";
        credential = "";
        code = secret = "";
        playlist = null;
        savedStartOnBootRevision = -1;
        new File(getFilesDir(), "playlist.json").delete();
        prefs.edit().clear().commit();
    }

    private HttpURLConnection connect(
            String url, String method, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url)
                .openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout(8000);
        http.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx response shows up in callers as a non-200 status.
        http.setInstanceFollowRedirects(false);
        // Pairing calls pass an empty token, so they are sent with no Authorization header.
        if (!token.isEmpty()) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        return http;
    }

    /**
     * Sends a POST when a body is given and a GET otherwise. Any status other than 200 throws
     * HttpError with that status, and tick() checks it for 404 and 401. The response is capped at
     * 2 MiB and must be a JSON object.
     */
    private JSONObject request(
            String path, JSONObject body, String url, String token)
            throws Exception {
        HttpURLConnection http = connect(url + path,
                body == null ? "GET" : "POST", token);
        try {
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = http.getOutputStream()) {
                    output.write(body.toString().getBytes(
                            StandardCharsets.UTF_8));
                }
            }
            int status = http.getResponseCode();
            if (status != 200) {
                throw new HttpError(status);
            }
            try (InputStream input = http.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                copy(input, output, 2 * 1024 * 1024);
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Throws as soon as the running total passes maxBytes. Chunks read before that point have
     * already been written to the output.
     */
    private static void copy(InputStream input, OutputStream output,
                             long maxBytes) throws IOException {
        byte[] bytes = new byte[16 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(bytes)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new IOException("Too large");
            }
            output.write(bytes, 0, read);
        }
    }

    /**
     * Copies the shared fields under the lock, then makes network and file calls without holding
     * it, so the UI thread is never blocked on I/O. Every write back checks the copied generation
     * first, and all views are updated through posted tasks.
     */
    private void tick() throws Exception {
        int state;
        String url, token, pendingCode, pendingSecret;
        JSONObject current;
        int savedBootRevision;
        synchronized (this) {
            if (!active || base.isEmpty()) {
                return;
            }
            state = generation;
            url = base;
            token = credential;
            pendingCode = code;
            pendingSecret = secret;
            current = playlist;
            savedBootRevision = savedStartOnBootRevision;
        }
        if (token.isEmpty()) {
            // No code yet. The server returns a code and a secret, both needed later to ask
            // whether pairing has finished.
            if (pendingCode.isEmpty()) {
                JSONObject response = request("/api/pair/start", new JSONObject(),
                        url, "");
                String next = response.getString("code");
                String nextSecret = response.getString("secret");
                synchronized (this) {
                    if (state != generation) {
                        return;
                    }
                    code = next;
                    secret = nextSecret;
                }
                showCode(state, next);
            } else {
                // Once the server reports the code as paired, the token it returns becomes the
                // credential. The next tick then moves on to polling for the playlist.
                try {
                    JSONObject status = request("/api/pair/status",
                            new JSONObject()
                                    .put("code", pendingCode)
                                    .put("secret", pendingSecret),
                            url, "");
                    if (status.optBoolean("paired")) {
                        String paired = status.getString("token");
                        synchronized (this) {
                            if (state != generation) {
                                return;
                            }
                            credential = paired;
                            prefs.edit().putString("credential", credential)
                                    .apply();
                            code = secret = "";
                        }
                        ui.post(() -> {
                            if (state == generation) {
                                message("Connected", "Downloading your playlist…");
                            }
                        });
                    } else {
                        showCode(state, pendingCode);
                    }
                } catch (HttpError expired) {
                    if (expired.status != 404) {
                        throw expired;
                    }
                    synchronized (this) {
                        if (state != generation) {
                            return;
                        }
                        code = secret = "";
                    }
                    showCode(state, "Getting a new pairing code…");
                }
            }
            return;
        }
        JSONObject next;
        try {
            // The query carries the cached playlist version, or 0 when none is loaded, and the
            // saved settings revision. audio.report() appends its own parameters after these.
            next = request("/api/player?version="
                            + (current == null ? 0 : current.optInt("version"))
                            + "&startOnBootRevision=" + savedBootRevision
                            + audio.report(),
                    null, url, token);
        } catch (HttpError revoked) {
            if (revoked.status != 401) {
                throw revoked;
            }
            int renewed;
            synchronized (this) {
                if (state != generation) {
                    return;
                }
                renewed = ++generation;
                credential = code = secret = "";
                playlist = null;
                savedStartOnBootRevision = -1;
                new File(getFilesDir(), "playlist.json").delete();
                prefs.edit().remove("credential").remove("startOnBoot")
                        .remove("startOnBootRevision").commit();
            }
            ui.post(() -> {
                // Acts only if no newer reset happened between posting this task and running it.
                if (renewed == generation) {
                    audio.reset();
                    if (sharedPlayer()) {
                        startPairing();
                    } else {
                        pairScreen();
                    }
                }
            });
            return;
        }
        JSONObject settings = next.optJSONObject("playerSettings");
        synchronized (this) {
            if (state != generation) {
                return;
            }
            // New settings are stored only when the revision changes. If commit() fails, the saved
            // revision is not advanced and the exception ends this tick, so the next poll sends
            // the old revision and tries again.
            if (settings != null && settings.getInt("revision")
                    != savedBootRevision) {
                if (!prefs.edit()
                        .putBoolean("startOnBoot",
                                settings.getBoolean("startOnBoot"))
                        .putInt("startOnBootRevision",
                                settings.getInt("revision")).commit()) {
                    throw new IOException("Unable to save player settings");
                }
                savedStartOnBootRevision = settings.getInt("revision");
            }
        }
        JSONObject nextAudio = next.optJSONObject("audio");
        // Audio state is synced on every poll, even when the playlist version has not changed.
        ui.post(() -> {
            if (state == generation) {
                audio.sync(nextAudio, url, token);
            }
        });
        // Both keys are removed so the file cached below and the in-memory playlist hold only
        // playlist data.
        next.remove("audio");
        next.remove("playerSettings");
        // The same version means the same playlist. For example, with cached version 7 and version
        // 7 returned, nothing is downloaded or redrawn.
        if (current != null && next.optInt("version") == current.optInt("version")) {
            return;
        }
        // Every missing media file is fetched before the new playlist is saved, so playNext never
        // points at a file that is absent. Any failure aborts the tick. Files already downloaded
        // stay cached, and the whole step is retried five seconds later.
        JSONArray slides = next.getJSONArray("slides");
        for (int i = 0; i < slides.length(); i++) {
            String id = slides.getJSONObject(i).optString("media");
            if (!id.isEmpty()) {
                if (!id.matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid media id");
                }
                File cached = media(id);
                if (!cached.isFile()) {
                    downloadMedia(id, cached, url, token);
                }
            }
        }
        synchronized (this) {
            if (state != generation) {
                return;
            }
            // The playlist is written to a temporary file, synced and renamed over playlist.json,
            // so the cache holds either the old or the new complete file.
            File temporary = new File(getFilesDir(), "playlist.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(next.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            if (!temporary.renameTo(new File(getFilesDir(), "playlist.json"))) {
                throw new IOException("Unable to save playlist");
            }
            playlist = next;
        }
        ui.post(() -> {
            if (state == generation) {
                // A new playlist always starts from its first slide.
                index = 0;
                if (active) {
                    playNext();
                }
            }
        });
    }

    /**
     * The text is applied only while the same generation is current and the pairing screen is
     * still showing.
     */
    private void showCode(int state, String text) {
        ui.post(() -> {
            if (state == generation && pairText != null) {
                pairText.setText(text);
            }
        });
    }

    /**
     * Media files are stored under the app's files directory in a "media" folder, named by their
     * id. The folder is created if needed.
     */
    private File media(String id) {
        File directory = new File(getFilesDir(), "media");
        directory.mkdirs();
        return new File(directory, id);
    }

    /**
     * Streams the download into "<id>.tmp", hashing the bytes as they are copied, up to a 50 MiB
     * cap. The data is synced before being renamed into place. The finally block always deletes
     * the partial file, which is already gone after a successful rename.
     */
    private void downloadMedia(
            String id, File target, String url, String token) throws Exception {
        File partial = new File(target.getPath() + ".tmp");
        HttpURLConnection http = connect(url + "/api/media/" + id, "GET", token);
        try {
            if (http.getResponseCode() != 200) {
                throw new IOException("Media unavailable");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DigestInputStream input = new DigestInputStream(
                    http.getInputStream(), digest);
                 FileOutputStream output = new FileOutputStream(partial)) {
                copy(input, output, 50L * 1024 * 1024);
                // The media id is the hex SHA-256 of the file content.
                StringBuilder actual = new StringBuilder(64);
                // Each byte becomes two lowercase hex digits; for example, 0x3A becomes "3a". This
                // matches the lowercase form required of ids elsewhere.
                for (byte b : digest.digest()) {
                    actual.append(Character.forDigit((b & 0xFF) >>> 4, 16))
                            .append(Character.forDigit(b & 0x0F, 16));
                }
                if (!id.contentEquals(actual)) {
                    throw new IOException("Incomplete or invalid media");
                }
                output.getFD().sync();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to cache media");
            }
        } finally {
            http.disconnect();
            partial.delete();
        }
    }

    /**
     * Accepts the cached playlist only if every media id is valid and its file exists. Otherwise
     * playlist stays null. Read and parse errors are ignored the same way, so the first poll sends
     * version 0 and the playlist is fetched again.
     */
    private void loadCache() {
        File cache = new File(getFilesDir(), "playlist.json");
        try (FileInputStream input = new FileInputStream(cache);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copy(input, output, 2 * 1024 * 1024);
            JSONObject cached = new JSONObject(output.toString("UTF-8"));
            JSONArray slides = cached.getJSONArray("slides");
            for (int i = 0; i < slides.length(); i++) {
                String id = slides.getJSONObject(i).optString("media");
                if (!id.isEmpty() && (!id.matches("[a-f0-9]{64}")
                        || !media(id).isFile())) {
                    return;
                }
            }
            playlist = cached;
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the UI thread and schedules itself through advance. Duration defaults to 12 seconds
     * and is clamped to 5–120; for example, 300 becomes 120 and 2 becomes 5. An empty slide list
     * shows a welcome screen with no timer, and the next new playlist calls playNext again.
     */
    private void playNext() {
        JSONObject currentPlaylist = playlist;
        if (!active || currentPlaylist == null) {
            return;
        }
        JSONArray slides = currentPlaylist.optJSONArray("slides");
        if (slides == null || slides.length() == 0) {
            message("Welcome", "Ask our reception team for more information.", false);
            return;
        }
        // Taking the modulo guards against an index left over from a longer playlist.
        JSONObject slide = slides.optJSONObject(index % slides.length());
        index = (index + 1) % slides.length();
        String type = slide.optString("type");
        String id = slide.optString("media");
        int seconds = Math.max(5, Math.min(
                120, slide.optInt("duration", 12)));
        if (type.equals("video") && id.matches("[a-f0-9]{64}")) {
            startVideo(currentPlaylist, slide, id, seconds);
            return;
        }
        View view;
        // Images with a valid media id are scaled to fit inside the screen. Every other slide,
        // including those with an unrecognised type, is drawn by SlideView.
        if (type.equals("image") && id.matches("[a-f0-9]{64}")) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(decode(id));
            view = image;
        } else {
            view = new SlideView(this, currentPlaylist, slide);
        }
        clear();
        root.setBackgroundColor(PALE);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
        ui.postDelayed(advance, seconds * 1000L);
    }

    /**
     * If the current video is the only view and freeze() returns true, video is set to null first.
     * stopPlayback then neither releases nor removes it, and it stays on screen while the new
     * video is inserted behind it at index 0.
     */
    private void startVideo(
            JSONObject playlist, JSONObject slide, String id, int seconds) {
        final boolean bilingual = "bilingual".equals(
                slide.optString("videoLayout"));
        if (video != null && root.getChildCount() == 1 && video.freeze()) {
            video = null;
        }
        stopPlayback();
        // Same as clear(), except the frozen frame or the placeholder stays on screen.
        settingUp = false;
        immersive();
        pairText = null;
        // When nothing is on screen, a "starting" label covers the area until the first frame
        // arrives.
        if (root.getChildCount() == 0) {
            root.setBackgroundColor(PALE);
            TextView starting = text("Starting playback…", 22, DARK);
            starting.setBackgroundColor(PALE);
            starting.setGravity(Gravity.CENTER);
            root.addView(starting);
        }
        video = new VideoSlide(this, media(id),
                bilingual ? new BilingualVideoCopy(this, playlist, slide) : null,
                new VideoSlide.Listener() {
                    @Override
                    public void firstFrame(VideoSlide playing) {
                        // Each callback compares against the current video, so events from a
                        // replaced player are ignored.
                        if (playing != video) {
                            return;
                        }
                        // Removes every view above the new video at index 0, such as the frozen
                        // frame or the starting label. The slide timer then restarts from the
                        // slide's duration.
                        while (root.getChildCount() > 1) {
                            root.removeViewAt(root.getChildCount() - 1);
                        }
                        ui.removeCallbacks(advance);
                        ui.postDelayed(advance, seconds * 1000L);
                    }

                    @Override
                    public void finished(VideoSlide ended) {
                        // Bilingual videos do not advance when playback ends, so they rely only on
                        // the timer.
                        if (ended == video && !bilingual) {
                            playNext();
                        }
                    }

                    @Override
                    public void failed(VideoSlide failed) {
                        if (failed != video) {
                            return;
                        }
                        ui.removeCallbacks(advance);
                        // After a failure, the next slide comes one second later.
                        ui.postDelayed(advance, 1000);
                    }
                });
        showing = true;
        root.addView(video, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A fallback advance in case no first frame and no failure is ever reported. firstFrame
        // replaces it with the slide duration.
        ui.postDelayed(advance, 15000);
    }

    /**
     * First reads only the image bounds, then doubles the sample size until the result fits within
     * 1920×1080. For example, a 4000×3000 image gets sample 4 and decodes to 1000×750. An invalid
     * id, including the empty media field of a text slide, returns null.
     */
    private Bitmap decode(String id) {
        if (!id.matches("[a-f0-9]{64}")) {
            return null;
        }
        String path = media(id).getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (bounds.outWidth / sample > 1920
                || bounds.outHeight / sample > 1080) {
            sample *= 2;
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, bounds);
    }

    /**
     * Carries the HTTP status so tick() can tell an expired pairing code (404) and a revoked
     * credential (401) apart from other failures.
     */
    private static class HttpError extends IOException {
        int status;
        HttpError(int status) {
            this.status = status;
        }
    }

    /**
     * Draws a text slide in one of three arrangements, with artwork on the right, on the left, or
     * as a rounded card for the "midnight" layout. The slide shows the clinic label, title,
     * description and footer. Text layouts are rebuilt on each size change, and onDraw scales
     * everything from the 900-unit-high virtual space.
     */
    private class SlideView extends View {
        private final JSONObject branding;
        private final JSONObject slide;
        private final Bitmap image;
        private final boolean midnight;
        private final boolean leftArtwork;
        private final String motion;
        private final int brand;
        private final long started = SystemClock.uptimeMillis();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private StaticLayout clinic, title, body, footer;
        private Bitmap artwork;
        private int artworkScene = -1;

        SlideView(Context context, JSONObject playlist, JSONObject item) {
            super(context);
            branding = playlist;
            slide = item;
            image = decode(item.optString("media"));
            midnight = item.optString("layout").equals("midnight");
            leftArtwork = item.optString("layout").equals("left");
            // Motion is honoured only for "service" slides. Other slides get an empty string, so
            // drawAnimatedService returns false for them.
            motion = item.optString("type").equals("service")
                    ? item.optString("motion") : "";
            int parsed;
            // The slide's accent takes priority over the playlist's. Any value Color.parseColor
            // rejects falls back to a fixed teal.
            try {
                parsed = Color.parseColor(item.optString("slideAccent",
                        playlist.optString("accent")));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException invalid) {
                parsed = 0xFF147C78;
            }
            brand = parsed;
        }

        /**
         * Builds a layout at the given width that stops at the given number of lines, ending the
         * last line with an ellipsis when text is cut.
         */
        private StaticLayout layout(
                String value, float size, int width, int color,
                boolean bold, int lines, String family) {
            TextPaint text = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            text.setColor(color);
            text.setTextSize(size);
            text.setTypeface(Typeface.create(family,
                    bold ? Typeface.BOLD : Typeface.NORMAL));
            return StaticLayout.Builder.obtain(value, 0, value.length(), text, width)
                    .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END)
                    .setIncludePad(false).setLineSpacing(0, 1.06F).build();
        }

        /**
         * Here scale is the virtual canvas width. For example, 1920×1080 gives 1600 units, a
         * 100-unit margin, and a content width of 1600×0.6125−200 = 780. The clinic label is 58
         * units narrower than that, leaving room for the accent bar drawn in onDraw.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (height == 0) {
                return;
            }
            // Layout works in a virtual canvas that is 900 units high.
            float scale = width * 900F / height;
            float leftMargin = scale * 0.0625F;
            float contentWidth = Math.max(1, scale * (midnight
                    ? 0.58F : 0.6125F) - leftMargin * 2);
            int text = midnight ? 0xFFFFFCF0 : DARK;
            clinic = layout(branding.optString("clinic").toUpperCase(Locale.ROOT),
                    30, Math.max(1, (int) contentWidth - 58), text, true, 2, "sans-serif");
            boolean serif = slide.optString("titleFont").equals("serif");
            title = layout(slide.optString("title"), 78, (int) contentWidth,
                    text, !serif, 3, serif ? "serif" : "sans-serif");
            body = layout(slide.optString("description"), 35, (int) contentWidth,
                    midnight ? 0xFFD5E2DD : 0xFF476963, false, 5, "sans-serif");
            footer = layout(slide.optString("footer", branding.optString("tagline")),
                    25, (int) contentWidth, text, false, 1, "sans-serif");
        }

        /**
         * Draws the layout with its top-left corner at (x, y), leaving the canvas transform as it
         * was.
         */
        private void draw(Canvas canvas, StaticLayout layout, float x, float y) {
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }

        /**
         * Returns false whenever nothing was drawn, so the caller falls back to the photo or the
         * tooth icon. With motion "all", the slide duration is split into thirds, one per scene.
         * For example, with 12 s and 5000 ms elapsed, the scene is 1 and the offset within it is
         * 1000 ms.
         */
        private boolean drawAnimatedService(Canvas canvas, RectF area) {
            if (motion.isEmpty() || (motion.equals("still") && image != null)) {
                return false;
            }
            long elapsed = SystemClock.uptimeMillis() - started;
            long duration = Math.max(5, slide.optInt("duration", 12)) * 1000L;
            long loop = elapsed % duration;
            int scene;
            switch (motion) {
                case "one": scene = 0; break;
                case "two": scene = 1; break;
                case "three": scene = 2; break;
                case "all":
                    scene = (int) (loop * 3 / duration);
                    loop -= scene * duration / 3;
                    break;
                case "still":
                    scene = 0;
                    loop = 0;
                    break;
                default: return false;
            }
            // The sprite sheet is decoded only when the scene changes. Unknown art names fall back
            // to "exam". RGB_565 uses two bytes per pixel instead of four. A missing asset leaves
            // artwork null.
            if (artworkScene != scene) {
                artworkScene = scene;
                artwork = null;
                String asset = slide.optString("art", "exam");
                if (!asset.matches("exam|cleaning|whitening|aligners|crowns|implant|panoramic")) {
                    asset = "exam";
                }
                try (InputStream input = getAssets().open(asset + "-" + scene + ".webp")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    artwork = BitmapFactory.decodeStream(input, null, options);
                } catch (IOException ignored) {
                }
            }
            if (artwork == null) {
                return false;
            }
            // The atlas holds 24 square frames, six per row, shown every 100 ms.
            int step = (int) ((loop / 100) % 24);
            int cell = artwork.getWidth() / 6;
            int y = (step / 6) * cell;
            int x = (step % 6) * cell;
            // Without a photo, the animation fills 90% of the area's shorter side, centred. With a
            // photo, it becomes a 51% badge in the lower right corner, framed by a white ring 5
            // units wider.
            float diameter = Math.min(area.width(), area.height())
                    * (image == null ? 0.90F : 0.51F);
            float centreX = image == null
                    ? area.centerX() : area.right - area.width() * 0.07F - diameter / 2;
            float centreY = image == null
                    ? area.centerY() : area.bottom - area.height() * 0.06F - diameter / 2;
            paint.setColor(0xFFFFFFFF);
            if (image != null) {
                canvas.drawCircle(centreX, centreY, diameter / 2 + 5, paint);
            }
            Path clip = new Path();
            clip.addCircle(centreX, centreY, diameter / 2, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(artwork, new Rect(x, y, x + cell, y + cell),
                    new RectF(centreX - diameter / 2, centreY - diameter / 2,
                            centreX + diameter / 2, centreY + diameter / 2), paint);
            canvas.restore();
            // Redraws every 100 ms while animating and the activity is active. A still scene is
            // drawn once.
            if (!motion.equals("still") && active) {
                postInvalidateDelayed(100);
            }
            return true;
        }

        /**
         * Fills the area with a tint where each channel is a fixed offset plus 14% of the matching
         * accent channel. A photo, if present, is then drawn over it, scaled to cover the area and
         * cropped at the centre.
         */
        private void drawPlaceholder(Canvas canvas, RectF area) {
            paint.setColor(Color.rgb(
                    (20984 + Color.red(brand) * 14) / 100,
                    (20726 + Color.green(brand) * 14) / 100,
                    (19780 + Color.blue(brand) * 14) / 100));
            canvas.drawRect(area, paint);
            if (image != null) {
                // For example, a 1200×900 photo in a 600×900 area gives scale max(0.5, 1) = 1, so
                // the source rectangle runs from x 300 to 900 across the full height.
                float scale = Math.max(area.width() / image.getWidth(),
                        area.height() / image.getHeight());
                float width = area.width() / scale;
                float height = area.height() / scale;
                Rect source = new Rect(
                        (int) ((image.getWidth() - width) / 2),
                        (int) ((image.getHeight() - height) / 2),
                        (int) ((image.getWidth() + width) / 2),
                        (int) ((image.getHeight() + height) / 2));
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(image, source, area, paint);
            }
            // The tooth icon appears only when there is neither an animation nor a photo.
            if (drawAnimatedService(canvas, area) || image != null) {
                return;
            }
            canvas.save();
            canvas.translate(area.centerX(), area.centerY());
            // The icon is defined in a space about 100 units across. It is scaled to 82% of the
            // area width, but never more than 560 units.
            float scale = Math.min(area.width() * .82F, 560F) / 100F;
            canvas.scale(scale, scale);
            paint.setColor(0xFFB9DED4);
            canvas.drawCircle(0, 0, 48, paint);
            Path tooth = new Path();
            tooth.moveTo(0, -27);
            tooth.cubicTo(-23, -41, -35, -20, -29, -2);
            tooth.cubicTo(-23, 11, -22, 36, -13, 32);
            tooth.cubicTo(-6, 29, -7, 7, 0, 7);
            tooth.cubicTo(7, 7, 6, 29, 13, 32);
            tooth.cubicTo(22, 36, 23, 11, 29, -2);
            tooth.cubicTo(35, -20, 23, -41, 0, -27);
            tooth.close();
            paint.setColor(0xFFFFFFFF);
            canvas.drawPath(tooth, paint);
            canvas.restore();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until onSizeChanged has built the text layouts.
            if (clinic == null) {
                return;
            }
            float scale = getHeight() / 900F;
            float width = getWidth() / scale;
            // The midnight layout is an inset card on the right. The left layout is a full-height
            // column of about 39% of the width, and the content is shifted past it. The default is
            // a full-height column on the right.
            RectF artworkArea = midnight
                    ? new RectF(width * .59F, 63f, width * .96F, 837f)
                    : leftArtwork
                    ? new RectF(0f, 0f, width * .3875F, 900f)
                    : new RectF(width * .6125F, 0f, width, 900f);
            float contentOffset = leftArtwork ? artworkArea.width() : 0;
            float contentLeft = width * .0625F + contentOffset;
            canvas.save();
            canvas.scale(scale, scale);
            canvas.drawColor(midnight ? 0xFF172F34 : 0xFFF8F6EE);
            canvas.save();
            // Top corners use half the card width as their radius, which gives the card an arched
            // top. Bottom corners use a 16-unit radius.
            if (midnight) {
                float radius = artworkArea.width() / 2;
                Path artworkClip = new Path();
                artworkClip.addRoundRect(artworkArea, new float[]
                        {radius, radius, radius, radius, 16f, 16f, 16f, 16f},
                        Path.Direction.CW);
                canvas.clipPath(artworkClip);
            }
            drawPlaceholder(canvas, artworkArea);
            canvas.restore();
            paint.setColor(brand);
            float brandTop = 103F;
            canvas.drawRect(contentLeft, brandTop,
                    contentLeft + 45F, brandTop + 6F, paint);
            float labelTop = 88F;
            draw(canvas, clinic, contentLeft + 58F, labelTop);
            boolean hasBody = !slide.optString("description").isEmpty();
            float bodyHeight = hasBody ? body.getHeight() + 28 : 0;
            float textHeight = title.getHeight() + bodyHeight;
            // Centres the title and description as a block, but never above the clinic label plus
            // 112 units. For example, a 240-unit title and a 150-unit body give (900−418)/2 = 241.
            float top = Math.max(clinic.getHeight() + 112, (900 - textHeight) / 2F);
            draw(canvas, title, contentLeft, top);
            if (hasBody) {
                draw(canvas, body, contentLeft, top + title.getHeight() + 28);
            }
            // The footer sits at a fixed height of 820 whatever the text above it.
            draw(canvas, footer, contentLeft, 820F);
            canvas.restore();
        }
    }
}
