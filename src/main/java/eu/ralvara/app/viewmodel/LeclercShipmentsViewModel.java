/*
 * Builds the shipment view model for a tour stop, with a pickup or delivery set of three status
 * labels and three status codes. The set is chosen by whether the stop type equals the localized
 * "job_collect" string. The stop and sender are stored before the StopShipmentsAdapter is
 * constructed, which receives the shipments, both lists and the stop state.
 */
package eu.ralvara.app.viewmodel;

import android.content.Context;

import com.solmetor.lib_string_res.R;

import eu.ralvara.app.adapter.StopShipmentsAdapter;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;

public class LeclercShipmentsViewModel extends ShipmentsViewModel {
    /**
     * Argument order matters: mTourStop.getShipments() is evaluated before the create calls, and
     * both create methods read the field assigned just above.
     */
    public LeclercShipmentsViewModel(TourStop ts, Context context, DriverActionSender ds) {
        mTourStop = ts;
        mDriverActionSender = ds;
        mAdapter = new StopShipmentsAdapter(
                mTourStop.getShipments(),
                this,
                context,
                createStatusStrings(context),
                createStatusCodes(context),
                mTourStop.getState()
        );
    }

    @Override
    protected List<String> createStatusStrings(Context context) {
        if (mTourStop != null) {
            List<String> statusStrings = new ArrayList<>();
            // Pickup labels are used when the stop type text equals the localized collect string;
            // any other or null type yields the delivery labels.
            if(mTourStop.getStopType() != null && mTourStop.getStopType().equals(context.getString(R.string.job_collect))) { // Pickup
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_verladen));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_teilverl));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_nichtverl));
            } else {
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_zugest));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_teilzug));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_nichtzug));
            }
            return statusStrings;
        }
        // Returns null rather than an empty list when no stop is set.
        return null;
    }

    @Override
    protected int[] createStatusCodes(Context context) {
        if (mTourStop != null) {
            // The codes follow the label order: pickup gives 530, 535, 540 and delivery gives 600,
            // 640, 650, so label i and code i describe the same status.
            int[] statusCodes = new int[3];
            if(mTourStop.getStopType() != null && mTourStop.getStopType().equals(context.getString(R.string.job_collect))) { // Pickup
                statusCodes[0] = 530;
                statusCodes[1] = 535;
                statusCodes[2] = 540;
            } else {
                statusCodes[0] = 600;
                statusCodes[1] = 640;
                statusCodes[2] = 650;
            }
            return statusCodes;
        }
        return null;
    }
}
