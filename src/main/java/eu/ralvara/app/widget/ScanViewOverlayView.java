/*
 * Draws one stroked rectangle with its label 30 px below the lower left corner, like
 * ScanViewFocusRectangle but with smaller text and the label shown as given, without letter
 * spacing.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import eu.ralvara.app.R;

public class ScanViewOverlayView  extends View {

    private Rect rectToDraw = null;
    private Paint paint;
    private String labelText = "";

    public ScanViewOverlayView(Context context) {
        super(context);
        init();
    }

    public ScanViewOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.content_ok)); // set color as needed
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setTextSize(30);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rectToDraw != null) {

            canvas.drawRect(rectToDraw, paint);
            canvas.drawText(labelText, rectToDraw.left, rectToDraw.bottom + 30, paint);
        }
    }

    /**
     * Stores the Rect object itself and redraws; passing null for rect hides both the rectangle
     * and the label on the next draw.
     */
    public void setRectToDraw(Rect rect, String decodedText) {

        this.rectToDraw = rect;
        this.labelText = decodedText;
        invalidate();
    }
}
