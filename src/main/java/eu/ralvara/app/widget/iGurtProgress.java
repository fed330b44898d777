/*
 * Draws a tension ring in two passes: first a full background circle, then an arc from the top
 * whose length is getLevel times 360 degrees, coloured by the current State. The set point and
 * value setters turn null into 0, and every setter invalidates the view, so each change redraws
 * with the latest values.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import eu.ralvara.app.R;

/**
 * Ring showing an iGurt strap's actual tension against its set point: the arc covers the share of
 * the set point reached, coloured by the state (normal, alarm, or timed out when no value came in
 * time).
 */
public class iGurtProgress extends View {

    public enum State {
        NORMAL, ALARM, TIMEOUT
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mSetPoint = 0;
    private int mValue = 0;
    private State mState = State.NORMAL;

    public iGurtProgress(Context context) {
        super(context);
    }

    public iGurtProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSetpoint(Integer setPoint) {
        // A null set point becomes 0, which makes getLevel return 0.
        mSetPoint = setPoint != null ? setPoint : 0;
        invalidate();
    }

    public void setValue(Integer value) {
        mValue = value != null ? value : 0;
        invalidate();
    }

    public void setState(State state) {
        mState = state;
        invalidate();
    }

    public State getState() {
        return mState;
    }

    /** Share of the set point reached, 0 to 1. */
    public float getLevel() {
        // A zero or negative set point yields 0 instead of being divided by.
        if (mSetPoint <= 0)
            return 0f;
        // Value 150 with set point 200 gives 0.75. Value 250 is clamped to 1, and a negative value
        // gives 0.
        return Math.max(0f, Math.min(1f, (float) mValue / mSetPoint));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the smaller side, and the oval is inset by it so the line is
        // not clipped.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.bg_level_3));
        // The full background circle is drawn first, so the coloured arc drawn after it lies on
        // top.
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        int color;
        // The switch picks a resource id, which is resolved to a colour below; NORMAL takes the
        // default branch.
        switch (mState) {
            case ALARM:
                color = R.color.content_alarm;
                break;
            case TIMEOUT:
                color = R.color.content_greyed_out;
                break;
            default:
                color = R.color.content_ok;
                break;
        }
        mPaint.setColor(ContextCompat.getColor(getContext(), color));
        // The arc starts at the top (-90 degrees) and runs clockwise, so a level of 0.75 draws 270
        // degrees.
        canvas.drawArc(mOval, -90, 360 * getLevel(), false, mPaint);
    }
}
