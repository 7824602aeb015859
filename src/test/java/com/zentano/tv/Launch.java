package com.zentano.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test: MainActivity in Robolectric, the Android host here, against the stand-in
 * server (stubs/StandInServer.java). Run with mvn test -Dtest=Launch -Dlaunch.seconds=300 (the JVM
 * flags in pom.xml point the fixed hosts at this machine). It does the host's part only: the clock,
 * each video's surface and frames, the device's decoder. It prints what the screen shows whenever
 * that changes and writes the screen to target/screen.png every second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Launch {
    private final Map<TextureView, SurfaceTexture> surfaces = new IdentityHashMap<>();

    @Test
    public void run() throws Exception {
        // The device's decoder: every media file plays as ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = app.get().getWindow().getDecorView();
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 300) * 1000;
        String shown = "";
        for (int step = 0; System.currentTimeMillis() < end; step++) {
            Harness.run(100);
            host(screen);
            ViewGroup content = app.get().findViewById(android.R.id.content);
            String now = describe(content, "");
            // A new slide is a new view, even where it draws the same kind of screen.
            String key = now + System.identityHashCode(((ViewGroup) content.getChildAt(0)).getChildAt(0));
            if (!key.equals(shown)) {
                System.out.println("---- screen at " + step / 10 + " s\n" + now);
                shown = key;
            }
            if (step % 10 == 0) {
                Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(picture));
                try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
            }
        }
        app.pause().stop().destroy();
    }

    /** Makes each new TextureView's surface available, then reports a frame on each step. */
    private void host(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
            SurfaceTexture surface = surfaces.get(view);
            if (surface == null) {
                surfaces.put((TextureView) view, surface = new SurfaceTexture(0));
                listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
            listener.onSurfaceTextureUpdated(surface);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            host(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Texts, and the views that draw their own, indented by depth. */
    private static String describe(View view, String indent) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (!(view instanceof ViewGroup) || view instanceof VideoSlide) {
            out.append(indent).append('[').append(view.getClass().getSimpleName()).append("] ")
                    .append(view.getContentDescription() == null ? "" : view.getContentDescription())
                    .append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
        }
        return out.toString();
    }
}
