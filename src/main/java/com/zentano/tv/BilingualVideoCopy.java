/*
 * Draws a 16:9 card, letterboxed in the view, showing an accent bar with the clinic name, a
 * left-to-right title and body, and a right-to-left title and body. Text is laid out once per size
 * in onSizeChanged, with sizes proportional to the 16:9 area. onDraw only positions those cached
 * layouts. When both text blocks have content they are stacked above and below a divider;
 * otherwise the single block is centred. The content description joins every string for
 * accessibility.
 */
package com.zentano.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.regex.Pattern;

import org.json.JSONObject;

final class BilingualVideoCopy extends View {
    private static final int INK = 0xFF183B3B;
    private static final int BODY = 0xFF476963;
    // Bidi-isolate only numerals that contain separators, plus explicit
    // leading-plus numbers.
    private static final Pattern GROUPED_NUMBER = Pattern.compile(
        "\\+?[0-9\u0660-\u0669\u06f0-\u06f9]+(?:[ .\\-\u00a0][0-9\u0660-\u0669\u06f0-\u06f9]+)+|\\+[0-9\u0660-\u0669\u06f0-\u06f9]+");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent;
    private final String clinic, title, body, titleAr, bodyAr;
    private final boolean french, arabic;
    private StaticLayout clinicLayout, frenchTitle, frenchBody, arabicTitle, arabicBody;

    BilingualVideoCopy(Context context, JSONObject playlist, JSONObject slide) {
        super(context);
        clinic = playlist.optString("clinic");
        title = slide.optString("title");
        body = slide.optString("description");
        titleAr = slide.optString("titleAr");
        bodyAr = slide.optString("descriptionAr");
        // A block is drawn only when its title or description is non-empty.
        french = !title.isEmpty() || !body.isEmpty();
        arabic = !titleAr.isEmpty() || !bodyAr.isEmpty();
        // Fallback accent used when the playlist's colour cannot be parsed.
        int parsed = 0xFF147C78;
        // An empty or unparseable accent leaves the fallback colour in place.
        try { parsed = Color.parseColor(playlist.optString("accent")); }
        catch (IllegalArgumentException | StringIndexOutOfBoundsException ignored) { }
        accent = parsed;
        setContentDescription(TextUtils.join("\n", new String[] { clinic, title, body, titleAr, bodyAr }).trim());
    }

    private StaticLayout layout(String text, float size, int width, int color, boolean bold, boolean rtl, int lines) {
        // Empty text yields null, which drawText and drawBlock treat as nothing to draw.
        if (text.isEmpty()) return null;
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(size);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // Wraps each matched number in left-to-right isolate marks so that its digits and
        // separators keep their order inside right-to-left text.
        if (rtl) text = GROUPED_NUMBER.matcher(text).replaceAll("\u2066$0\u2069");
        // The width is raised to at least 1 because a view sized 0 would otherwise give
        // StaticLayout a zero width.
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(1, width))
            .setTextDirection(rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR)
            .setMaxLines(lines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.05f).build();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The width of the largest 16:9 area that fits. For example, 1920x1200 gives 1920 and
        // 1920x1000 gives about 1777.8. Text columns take 40% of it.
        float scale = Math.min(width, height * (16f / 9f));
        int textWidth = Math.round(scale * 0.40f);
        // The clinic line is narrowed by the same offset onDraw uses to place it beside the accent
        // bar.
        clinicLayout = layout(clinic, scale * 0.019f, textWidth - Math.round(scale * 0.0122f),
            INK, true, false, 1);
        frenchTitle = layout(title, scale * 0.031f, textWidth, INK, true, false, 2);
        frenchBody = layout(body, scale * 0.0185f, textWidth, BODY, false, false, 3);
        arabicTitle = layout(titleAr, scale * 0.031f, textWidth, INK, true, true, 2);
        arabicBody = layout(bodyAr, scale * 0.0185f, textWidth, BODY, false, true, 3);
    }

    private void drawText(Canvas canvas, StaticLayout text, float x, float y) {
        if (text == null) return;
        canvas.save();
        canvas.translate(x, y);
        text.draw(canvas);
        canvas.restore();
    }

    private void drawBlock(Canvas canvas, StaticLayout title, StaticLayout body,
        float x, float center, float scale) {
        int titleHeight = title == null ? 0 : title.getHeight();
        int bodyHeight = body == null ? 0 : body.getHeight();
        // The gap is added only when both a title and a body exist.
        float gap = titleHeight > 0 && bodyHeight > 0 ? scale * 0.0055f : 0f;
        // Centres the combined title, gap and body height on the given centre line.
        float top = center - (titleHeight + gap + bodyHeight) / 2f;
        drawText(canvas, title, x, top);
        drawText(canvas, body, x, top + titleHeight + gap);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Recomputes the same letterboxed area as onSizeChanged so the drawing matches the cached
        // layouts.
        float width = Math.min(getWidth(), getHeight() * (16f / 9f));
        float height = width * (9f / 16f);
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - height) / 2f;
        canvas.save();
        canvas.translate(left, top);
        paint.setColor(0xFFF8F6EE);
        canvas.drawRect(0, 0, width, height, paint);

        float x = width * 0.05f;
        float rule = height * 0.07f;
        paint.setColor(accent);
        // A thin vertical accent bar at the left of the clinic name.
        canvas.drawRect(x, rule, x + width * 0.0032f, rule + height * 0.05f, paint);
        drawText(canvas, clinicLayout, x + width * 0.0122f, rule + height * 0.007f);

        boolean both = french && arabic;
        if (both) {
            float divider = height * 0.54f;
            // A horizontal rule at 54% of the card height separates the two blocks.
            canvas.drawRect(x, divider, width * 0.45f, divider + width * 0.0012f, paint);
        }
        // When both blocks are present they centre at 35% and 73% of the height; a single block
        // centres at 54%. The card width is passed as scale, matching the scale used in
        // onSizeChanged.
        if (french) drawBlock(canvas, frenchTitle, frenchBody, x, height * (both ? 0.35f : 0.54f), width);
        if (arabic) drawBlock(canvas, arabicTitle, arabicBody, x, height * (both ? 0.73f : 0.54f), width);
        canvas.restore();
    }
}
