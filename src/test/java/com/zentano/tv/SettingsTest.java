/*
 * Covers the settings dialog and connecting to another server. Disconnect is reached from the menu
 * key and confirmed in a second dialog. Afterward, shared preferences must hold only the base, the
 * cached playlist must be gone and a new pairing code must show. Setup refuses addresses other
 * than HTTPS or a local test IP, and saves a local HTTP origin as the only preference before
 * pairing with it.
 */
package com.zentano.tv;

import static com.zentano.tv.Harness.after;
import static com.zentano.tv.Harness.files;
import static com.zentano.tv.Harness.launch;
import static com.zentano.tv.Harness.paired;
import static com.zentano.tv.Harness.playlist;
import static com.zentano.tv.Harness.prefs;
import static com.zentano.tv.Harness.screen;
import static com.zentano.tv.Harness.slide;
import static com.zentano.tv.Harness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 9: the settings dialog's Disconnect, and setting up another server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void finish() {
        Harness.finish();
    }

    @Test
    public void menuDisconnectClearsEverythingAndShowsANewPairingCode() throws Exception {
        try (Harness server = new Harness()) {
            server.routes.put("/api/pair/start", body -> "{\"code\":\"NEW123\",\"secret\":\"s\"}");
            MainActivity activity = paired(playlist(1));
            // Sets boot settings so the test can show that Disconnect removes them.
            prefs().edit().putBoolean("startOnBoot", true).putInt("startOnBootRevision", 2).commit();
            // A menu key-up opens the dialog; after waits until a new dialog exists and returns
            // it.
            AlertDialog settings = after(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
            assertEquals("DabaScreen settings", shadowOf(settings).getTitle());
            assertArrayEquals(new String[] {"Check for updates", "Disconnect screen"}, shadowOf(settings).getItems());
            // Item 1 is Disconnect, which opens a confirmation dialog; its positive button
            // confirms.
            after(() -> shadowOf(settings).clickOnItem(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> screen(slide(activity)).contains("Pair your screen\nSign in at app.zentano.example, open Screens, and enter this code.\nNEW123"));
            // Everything but the base is removed, including the credential and boot settings.
            assertEquals(Map.of("base", "https://tv.zentano.example"), prefs().getAll());
            assertFalse(new File(files(), "playlist.json").exists());
        }
    }

    @Test
    public void setupRefusesOtherAddressesAndPairsWithALocalServer() throws Exception {
        // A plain HTTP server on a free port, standing for a local test server.
        try (Harness local = new Harness(false)) {
            local.routes.put("/api/pair/start", body -> "{\"code\":\"LOCAL1\",\"secret\":\"s\"}");
            // Stores an old credential, so the test can check that connecting removes it.
            prefs().edit().putString("credential", "old").commit();
            MainActivity activity = launch();
            // The test relies on the setup form's child order: the address field at 2 and the
            // connect button at 3.
            ViewGroup form = (ViewGroup) ((ViewGroup) slide(activity)).getChildAt(0);
            EditText address = (EditText) form.getChildAt(2);
            Button connect = (Button) form.getChildAt(3);
            // The ftp scheme and a non-local HTTP host are both refused with the same error, and
            // nothing is saved.
            for (String refused : new String[] {"ftp://x", "http://screen.example.com"}) {
                address.setText(refused);
                connect.performClick();
                assertEquals("Use HTTPS or a local test IP address", address.getError().toString());
            }
            String origin = "http://127.0.0.1:" + local.port();
            // The address ends with a slash; the saved base must be the origin without it.
            address.setText(origin + "/");
            connect.performClick();
            assertEquals(Map.of("base", origin), prefs().getAll());
            until(() -> screen(slide(activity)).contains("LOCAL1"));
        }
    }
}
