/*
 * Runs the player's "Check for updates" flow in Robolectric against a Harness server that answers
 * /release.json and /ZentaNo.apk. start() fakes the package manager so that the installed package
 * and the downloaded archive are both signed "0a01", and the archive reports version 2. Each test
 * then sets the release metadata with release() and drives the menu dialogs the way a person
 * would. The tests check four outcomes: the answers to metadata that is current or refused,
 * failures on a wrong hash or a wrong key, and the full path from the install permission to an
 * ACTION_VIEW whose content URI returns the downloaded bytes.
 */
package com.zentano.tv;

import static com.zentano.tv.Harness.after;
import static com.zentano.tv.Harness.paired;
import static com.zentano.tv.Harness.playlist;
import static com.zentano.tv.Harness.sha256;
import static com.zentano.tv.Harness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 8: "Check for updates" against tv-player.example, through to the Android installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Bytes served as the update file; tests hash them for the metadata and compare them with what
     * the installer URI returns.
     */
    private static final byte[] APK = "release 2".getBytes();
    /**
     * Expected after an accepted offer when the download or verification fails, unlike the "Could
     * not check" answer to refused metadata.
     */
    private static final String FAILED = "Could not verify or download the update. Check the connection and try again.";
    private Harness server;
    private Activity activity;
    private ShadowPackageManager packages;

    @Before
    public void start() throws Exception {
        server = new Harness();
        // The route ignores the request and answers with the same bytes every time.
        server.routes.put("/ZentaNo.apk", body -> APK);
        activity = paired(playlist(1));
        packages = shadowOf(activity.getPackageManager());
        // The installed package's signature; archive(2, "0a01") below matches it, so by default
        // only the hash decides whether verification passes.
        packages.getInternalMutablePackageInfo("com.zentano.tv.qa").signatures = new Signature[] {new Signature("0a01")};
        // Must follow the assignment of packages and activity, since archive() uses both.
        archive(2, "0a01");
    }

    @After
    public void stop() {
        server.close();
        Harness.finish();
    }

    /** The host's answer for the downloaded file: its package, version and signature. */
    private void archive(int version, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.zentano.tv.qa";
        info.versionCode = version;
        info.signatures = new Signature[] {new Signature(signature)};
        // The shadow gives this info only for this exact path, so it applies only if the player
        // saves the download to cache/updates/ZentaNo.apk.
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/ZentaNo.apk").getPath(), info);
    }

    /**
     * Replaces the route each call, so later checks in one test see the newest metadata; e.g.
     * release("qa", 2, h) serves
     * {"channel":"qa","packageId":"com.zentano.tv.qa","versionCode":2,"versionName":"0.5.0","sha256":"h"}.
     */
    private void release(String channel, int version, String sha256) {
        server.routes.put("/release.json", body -> "{\"channel\":\"" + channel
                + "\",\"packageId\":\"com.zentano.tv.qa\",\"versionCode\":" + version
                + ",\"versionName\":\"0.5.0\",\"sha256\":\"" + sha256 + "\"}");
    }

    /** Menu, then "Check for updates", as a person does: the dialog that answers. */
    private AlertDialog check() {
        // An ACTION_UP menu key opens the settings dialog; item 0 is the update check.
        AlertDialog settings = after(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        return after(() -> shadowOf(settings).clickOnItem(0));
    }

    private AlertDialog update() {
        AlertDialog ask = check();
        // The offer's title carries versionName 0.5.0 from the metadata.
        assertEquals("Update to DabaScreen 0.5.0?", shadowOf(ask).getTitle());
        return after(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void answersUpToDateOrRefusesAnotherChannelOrAMalformedHash() {
        // With versionCode 1 the expected answer is "up to date"; versionCode 2 later produces an
        // offer.
        release("qa", 1, sha256(APK));
        assertEquals("DabaScreen 0.4.0-qa.1 is up to date.", shadowOf(check()).getMessage().toString());
        String refused = "Could not check for updates. Check the connection and try again.";
        // A channel other than qa gets the same message as a failed connection.
        release("production", 2, sha256(APK));
        assertEquals(refused, shadowOf(check()).getMessage().toString());
        // The correct digest in uppercase hex is expected to be refused as well.
        release("qa", 2, sha256(APK).toUpperCase());
        assertEquals(refused, shadowOf(check()).getMessage().toString());
    }

    @Test
    public void anotherBodyOrAnotherKeyStartsNoInstaller() throws Exception {
        // Granting install permission up front means that neither failure below stops at the
        // permission dialog.
        packages.setCanRequestPackageInstalls(true);
        // The hash of other bytes cannot match the served APK.
        release("qa", 2, sha256("release 3".getBytes()));
        assertEquals(FAILED, shadowOf(update()).getMessage().toString());
        release("qa", 2, sha256(APK));
        // The hash now matches, but the archive's signature differs from the installed "0a01".
        archive(2, "0b02");
        assertEquals(FAILED, shadowOf(update()).getMessage().toString());
        // Neither failure may start any activity, the installer included.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsVerifiesAsksForInstallPermissionThenOpensTheInstaller() throws Exception {
        release("qa", 2, sha256(APK));
        // Install permission is not granted here, so the accepted offer leads to the permission
        // dialog.
        AlertDialog allow = update();
        assertEquals("Allow DabaScreen updates", shadowOf(allow).getTitle());
        allow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is started for a result, possibly after background work, hence the
        // wait.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.zentano.tv.qa"), settings.getData());
        // Granted before the result is delivered, so the player sees the permission when it
        // resumes.
        packages.setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.zentano.tv.qa.updates", install.getData().getAuthority());
        // The mask checks only that the read grant is set and ignores any other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reading through the resolver shows that the content URI serves exactly the downloaded
        // bytes.
        try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, input.readAllBytes());
        }
    }
}
