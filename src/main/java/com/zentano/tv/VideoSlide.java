/*
 * Shows one muted video from a file, either full-screen on black or inside a rounded box placed
 * over a supplied design view. The player is created only once the TextureView's surface exists
 * and starts as soon as it is prepared. Its callbacks pass size changes to fit() and report
 * failure or completion to the Listener. The first frame after start is reported once. freeze()
 * swaps the live video for a still bitmap, and release(), which may run more than once, sets a
 * flag that silences every later callback.
 */
package com.zentano.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

final class VideoSlide extends FrameLayout implements TextureView.SurfaceTextureListener {

    interface Listener {
        void firstFrame(VideoSlide slide);

        void finished(VideoSlide slide);

        void failed(VideoSlide slide);
    }

    private final File file;
    private final Listener listener;
    private final boolean designed;
    private final FrameLayout artwork;
    private final TextureView texture;
    private MediaPlayer player;
    private Surface surface;
    private int videoWidth;
    private int videoHeight;
    private boolean started;
    private boolean rendered;
    private boolean released;

    VideoSlide(Context context, File file, View design, Listener listener) {
        super(context);
        this.file = file;
        this.listener = listener;
        this.designed = design != null;
        setBackgroundColor(0xFF000000);
        if (designed) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
            // The design view is added first, so it sits beneath the artwork box in drawing order.
            addView(design, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        artwork = new FrameLayout(context);
        artwork.setBackgroundColor(designed ? 0xFF182B2B : 0xFF000000);
        if (designed) {
            artwork.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The corner radius scales with the box, so a 883-pixel-wide box gets corners
                    // of about 19.2 pixels.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() / 46f);
                }
            });
            artwork.setClipToOutline(true);
        }
        addView(artwork, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        artwork.addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (released) return;
        surface = new Surface(surfaceTexture);
        player = new MediaPlayer();
        player.setSurface(surface);
        player.setVolume(0f, 0f);
        player.setOnVideoSizeChangedListener((mp, newWidth, newHeight) -> {
            videoWidth = newWidth;
            videoHeight = newHeight;
            fit();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (!released) listener.failed(this);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, and finished never follows failed.
            return true;
        });
        player.setOnCompletionListener(mp -> {
            if (!released) listener.finished(this);
        });
        player.setOnPreparedListener(mp -> {
            if (released) return;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            fit();
            // started must be set before playback so onSurfaceTextureUpdated ignores frames drawn
            // before the video begins.
            started = true;
            mp.start();
        });
        try {
            player.setDataSource(file.getPath());
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            // Reports a failure synchronously when the file cannot be set or preparation cannot
            // begin.
            listener.failed(this);
        }
    }

    private void fit() {
        if (videoWidth <= 0 || videoHeight <= 0) return;
        // When designed, the box size comes from the layout params written in onMeasure, not from
        // measured sizes. For a 1920x1080 video in an 883x907 box, the scale is min(0.46, 0.84) =
        // 0.46, giving 883x497.
        int boxWidth = designed ? artwork.getLayoutParams().width : getWidth();
        int boxHeight = designed ? artwork.getLayoutParams().height : getHeight();
        // Before the first layout the box can be zero-sized; fit then waits for onSizeChanged or a
        // video size event.
        if (boxWidth <= 0 || boxHeight <= 0) return;
        float scale = Math.min((float) boxWidth / videoWidth, (float) boxHeight / videoHeight);
        int targetWidth = Math.max(1, Math.round(videoWidth * scale));
        int targetHeight = Math.max(1, Math.round(videoHeight * scale));
        LayoutParams current = (LayoutParams) texture.getLayoutParams();
        if (current.width != targetWidth || current.height != targetHeight) {
            texture.setLayoutParams(new LayoutParams(targetWidth, targetHeight, Gravity.CENTER));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (designed) {
            // Place the artwork box at a fixed spot inside a centred 16:9 canvas.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The canvas is the largest 16:9 area that fits. At 2000x1080 it is 1920x1080, offset
            // 40 pixels from the left, so the box is 883x907 at (981, 86).
            float canvasWidth = Math.min(width, height * (16f / 9f));
            float canvasHeight = canvasWidth * 9f / 16f;
            LayoutParams params = (LayoutParams) artwork.getLayoutParams();
            params.gravity = Gravity.START | Gravity.TOP;
            params.leftMargin = Math.round((width - canvasWidth) / 2f + canvasWidth * 0.49f);
            params.topMargin = Math.round((height - canvasHeight) / 2f + canvasHeight * 0.08f);
            params.width = Math.round(canvasWidth * 0.46f);
            params.height = Math.round(canvasHeight * 0.84f);
        }
        // The params are updated before super.onMeasure, so the artwork is measured with this
        // pass's values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        fit();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (started && !rendered && !released) {
            rendered = true;
            post(() -> {
                // Posted so the listener runs after this callback returns. The released check
                // drops the call if the slide was released in between.
                if (!released) listener.firstFrame(this);
            });
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        release();
        // Returning true lets the TextureView free the SurfaceTexture itself after the player and
        // surface are released.
        return true;
    }

    boolean freeze() {
        if (!rendered || !texture.isAvailable()) return false;
        int sourceWidth = texture.getWidth();
        int sourceHeight = texture.getHeight();
        if (sourceWidth < 1 || sourceHeight < 1) return false;
        final int maxLongEdge = 1280;
        // The capture's long edge is capped at 1280, so a 1920x1080 texture yields a 1280x720
        // bitmap, while smaller textures keep their size.
        float scale = Math.min(1f, maxLongEdge / (float) Math.max(sourceWidth, sourceHeight));
        int width = Math.max(1, Math.round(sourceWidth * scale));
        int height = Math.max(1, Math.round(sourceHeight * scale));
        Bitmap frame = texture.getBitmap(width, height);
        if (frame == null) return false;
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(frame);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The player is released before the texture is removed. Removing it fires
        // onSurfaceTextureDestroyed, which calls release again and finds nothing left to free.
        release();
        artwork.removeView(texture);
        artwork.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return true;
    }

    void release() {
        // Setting the flag first stops callbacks that are already queued or posted from reaching
        // the listener.
        released = true;
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
