/*
 * Draws a circular progress indicator: a light grey full ring as the track, then an arc in the
 * progress paint laid over it. The ring is fitted into the largest square inside the padding,
 * centred on the other axis. Both paints share a stroke width of 8 density-independent pixels.
 * setProgress stores the value and invalidates, so the next onDraw recomputes the bounds and the
 * sweep from the current size and progress.
 */
package abs.la.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, a percentage from 0 to 100.
 */
public class CircularProgressBar extends View {

    /**
     * Stored as given, without clamping; onDraw turns it into a sweep of 3.6 degrees per percent.
     */
    private float progress = 0f;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private final RectF bounds = new RectF();

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = 8f * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.parseColor("#0099cc"));
    }

    /**
     * Sets the filled share of the ring, in percent, and redraws it.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the arc's path, so the bounds are inset by half its width to
        // keep the ring inside the square.
        float half = trackPaint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Example: width 200, height 100, no padding, density 2 gives a stroke of 16, half 8, size
        // 100, left 50, top 0, and bounds (58, 8, 142, 92).
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(bounds, 0f, 360f, false, trackPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise; progress 25 gives a 90 degree
        // sweep ending at the right side.
        canvas.drawArc(bounds, -90f, 360f * progress / 100f, false, progressPaint);
    }
}
