/*
 * Checks a release server for a newer build of the running app, downloads and verifies that build,
 * then hands it to the Android installer. check() fetches release.json on the single background
 * executor, validates it, and on the UI thread offers the update. download() reuses or fetches the
 * APK into the cache folder, checks its SHA-256, package name, version and signatures, and then
 * calls install(), which either launches the installer or first asks for the unknown-sources
 * permission. The busy flag is set when a check or download starts and cleared when it ends, so
 * requests in between return early. The verified flag lets permissionResult() resume the install
 * after the settings screen. close() stops the background thread.
 */
package com.zentano.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Request code for the unknown-sources settings screen, so the activity's result handling can
     * recognise that result and pass it on to permissionResult().
     */
    static final int INSTALL_PERMISSION = 902;
    /**
     * Origin used for both release.json and the APK when running as the pilot package, in place of
     * the build's shared origin.
     */
    private static final String PILOT_ORIGIN = "https://preview-player.example";
    private final Activity activity;
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final File folder;
    /**
     * verified becomes true only after download() has passed every hash and package check, and it
     * is reset at the start of each download.
     */
    private boolean busy, verified;

    AppUpdater(Activity activity) {
        this.activity = activity;
        folder = new File(activity.getCacheDir(), "updates");
    }

    /**
     * The pilot build is identified by an exact package-name match. It bypasses the https
     * requirement in available() and the channel check in check().
     */
    private boolean pilot() {
        return activity.getPackageName().equals("com.zentano.tv.pilot");
    }

    /**
     * The server argument only gates updating. The origin that is actually fetched is chosen from
     * constants in check().
     */
    boolean available(String server) {
        return pilot() || server.startsWith("https://");
    }

    void close() {
        downloads.shutdownNow();
    }

    private File apk() {
        return new File(folder, "ZentaNo.apk");
    }

    /**
     * Dialogs must not be shown on a finishing or destroyed activity, because adding the window
     * would fail.
     */
    private boolean open() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private void notice(String message) {
        if (!open()) return;
        new AlertDialog.Builder(activity)
            .setTitle("DabaScreen update")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Called from the executor, so it posts to the UI thread. Clearing busy there lets the user
     * retry.
     */
    private void failure(String message) {
        activity.runOnUiThread(() -> {
            busy = false;
            notice(message);
        });
    }

    /**
     * Streams base+path into the given stream and aborts once more than max bytes arrive.
     * Redirects are disabled, so any 3xx answer fails the non-200 check instead of being followed
     * to another host.
     */
    private void fetch(String base, String path, OutputStream stream, long max) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Download unavailable");
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before writing the chunk. For example, with max
                    // 8192 a single 10000-byte read throws without writing it, though earlier
                    // chunks stay written. The interrupt check lets close()'s shutdownNow stop a
                    // transfer mid-stream.
                    if (total > max || Thread.currentThread().isInterrupted()) throw new IOException("Download interrupted");
                    stream.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    void check(String server) {
        // The busy guard keeps a second tap from starting a parallel check while one is in flight.
        if (!available(server) || busy) return;
        String base = pilot() ? PILOT_ORIGIN : BuildConfig.SHARED_PLAYER_ORIGIN;
        busy = true;
        Toast.makeText(activity, "Checking for updates\u2026", Toast.LENGTH_SHORT).show();
        downloads.execute(() -> {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The release descriptor is capped at 8 KiB.
                fetch(base, "/release.json", output, 8 * 1024);
                JSONObject release = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                // The expected channel comes from the package suffix: "com.zentano.tv.qa" expects
                // "qa" and anything else expects "production". Outside the pilot, release.json
                // must name that channel and exactly this package id.
                String channel = activity.getPackageName().endsWith(".qa") ? "qa" : "production";
                if (!pilot() && (!channel.equals(release.optString("channel")) || !activity.getPackageName().equals(release.optString("packageId"))))
                    throw new IOException("Unexpected release channel");
                int version = release.getInt("versionCode");
                String name = release.getString("versionName");
                String sha256 = release.getString("sha256");
                // The hash must be 64 lowercase hex characters, the same form digest() produces,
                // because download() compares the two as plain strings.
                if (version < 1 || !sha256.matches("[a-f0-9]{64}")) throw new IOException("Invalid release");
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!open()) return;
                    // Only a strictly higher versionCode is offered. An equal or lower version
                    // reports that the app is up to date.
                    if (version <= current.versionCode) {
                        notice("DabaScreen " + current.versionName + " is up to date.");
                        return;
                    }
                    new AlertDialog.Builder(activity)
                        .setTitle("Update to DabaScreen " + name + "?")
                        .setMessage("DabaScreen will download the update and open the Android installer.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Update", (dialog, button) -> download(base, version, sha256))
                        .show();
                });
            } catch (Exception unused) {
                failure("Could not check for updates. Check the connection and try again.");
            }
        });
    }

    /**
     * Returns the file's SHA-256 as lowercase hex, two characters per byte. For example, byte -1
     * becomes 255, giving high nibble 15 and low nibble 15, which is "ff".
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder(64);
        for (byte item : digest.digest()) {
            value.append(Character.forDigit((item & 255) >> 4, 16));
            value.append(Character.forDigit(item & 15, 16));
        }
        return value.toString();
    }

    private void download(String base, int version, String sha256) {
        // download() resets verified so that a stale true from an earlier download cannot allow
        // install() to proceed.
        if (busy) return;
        busy = true;
        verified = false;
        Toast.makeText(activity, "Preparing the update\u2026", Toast.LENGTH_SHORT).show();
        downloads.execute(() -> {
            // The temp file is deleted in finally whatever the outcome. After a successful rename
            // that delete finds nothing.
            File staged = new File(folder, "download.tmp");
            try {
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Storage unavailable");
                // An APK already cached with the expected hash is reused. Otherwise the file is
                // downloaded to the temp name and only renamed into place once its hash matches,
                // so a partial or wrong file never sits at apk().
                if (!apk().isFile() || !digest(apk()).equals(sha256)) {
                    try (FileOutputStream output = new FileOutputStream(staged)) {
                        // The download is capped at 48 MiB.
                        fetch(base, "/ZentaNo.apk", output, 48L * 1024 * 1024);
                    }
                    if (!digest(staged).equals(sha256) || !staged.renameTo(apk()))
                        throw new IOException("Incomplete update");
                }
                PackageManager packages = activity.getPackageManager();
                PackageInfo downloaded = packages.getPackageArchiveInfo(apk().getPath(), PackageManager.GET_SIGNATURES);
                PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                // The archive must parse, carry this package name and exactly the advertised
                // versionCode, be newer than the installed build, and have a non-empty signer set
                // equal element by element to the installed one.
                if (downloaded == null || !installed.packageName.equals(downloaded.packageName)
                    || downloaded.versionCode != version || version <= installed.versionCode
                    || downloaded.signatures == null || downloaded.signatures.length == 0
                    || !Arrays.equals(installed.signatures, downloaded.signatures))
                    throw new IOException("Unexpected package");
                // verified is set even if the activity has closed, so permissionResult() can
                // install later without downloading again.
                activity.runOnUiThread(() -> {
                    busy = false;
                    verified = true;
                    if (open()) install();
                });
            } catch (Exception unused) {
                failure("Could not verify or download the update. Check the connection and try again.");
            } finally {
                staged.delete();
            }
        });
    }

    private void install() {
        try {
            // From Android O on, the app needs the unknown-sources permission, so the user is sent
            // to settings instead of the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                    .setTitle("Allow DabaScreen updates")
                    .setMessage("In Android settings, allow DabaScreen to install apps, then return to finish the update.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Open settings", (dialog, button) -> openPermission())
                    .show();
                return;
            }
            // The authority is the package name plus ".updates" and must match a declared
            // FileProvider. The read grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notice("This device could not open the Android installer. Use the DabaScreen download page to update.");
        }
    }

    /**
     * Opens the per-app unknown-sources screen. Its result returns with INSTALL_PERMISSION.
     */
    private void openPermission() {
        try {
            activity.startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())),
                    INSTALL_PERMISSION);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notice("Open Android settings and allow DabaScreen to install apps, then check for updates again.");
        }
    }

    /**
     * Decides what happens after the settings screen returns. If permission is still missing, it
     * only notifies the user. If a verified APK is still cached, it installs that APK. Otherwise
     * it starts a fresh check.
     */
    void permissionResult(String server) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            notice("Android requires permission to install the update.");
        } else if (verified && apk().isFile()) {
            install();
        } else {
            check(server);
        }
    }
}
