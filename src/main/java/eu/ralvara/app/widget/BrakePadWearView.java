/*
 * Groups brake pad records by axle and location into nested TreeMaps, then builds one horizontal
 * row per axle with the axle number and an image per wheel end. Each setBrakes call rebuilds the
 * map and the grid from scratch. The same map is what getBrakes returns and what click listeners
 * receive.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BrakePadWearHelper;
import eu.ralvara.common.model.BrakePadWear;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The brake pads of a trailer as a grid: one row per axle, one wheel end per location, each drawn
 * by BrakePadWearHelper. A click on a wheel end reports its axle and location.
 */
public class BrakePadWearView extends LinearLayout {

    public interface OnBrakeClickedListener {
        void onBrakeClicked(int axle, int location, Map<Integer, Map<Integer, BrakePadWear>> brakes);
    }

    /**
     * The outer key is the axle and the inner key the location. TreeMap keeps both in ascending
     * order, which sets the row and column order of the grid.
     */
    private final Map<Integer, Map<Integer, BrakePadWear>> mBrakes = new TreeMap<>();

    public BrakePadWearView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public BrakePadWearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Map<Integer, Map<Integer, BrakePadWear>> getBrakes() {
        return mBrakes;
    }

    /**
     * Rebuilds the grid. Offline, the wheel ends are drawn but don't react to clicks.
     */
    public void setBrakes(List<BrakePadWear> brakes, boolean online, Date referenceDate, OnBrakeClickedListener listener) {
        // Clearing both keeps the map and the views in step; a null list leaves the view empty.
        mBrakes.clear();
        removeAllViews();
        if (brakes == null)
            return;
        for (BrakePadWear bpw : brakes) {
            Map<Integer, BrakePadWear> axle = mBrakes.get(bpw.getAxle());
            if (axle == null) {
                axle = new TreeMap<>();
                mBrakes.put(bpw.getAxle(), axle);
            }
            // A second record with the same axle and location replaces the first. Example: records
            // (axle 2, location 1), (1, 2), (1, 1) give row 1 with locations 1 then 2, then row 2
            // with location 1.
            axle.put(bpw.getLocation(), bpw);
        }
        for (Map.Entry<Integer, Map<Integer, BrakePadWear>> axle : mBrakes.entrySet()) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            TextView label = new TextView(getContext());
            label.setText(String.valueOf(axle.getKey()));
            row.addView(label);
            for (final BrakePadWear bpw : axle.getValue().values()) {
                ImageView wheelEnd = new ImageView(getContext());
                wheelEnd.setImageResource(R.drawable.trailer_bbv_layerlist_sok);
                BrakePadWearHelper.setBrakeImageView(getContext(), wheelEnd, bpw, referenceDate);
                wheelEnd.setEnabled(online);
                if (online && listener != null)
                    wheelEnd.setOnClickListener(v -> listener.onBrakeClicked(bpw.getAxle(), bpw.getLocation(), mBrakes));
                // Width 0 with weight 1 shares the width left after the label equally among the
                // wheel ends.
                row.addView(wheelEnd, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row);
        }
    }
}
