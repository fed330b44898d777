package eu.ralvara.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * What the binding classes write into the views of their layouts; a view the layout lacks is
 * skipped.
 */
public final class BindingViews {

    private BindingViews() {
    }

    public static void text(View root, int id, CharSequence text) {
        View view = root.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * textRes is a string resource id, colorRes a colour resource id (0: keep the colour).
     */
    public static void textRes(View root, int id, int textRes, int colorRes) {
        View view = root.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(textRes);
            if (colorRes != 0) {
                ((TextView) view).setTextColor(ContextCompat.getColor(root.getContext(), colorRes));
            }
        }
    }

    public static void background(View root, int id, int colorRes) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setBackgroundColor(ContextCompat.getColor(root.getContext(), colorRes));
        }
    }
}
