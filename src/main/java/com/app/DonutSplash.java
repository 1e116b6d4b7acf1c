/*
 * Draws a faint full ring and a fixed quarter arc from the top; the arc seems to turn because the
 * whole view is rotated by an ObjectAnimator on View.ROTATION. The animator starts when the view
 * is attached to a window and is cancelled when it is detached, so onDraw never has to move the
 * arc. Ring geometry follows the same rules as DonutProgress: a stroke of a twelfth of the smaller
 * side, kept inside the view.
 */
package com.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.elvalio.revetwofa.R;

/**
 * The splash screen's ring: a quarter arc that turns round a faint ring while the view is shown.
 */
public class DonutSplash extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * One full turn every 1200 ms, repeated without end, at a constant speed because of the
     * LinearInterpolator.
     */
    private final ObjectAnimator spin;

    public DonutSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.app_theme_dark));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.text_on_dark));
        spin = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
        spin.setDuration(1200);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        spin.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling before the detach keeps the endless animation from running on for a view no
        // longer in a window.
        spin.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        float radius = (size - stroke) / 2f;
        ring.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        canvas.drawOval(ring, trackPaint);
        // The arc always spans -90 to 0 degrees, top to three o'clock; only the view's rotation
        // changes where it appears on screen.
        canvas.drawArc(ring, -90, 90, false, arcPaint);
    }
}
