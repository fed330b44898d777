/*
 * Stacks an iGurtProgress that fills the frame, with a centred TextView over it. The setters
 * forward set point, value and state to the ring, and setValue also writes the number as text.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An iGurt strap: its tension ring (iGurtProgress) with the actual tension written in the middle.
 */
public class iGurtView extends FrameLayout {

    private final iGurtProgress mProgress;
    private final TextView mValueText;

    public iGurtView(Context context) {
        this(context, null);
    }

    public iGurtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgress = new iGurtProgress(context);
        // The ring is added first, so the FrameLayout draws the text after it and on top.
        addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mValueText = new TextView(context);
        addView(mValueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setSetpoint(Integer setPoint) {
        mProgress.setSetpoint(setPoint);
    }

    public void setValue(Integer value) {
        mProgress.setValue(value);
        // A null value shows "-" while the ring receives 0 through iGurtProgress.setValue.
        mValueText.setText(value != null ? String.valueOf(value) : "-");
    }

    public void setState(iGurtProgress.State state) {
        mProgress.setState(state);
    }

    public iGurtProgress.State getState() {
        return mProgress.getState();
    }
}
