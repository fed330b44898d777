/*
 * Lists the shipments of one tour stop, titled with the stop's item number and name, with a notice
 * when the stop is finished or not started. onCreate derives these texts and creates a
 * ShipmentsViewModel only when the stop has at least one shipment. onCreateView then shows either
 * that view model's adapter or a no-shipments label. Shipment events go to the view model, and
 * shipment state changes come back through sendDriverActionShipmentState as CHANGE_SHIPMENT_DATA
 * actions for the application's driver. Cancellation and tour events for the same tour can pop the
 * back stack.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.viewmodel.ShipmentsViewModel;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

public class StopShipmentsFragment extends EventBusFragment implements ShipmentsViewModel.DriverActionSender {

    /**
     * mTourId comes from the arguments, and mStopId is taken from the stop in onCreate; both are
     * matched against incoming events.
     */
    private String mTourId;
    private String mStopId;
    private static final String ARGS_TOURID = "tour_id";
    private static final String ARGS_STOP = "stop";
    /**
     * Null when the stop has no shipments; the shipment event handler and onCreateView check for
     * that.
     */
    public ShipmentsViewModel mViewModel;

    /**
     * Both texts are computed once in onCreate; a null strStopNotActiveText means no notice is
     * shown.
     */
    private String strStopName;
    private String strStopNotActiveText;

    public static StopShipmentsFragment newInstance(TourStop stop, String uniqueId) {
        StopShipmentsFragment fragment = new StopShipmentsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_STOP, stop);
        args.putSerializable(ARGS_TOURID, uniqueId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Passes each updated shipment to the view model; it does nothing for a stop without
     * shipments.
     */
    public void onEventMainThread(ShipmentEvent shipmentEvent) {
        if (shipmentEvent != null && mViewModel != null) {
            Shipment shipment = shipmentEvent.getShipment();
            mViewModel.updateShipment(shipment);
        }
    }

    /**
     * Pops one entry only when the cancelled job id equals the tour id exactly (case-sensitive).
     * An empty id or a null mTourId never matches.
     */
    public void onEventMainThread(TourOrJobCancelledEvent event) {
        String cancelledJobId = event.getJobId();

        if (!StringUtils.isEmpty(cancelledJobId) && mTourId != null) {
            if (cancelledJobId.equals(mTourId)) {

                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Assumes the event has a tour, and compares tour ids ignoring case. When the stop is still
     * present, the event leaves the screen unchanged.
     */
    public void onEventMainThread(TourEvent event) {
        if (event.getTour().getUniqueId().equalsIgnoreCase(mTourId)) {
            if (event.getTour().getStatus() == 999) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }

                return;
            }

            TourStop updatedStop = null;
            for (TourStop stop : Common.nonNullIterable(event.getTour().getStops())) {
                // If mStopId is null, equalsIgnoreCase(null) is false for every stop, so no stop
                // is found and the fragment pops.
                if (stop.getUniqueId().equalsIgnoreCase(mStopId)) {
                    updatedStop = stop;
                    break;
                }
            }

            if (updatedStop == null) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }

                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTourId = (String) getArguments().getSerializable(ARGS_TOURID);
        TourStop mStop = (TourStop) getArguments().getSerializable(ARGS_STOP);

        mStopId = mStop != null ? mStop.getUniqueId() : null;

        // Item number "12" with name "Depot" gives "12 Depot", a null name gives "12", and a
        // missing stop gives "N/A".
        strStopName = mStop != null ? (mStop.getItemNo() + ((mStop.getName() != null) ? " "+mStop.getName() : "")) : "N/A";
        // Final state is checked first, so a finished stop gets msg_stop_finished even though it
        // is not STARTED. A started, unfinished stop gets null and no notice.
        strStopNotActiveText = mStop != null ? mStop.isInFinalState() ? getContext().getString(R.string.msg_stop_finished) :
                (mStop.getState() != TourStop.State.STARTED) ? getContext().getString(R.string.msg_stop_inactive) : null : null;

        // An empty or null shipment list leaves mViewModel null, and the view then shows the
        // no-shipments label instead of the list.
        if (mStop != null && mStop.getShipments() != null && mStop.getShipments().size() > 0) {
            mViewModel = ShipmentsViewModel.createShipmentsViewModel(mStop, getContext(), this);
        } else {
            mViewModel = null;
        }
    }

    @Override
    public void sendDriverActionShipmentState(String shipmentId, String shipmentState){
        // Takes the driver from Application rather than from the activity, and assumes a driver is
        // set there.
        Driver logedInDriver = Application.getInstance().getDriver();
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(logedInDriver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, shipmentId, shipmentState, null)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        eu.ralvara.app.helper.Common.updateActionbarTitle(getActivity(),getContext().getResources().getString(R.string.shipments_lc_label));

        View rootView = inflater.inflate(eu.ralvara.app.R.layout.fragment_shipments_leclerc, null);

        RecyclerView recyclerView = rootView.findViewById(eu.ralvara.app.R.id.recyclerview);

        TextView noShipmentsAvailable = rootView.findViewById(eu.ralvara.app.R.id.no_shipments_available);
        TextView tvTitle = rootView.findViewById(eu.ralvara.app.R.id.shipmentlist_title);
        TextView tvStopNotActive = rootView.findViewById(eu.ralvara.app.R.id.stop_not_active_msg);

        // Each view is null-checked, so the screen still builds if the layout lacks any of them.
        if (tvTitle != null) {
            tvTitle.setText(getContext().getResources().getString(R.string.shipments_lc_label) + ": " + strStopName);
        }
        if (tvStopNotActive != null) {
            if (strStopNotActiveText != null) {
                tvStopNotActive.setText(strStopNotActiveText);
                tvStopNotActive.setVisibility(View.VISIBLE);
            } else {
                tvStopNotActive.setVisibility(View.GONE);
            }
        }

        if (mViewModel != null && recyclerView != null) {

            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(mViewModel.getAdapter());

            if (noShipmentsAvailable != null) {
                noShipmentsAvailable.setVisibility(View.GONE);
            }
        } else if (noShipmentsAvailable != null) {

            if (recyclerView != null){
                recyclerView.setVisibility(View.GONE);
            }

            noShipmentsAvailable.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
