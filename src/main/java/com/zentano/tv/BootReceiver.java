/*
 * Relaunches MainActivity after the device finishes booting, but only when the stored preferences
 * enable start-on-boot and hold a non-empty credential. On Android 10 and later it also requires
 * the overlay permission, and otherwise logs the reason and does nothing.
 */
package com.zentano.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences preferences = context.getSharedPreferences("zentano", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("startOnBoot", false)
            || preferences.getString("credential", "").isEmpty()) return;
        // On Android 10+ the boot launch needs "Display over other apps".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && !Settings.canDrawOverlays(context)) {
            Log.i("ZentaNoBoot", "Boot launch requires Display over other apps");
            return;
        }
        try {
            // NEW_TASK is required when starting an activity from a receiver context. SINGLE_TOP
            // together with CLEAR_TOP reuses an existing player instance.
            context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            Log.i("ZentaNoBoot", "Requested player launch after Android boot");
        } catch (RuntimeException exception) {
            Log.w("ZentaNoBoot", "Player launch failed", exception);
        }
    }
}
