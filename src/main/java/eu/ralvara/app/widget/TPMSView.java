/*
 * Builds a grid of tyre cells from a flat tyre list, rebuilding the whole view on each setTires
 * call. setTires groups the tyres into sorted maps by axle and then by location, so rows come out
 * in ascending axle order and tyres in ascending location order within a row. Each cell holds a
 * tyre view coloured by TPMSViewHelper above a pressure text. A click passes the tyre, its axle's
 * twin flag and the total axle count to the listener.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralvara.app.helper.TPMSViewHelper;
import eu.ralvara.common.model.Tire;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tyres of a vehicle or trailer: one row per axle, each tyre drawn in its status colour
 * (TPMSViewHelper) with its pressure. A click on a tyre reports it with the axle count and whether
 * its axle has twin tyres.
 */
public class TPMSView extends LinearLayout {

    /**
     * Receives the clicked tyre, whether its axle holds more than two tyres, and how many distinct
     * axles the list had.
     */
    public interface OnTireClickedListener {
        void onTireClicked(Tire tire, boolean hasTwinTires, int numAxles);
    }

    public TPMSView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TPMSView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Greyed (emulated) tyres show no data colour. */
    public void setTires(List<Tire> tires, boolean greyed, OnTireClickedListener listener) {
        // Old rows are dropped first so that a repeated call leaves no stale tyres; a null list
        // leaves the view empty.
        removeAllViews();
        if (tires == null)
            return;
        // TreeMap keys sort the axles ascending, and the inner TreeMap sorts tyres by location.
        // Two tyres with the same axle and location collapse into one, and the later one in the
        // list wins.
        Map<Integer, Map<Integer, Tire>> axles = new TreeMap<>();
        for (Tire t : tires) {
            Map<Integer, Tire> axle = axles.get(t.getAxle());
            if (axle == null) {
                axle = new TreeMap<>();
                axles.put(t.getAxle(), axle);
            }
            axle.put(t.getLocation(), t);
        }
        // Counts distinct axle numbers, not the highest one: tyres on axles 1, 2 and 5 give 3.
        final int numAxles = axles.size();
        for (Map<Integer, Tire> axle : axles.values()) {
            // Four tyres on an axle give true and two give false; a single tyre also gives false.
            final boolean twin = axle.size() > 2;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (final Tire tire : axle.values()) {
                LinearLayout cell = new LinearLayout(getContext());
                cell.setOrientation(VERTICAL);
                View tireView = new View(getContext());
                TPMSViewHelper.setTPMSImageView(getContext(), tireView, tire, greyed, false);
                // These LinearLayout parameters are in pixels, so the tyre is 48 by 96 px on every
                // screen density.
                cell.addView(tireView, new LayoutParams(48, 96));
                TextView pressure = new TextView(getContext());
                TextView alert = new TextView(getContext());
                TPMSViewHelper.setTPMSPressureText(getContext(), pressure, alert, tire, greyed, false);
                cell.addView(pressure);
                // Without a listener no click handler is set on the cell.
                if (listener != null)
                    cell.setOnClickListener(v -> listener.onTireClicked(tire, twin, numAxles));
                // Zero width with weight 1 splits the row evenly among the tyres of that axle.
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row);
        }
    }
}
