/*
 * Plays slides in turn and checks the clamped timing by stepping the main looper's clock in exact
 * amounts. It also checks drawn pixels in a 960 by 540 landscape screen. The first test steps
 * through an image, a drawn slide and a service slide, and then back to the image. The second
 * feeds each video's surface by hand: a video the device can decode plays for its length, and one
 * it cannot moves on after about a second.
 */
package com.zentano.tv;

import static com.zentano.tv.Harness.cache;
import static com.zentano.tv.Harness.files;
import static com.zentano.tv.Harness.paired;
import static com.zentano.tv.Harness.playlist;
import static com.zentano.tv.Harness.screen;
import static com.zentano.tv.Harness.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 3: the slides, in turn, for their clamped durations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SlidesTest {
    @After
    public void finish() {
        Harness.finish();
    }

    /** Advances the main looper's clock; drawing frames moves it a little too. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Draws the whole view into a bitmap and reads one pixel; x and y are cut down to ints.
     */
    private static int pixel(View view, float x, float y) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture.getPixel((int) x, (int) y);
    }

    @Test
    public void imageDrawnAndServiceSlidesLoopForTheirClampedDurations() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Durations: 2 s for the image, 200 s for the drawn slide, none for the service slide. The
        // checks below expect 5 s, 120 s and 12 s.
        Activity activity = paired(playlist(1,
                "{\"type\":\"image\",\"media\":\"" + cache(png.toByteArray()) + "\",\"duration\":2}",
                "{\"layout\":\"midnight\",\"title\":\"Hours\",\"slideAccent\":\"#C2553A\",\"duration\":200}",
                "{\"type\":\"service\",\"art\":\"crowns\",\"motion\":\"one\"}"));
        View image = slide(activity);
        assertEquals(40, ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth());
        // At 4900 ms the image is still shown; after 200 ms more, 5100 ms in total, the next slide
        // has replaced it.
        idle(4900);
        assertSame(image, slide(activity));
        idle(200);
        View drawn = slide(activity);
        // Layout positions are checked in units of 1/900 of the slide's height; at 540 px one unit
        // is 0.6 px.
        float unit = drawn.getHeight() / 900F;
        assertEquals(0xFF172F34, pixel(drawn, 2, 2));
        // At 960 by 540, x is 60 + 12 = 72 and y is 63.6, read as 63.
        assertEquals(0xFFC2553A, pixel(drawn, drawn.getWidth() * .0625F + 20 * unit, 106 * unit));
        // Together with the next step, this checks that the drawn slide lasts 120000 ms: the same
        // view at 119800 ms and a new one at 120000 ms.
        idle(119_800);
        assertSame(drawn, slide(activity));
        idle(200);
        // The crowns artwork, blue, stands where the drawn tooth would be white.
        View service = slide(activity);
        int art = pixel(service, service.getWidth() * .80625F, service.getHeight() / 2F);
        assertTrue(Integer.toHexString(art), Color.blue(art) > Color.red(art) + 60);
        // After 12000 ms the service slide gives way to the image again, so the playlist loops.
        idle(12_000);
        assertTrue(slide(activity) instanceof ImageView);
    }

    @Test
    public void videosPlayOnceTheirSurfaceComesAndAFailureMovesOnAfterASecond() throws Exception {
        // Only the plain video gets media info, so the bilingual one fails to play.
        String plain = cache("video".getBytes()), bilingual = cache("bilingual video".getBytes());
        // The device's part: it knows how to play the plain video only.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(files(), "media/" + plain).getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = paired(playlist(1, "{\"type\":\"video\",\"media\":\"" + plain + "\"}",
                "{\"type\":\"video\",\"videoLayout\":\"bilingual\",\"title\":\"Aftercare\",\"media\":\""
                        + bilingual + "\"}"));
        VideoSlide video = (VideoSlide) slide(activity);
        View root = (View) video.getParent();
        assertTrue(screen(root).contains("Starting playback…"));
        // The test stands in for the display: it supplies the surface and signals its first frame
        // itself.
        TextureView texture = (TextureView) ((ViewGroup) video.getChildAt(0)).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 960, 540);
        // Runs the tasks already posted without moving the clock.
        idle(0);
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
        idle(0);
        assertFalse(screen(root).contains("Starting playback…"));
        // After the plain video's 3000 ms, the next video slide is shown.
        idle(3000);
        VideoSlide next = (VideoSlide) slide(activity);
        assertTrue(next.getChildAt(0).getContentDescription().toString().contains("Aftercare"));
        // In the bilingual layout the texture sits under child 1, and child 0 carries the title as
        // its content description.
        texture = (TextureView) ((ViewGroup) next.getChildAt(1)).getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 960, 540);
        // The failed video still shows at 900 ms but has moved on at 1100 ms.
        idle(900);
        assertSame(next, slide(activity));
        idle(200);
        assertNotSame(next, slide(activity));
    }

    @Test
    public void anEmptyPlaylistWelcomes() throws Exception {
        // A playlist with no slides shows the welcome screen.
        assertTrue(screen(slide(paired(playlist(1)))).contains("Welcome"));
    }
}
