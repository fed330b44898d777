/*
 * Supplies the shipment list of one tour stop together with three status labels and three matching
 * numeric status codes. A pickup set or a delivery set is chosen by comparing the stop type to the
 * localized "job_collect" string. The constructor stores the stop and the action sender first,
 * then builds a StopShipmentsAdapter from those lists and the stop's state.
 */
package eu.ralvara.app.viewmodel;

import android.content.Context;

import com.solmetor.lib_string_res.R;

import eu.ralvara.app.adapter.StopShipmentsAdapter;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;

public class FriedspedShipmentsViewModel extends ShipmentsViewModel {

    /**
     * mTourStop must be assigned before the create calls, because both read it and would return
     * null while it is unset.
     */
    public FriedspedShipmentsViewModel(TourStop ts, Context context, DriverActionSender ds) {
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
            // The stop type is compared with a localized resource string, so a match needs the
            // stop type text to equal that string in the current locale; a null type falls to the
            // delivery labels.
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
        return null;
    }

    @Override
    protected int[] createStatusCodes(Context context) {
        if (mTourStop != null) {
            // Built with the same test and order as the label list, so position i in both
            // describes one status: for a pickup the first label pairs with 530, for a delivery
            // with 600.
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
