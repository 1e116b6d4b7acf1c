/*
 * Draws a progress ring sized to the view's smaller side: a full circle in the track colour, an
 * arc in the accent colour from twelve o'clock clockwise, and optional text in the middle. Each
 * setter only stores its value and calls invalidate(), so onDraw works out all geometry again from
 * the current width and height on every frame. The paints and the RectF are built once and
 * reconfigured in onDraw, so drawing allocates nothing.
 */
package com.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.elvalio.revetwofa.R;

/**
 * A ring that fills clockwise from the top with progress out of max, with a text in its middle.
 * Progress is kept as given; the ring shows it within 0..max.
 */
public class DonutProgress extends View {
    /**
     * Only setMax replaces this, and only with a positive value, so the division by max in onDraw
     * never divides by zero.
     */
    private int max = 100;
    private int progress = 0;
    private String text = "";
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setColor(ContextCompat.getColor(context, R.color.button_disabled));
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(ContextCompat.getColor(context, R.color.app_accent));
        textPaint.setColor(ContextCompat.getColor(context, R.color.text_on_dark));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a twelfth of the smaller side, and the radius leaves half a stroke free on
        // each side because a stroke is centred on its path; for a 120 px view the stroke is 10,
        // the radius 55 and the outer edge exactly 60 from the centre.
        float stroke = size / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = (size - stroke) / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        unfinishedPaint.setStrokeWidth(stroke);
        finishedPaint.setStrokeWidth(stroke);
        canvas.drawOval(ring, unfinishedPaint);
        // The clamp happens only here: progress 150 with max 100 draws the full 360 degrees, -5
        // draws no arc, and 25 of 100 sweeps 90 degrees.
        float shown = Math.max(0, Math.min(progress, max));
        // Android angles start at three o'clock and grow clockwise, so -90 starts the arc at the
        // top.
        canvas.drawArc(ring, -90, 360f * shown / max, false, finishedPaint);
        if (text != null && text.length() > 0) {
            textPaint.setTextSize(size / 6f);
            // ascent() is negative and descent() positive, so subtracting half their sum from cy
            // moves the baseline down until the glyphs sit centred on the ring.
            canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
    }
}
