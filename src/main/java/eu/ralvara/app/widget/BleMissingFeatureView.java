/*
 * Custom LinearLayout that inflates a wrapper view and shows it only when a fleet device reports
 * missing BLE features. Every constructor inflates the layout and starts hidden. Callers then
 * drive visibility through one of the two update overloads, which return whether the wrapper is
 * showing.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import eu.ralvara.app.R;
import eu.ralvara.common.model.FleetDev;

public class BleMissingFeatureView extends LinearLayout {
    /**
     * Looked up once in init; if the layout lacks it, both update methods do nothing and return
     * false.
     */
    private View missingFeaturesWrapper;


    // Constructor that one ends up with when you instantiate a LinearLayout
    // programmatically:
    public BleMissingFeatureView(Context context) {
        super(context);
        init(context);
    }

    // Constructor that one ends up with when you instantiate a LinearLayout from
    // xml (e.g. in a layout file):
    public BleMissingFeatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BleMissingFeatureView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(context.getResources().getLayout(R.layout.view_ble_missing_features), this);

        missingFeaturesWrapper = v.findViewById(R.id.missing_features_wrapper);
        // The cast selects the FleetDev overload, and null hides the wrapper so the view starts
        // collapsed.
        update((FleetDev)null);

    }

    public boolean update(FleetDev fleetDev){
        if(missingFeaturesWrapper != null) {
            // Only an explicit true flag shows the wrapper; a null device or any other flag value
            // hides it with GONE, so it takes no space.
            if(fleetDev != null && fleetDev.isMissingBleFeaturesDetected() == Boolean.TRUE) {
                missingFeaturesWrapper.setVisibility(View.VISIBLE);
                return true;
            }
            else {
                missingFeaturesWrapper.setVisibility(View.GONE);
            }
        }
        return false;
    }

	/**
	 * Same show/hide rule, driven by a plain flag instead of a device.
	 */
	public boolean update( boolean missingFeaturesDetected){
		if(missingFeaturesWrapper != null) {
			if(missingFeaturesDetected) {
				missingFeaturesWrapper.setVisibility(View.VISIBLE);
				return true;
			}
			else {
				missingFeaturesWrapper.setVisibility(View.GONE);
			}
		}
		return false;
	}
}
