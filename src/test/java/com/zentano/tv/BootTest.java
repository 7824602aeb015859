/*
 * Checks the start-on-boot setting. The server's playerSettings are stored in shared preferences
 * with their revision, and that revision is sent back on later polls. A boot broadcast starts
 * MainActivity only when the screen is opted in and may draw over other apps.
 */
package com.zentano.tv;

import static com.zentano.tv.Harness.paired;
import static com.zentano.tv.Harness.prefs;
import static com.zentano.tv.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Job 6: start on boot, as the server sets it. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @After
    public void finish() {
        Harness.finish();
    }

    @Test
    public void savesTheSettingWithItsRevisionAndSendsItBack() throws Exception {
        try (Harness server = new Harness()) {
            server.routes.put("/api/player", body ->
                    "{\"version\":1,\"slides\":[],\"playerSettings\":{\"startOnBoot\":true,\"revision\":3}}");
            paired(null);
            // The trailing & makes the match need the whole value 3, so a longer value such as 30
            // would not pass.
            until(() -> server.requests.stream().anyMatch(line -> line.contains("&startOnBootRevision=3&")));
            assertTrue(prefs().getBoolean("startOnBoot", false));
            assertEquals(3, prefs().getInt("startOnBootRevision", -1));
        }
    }

    /**
     * Sends the broadcast and idles the main looper so the receiver runs. It then returns the next
     * activity the application started, or null when none started.
     */
    private static Intent boot(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsThePlayerOnlyWhenOptedInAndAllowedToDrawOverApps() {
        // Stores a credential and the opt-in without launching; each case below changes one
        // condition at a time.
        prefs().edit().putString("credential", "t0ken").putBoolean("startOnBoot", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // A screen-on broadcast is not a boot, so nothing starts even with every condition met.
        assertNull(boot(Intent.ACTION_SCREEN_ON));
        ShadowSettings.setCanDrawOverlays(false);
        // Without permission to draw over apps, boot starts nothing.
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean("startOnBoot", false).commit();
        // Opted out, boot starts nothing.
        assertNull(boot(Intent.ACTION_BOOT_COMPLETED));
        prefs().edit().putBoolean("startOnBoot", true).commit();
        Intent started = boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from a receiver, not an activity, and Android needs
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
