/*
 * Draws a stroked focus rectangle with a letter-spaced label 50 px below its lower left corner.
 * Nothing is drawn until a rectangle is given, and both setters call invalidate to redraw.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import eu.ralvara.app.R;

public class ScanViewFocusRectangle  extends View {

    private String labelText = "";
    private Rect focusRect = null;
    private Paint paint;

    public ScanViewFocusRectangle(Context context) {
        super(context);
        init();
    }

    public ScanViewFocusRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        // One STROKE paint serves both the rectangle and the text, so the label is drawn as
        // outlined glyphs.
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.pinkcamo)); // set color as needed
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setTextSize(50);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusRect != null) {

            canvas.drawRect(focusRect, paint);
            // The 50 px offset below the bottom edge equals the text size, which places the text
            // baseline one text height under the rectangle.
            canvas.drawText(labelText, focusRect.left, focusRect.bottom + 50, paint);
        }
    }

    public void drawFocusRect(Rect rect, String decodedText) {
        // The Rect object itself is kept, not copied, and getFocusRect returns that same object.
        this.focusRect = rect;
        setText2Show(decodedText);
        invalidate();
    }

    public void updateText(String decodedText) {

        setText2Show(decodedText);
        invalidate();
    }

    // spaces out the characters of the label
    private void setText2Show(String in) {

        // For example, "AB" becomes "A B " with a trailing space, while null or empty input gives
        // an empty label.
        if (in == null)
            in = "";

        labelText = "";
        if (in.length() > 0) {
            for (int i = 0 ; i < in.length() ; i++) {
                labelText += in.charAt(i) + " ";
            }
        }

    }

    public Rect getFocusRect() {
        return this.focusRect;
    }
}
