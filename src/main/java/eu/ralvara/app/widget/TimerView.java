/*
 * Draws a progress ring as two arcs starting at the top. setLevel stores a clamped percentage.
 * Each setter invalidates the view, so onDraw repaints with the current level and colours.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring: the elapsed part (level 0..100 percent) in the elapsed colour, the rest in the remain
 * colour.
 */
public class TimerView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mLevel;
    private int mElapsedColor = Color.DKGRAY;
    private int mRemainColor = Color.LTGRAY;

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setLevel(int level) {
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        mLevel = Math.max(0, Math.min(100, level));
        invalidate();
    }

    public void setElapsedColor(int color) {
        mElapsedColor = color;
        invalidate();
    }

    public void setRemainColor(int color) {
        mRemainColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the smaller side, and the oval is inset by it so the thick line
        // stays inside the view. A 200 by 100 view gives a stroke of 10.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Level 25 gives a 90 degree sweep. The elapsed arc runs from -90 (the top) to 0, and the
        // remaining arc runs from 0 for the other 270 degrees.
        float sweep = 360f * mLevel / 100f;
        mPaint.setColor(mRemainColor);
        canvas.drawArc(mOval, -90 + sweep, 360 - sweep, false, mPaint);
        mPaint.setColor(mElapsedColor);
        canvas.drawArc(mOval, -90, sweep, false, mPaint);
    }
}
