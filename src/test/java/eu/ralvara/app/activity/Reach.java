package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a driver's finger reaches on a 720x1280 phone (a test with
 * {@code @Config(qualifiers = "w360dp-h640dp-xhdpi")}): a control is scrolled into the window
 * through its scrolling ancestors, must then show a word or picture, have a size and lie inside
 * the window, and is tapped where a finger taps, at its centre through the window's decor view.
 */
public final class Reach {
    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;

    private Reach() {
    }

    /** Scrolls the view into the window and taps its centre, as a finger does; fails naming it if it can't be reached. */
    public static void tap(Activity activity, View view) {
        View window = windowOf(activity, view);
        String fault = reach(window, view);
        if (fault != null) {
            fail(fault);
        }
        Rect seen = new Rect();
        view.getGlobalVisibleRect(seen);
        float x = seen.exactCenterX();
        float y = seen.exactCenterY();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        window.dispatchTouchEvent(down);
        window.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        ServiceStart.idle();
    }

    /**
     * Each shown view of the activity's screen the code made clickable (a click listener, a
     * switch or check box) shows a word or picture, has a size and can be scrolled into the
     * window; fails naming all that can't.
     */
    public static void checkScreen(Activity activity) {
        View window = windowOf(activity, null);
        List<View> controls = new ArrayList<>();
        collect(window, controls);
        List<String> faults = new ArrayList<>();
        for (View control : controls) {
            // a list's row may have been recycled while an earlier control was scrolled in
            if (control.isAttachedToWindow() && control.getRootView() == window) {
                String fault = reach(window, control);
                if (fault != null) {
                    faults.add(fault);
                }
            }
        }
        assertTrue(activity.getClass().getSimpleName() + ": controls that can't be reached: " + faults, faults.isEmpty());
    }

    /** The window (decor view) the view is in: the activity's, or a dialog's over it. */
    private static View windowOf(Activity activity, View view) {
        View decor = activity.getWindow().getDecorView();
        View window = view == null ? decor : view.getRootView();
        // the window lays out again what a test laid out by hand
        forceLayout(window);
        layout(window);
        assertEquals("window width", WIDTH, decor.getWidth());
        assertEquals("window height", HEIGHT, decor.getHeight());
        return window;
    }

    private static void collect(View view, List<View> controls) {
        if (!view.isShown()) {
            return;
        }
        if (view.hasOnClickListeners() || view instanceof CompoundButton) {
            controls.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), controls);
            }
        }
    }

    /** Scrolls the view into the window; null if it is then shown there whole, else what is wrong. */
    private static String reach(View window, View view) {
        String name = name(view);
        if (!view.isShown()) {
            return name + " not shown";
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return name + " has no size (" + view.getWidth() + "x" + view.getHeight() + ")";
        }
        if (!showsSomething(view)) {
            return name + " shows no word or picture";
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        layout(window);
        Rect seen = new Rect();
        Rect whole = place(view);
        // shown whole inside the window, or, if taller than half of it, at least half the window high
        if (!view.getGlobalVisibleRect(seen) || !seen.intersect(0, 0, window.getWidth(), window.getHeight())
                || seen.width() < Math.min(whole.width(), window.getWidth())
                || seen.height() < Math.min(whole.height(), window.getHeight() / 2)) {
            return name + " at " + whole.toShortString() + " can't be scrolled into the window "
                    + window.getWidth() + "x" + window.getHeight() + " (seen " + (seen.isEmpty() ? "nothing" : seen.toShortString()) + ")";
        }
        return null;
    }

    /** The view's rectangle in its window. */
    public static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Whether the control shows a word or a picture: a text, an image, a view that draws itself,
     * or a child that does; a switch (a compound button other than a check box) its own word.
     */
    private static boolean showsSomething(View view) {
        if (view instanceof CompoundButton && !(view instanceof CheckBox)) {
            return ((TextView) view).getText().toString().trim().length() > 0;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return text.getText().toString().trim().length() > 0 || java.util.Arrays.stream(text.getCompoundDrawables()).anyMatch(d -> d != null);
        }
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.isShown() && child.getWidth() > 0 && child.getHeight() > 0 && showsSomething(child)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Lays out what changed in the window, as its next frame does (and nothing else the looper holds). */
    private static void layout(View window) {
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
    }

    /** The view's resource entry name (its class if it has none), with its parent's when that one has a name. */
    static String name(View view) {
        for (View parent = view; parent.getParent() instanceof View; ) {
            parent = (View) parent.getParent();
            if (entry(parent) != null) {
                return (entry(view) != null ? entry(view) : view.getClass().getSimpleName()) + " (in " + entry(parent) + ")";
            }
        }
        return entry(view) != null ? entry(view) : view.getClass().getSimpleName();
    }

    private static String entry(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException generated) {
            return null;
        }
    }
}
