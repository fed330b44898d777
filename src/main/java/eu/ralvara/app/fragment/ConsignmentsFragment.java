/*
 * Shows consignment and shipment totals for one tour stop and leads to a shipments screen.
 * Depending on how many consignments the stop has to show, it displays either a list whose items
 * open a filtered ShipmentsFragment or a button that opens all shipments. bindData recomputes the
 * totals from tourStop on onStart, on updateData, and after a ShipmentEvent replaces a shipment in
 * place. The customer shipment type decides the header label, the item layout and whether the
 * consignment wrapper is hidden.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ConsignmentsAdapter;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.List;
import java.util.ListIterator;

public class ConsignmentsFragment extends EventBusFragment {
    private static final String ARG_TOUR = "tour";
    private static final String ARG_TOURSTOP = "tourStop";
    private static final String ARG_ENABLED = "enabled";

    private Tour tour;
    private TourStop tourStop;
    private TextView tvSumAll, tvSumOpen;
    private TextView tvSumAllShipments, tvSumOpenShipments;
    private TextView tvLabelConsignments;
    private ConsignmentsAdapter consignmentsAdapter;

    private boolean enabled;

    private View consignments_wrapper;
    private Button btn_all_shipments;

    public static ConsignmentsFragment newInstance(Tour tour, TourStop tourStop, boolean enabled) {
        ConsignmentsFragment fragment = new ConsignmentsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TOUR, tour);
        args.putSerializable(ARG_TOURSTOP, tourStop);
        args.putBoolean(ARG_ENABLED, enabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tour = (Tour) getArguments().getSerializable(ARG_TOUR);
            tourStop = (TourStop) getArguments().getSerializable(ARG_TOURSTOP);
            enabled = getArguments().getBoolean(ARG_ENABLED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_consignments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a tour stop the type falls back to VIEW_TYPE_NA, which takes none of the special
        // branches below.
        final Shipment.CustomerShipmentType customerShipmentType = tourStop != null ? tourStop.getCustomerShipmentType() : Shipment.CustomerShipmentType.VIEW_TYPE_NA;
        if(customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            tvLabelConsignments = view.findViewById(R.id.label_consignments);
            if (tvLabelConsignments != null) tvLabelConsignments.setText(getResources().getString(com.solmetor.lib_string_res.R.string.jobs));

        } else if (customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN ||
                customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN ||
                customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL ||
                customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_BODE) {
            // For these four customer types the whole consignment block is hidden, although the
            // totals below are still bound.
            consignments_wrapper = view.findViewById(R.id.consignments_wrapper);
            consignments_wrapper.setVisibility(View.GONE);
        }


        btn_all_shipments = view.findViewById(R.id.all_shipments);

        tvSumAll = view.findViewById(R.id.sum_all);
        tvSumOpen = view.findViewById(R.id.sum_open);
        tvSumAllShipments = view.findViewById(R.id.sum_all_shipments);
        tvSumOpenShipments = view.findViewById(R.id.sum_open_shipments);

        RecyclerView listview = view.findViewById(R.id.list);
        // The list is used only when the stop has consignments to show; otherwise the
        // all-shipments button replaces it.
        if (listview!=null && tourStop!=null && tourStop.getNumConsignments2Show()>0) {
            listview.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // The FRIGOTRANS type gets its own item layout, matching the "jobs" label set above.
            final int itemLayout = customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS ? R.layout.item_consignment_ft : R.layout.item_consignment;
            // Each adapter click passes a filter, and the shipments screen replaces the current
            // container content on the "shipments" back-stack entry, so Back returns here.
            consignmentsAdapter = new ConsignmentsAdapter(itemLayout, (filter) -> {
                FragmentManager fragmentManager = getParentFragmentManagerOwn();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(getContainerId(fragmentManager), ShipmentsFragment.newInstance(tour.getUniqueId(), tourStop, filter, tourStop.getNumConsignments2Show(), enabled), "shipments")
                        .addToBackStack("shipments").commit();
            }, customerShipmentType);
            listview.setAdapter(consignmentsAdapter);
            listview.setNestedScrollingEnabled(false);
            listview.setVisibility(View.VISIBLE);
            if(btn_all_shipments!=null) btn_all_shipments.setVisibility(View.GONE);
        } else if(btn_all_shipments!=null) {
            btn_all_shipments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start shipments view
                    FragmentManager fragmentManager = getParentFragmentManagerOwn();
                    // The button opens the same screen with an empty filter.
                    fragmentManager.beginTransaction()
                            .replace(getContainerId(fragmentManager), ShipmentsFragment.newInstance(tour.getUniqueId(), tourStop, "", tourStop.getNumConsignments2Show(), enabled), "shipments")
                            .addToBackStack("shipments")
                            .commit();
                }
            });
            btn_all_shipments.setVisibility(View.VISIBLE);
            if(listview!=null) listview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // fill in data
        bindData();
    }

    /**
     * Null arguments keep the current tour or stop, so callers can update just one of them.
     */
    public void updateData(Tour tour, TourStop tourStop) {
        if(tour!=null) this.tour = tour;
        if(tourStop!=null) this.tourStop = tourStop;
        bindData();
    }

    /**
     * Without a stop or a consignment list, nothing is rebound and the previous totals stay on
     * screen.
     */
    private void bindData() {
        if (tourStop!=null && tourStop.getConsignments()!=null) {
            List<Consignment> consignments = tourStop.getConsignments();

            setTextIfNotNull(tvSumAll, consignments.size());

            int sumAllShipments = 0;
            int sumOpenShipments = 0;
            int sumOpenConsignments = 0;

            // calc all shipments
            for (Consignment consignment : consignments) {
                if (consignment.getShipments() != null) {
                    sumAllShipments += consignment.getShipments().size();
                }
            }

            // calc open consignments/shipments (status 0 = open)
            for (Consignment consignment : consignments) {
                boolean consignmentIsOpen = false;
                if (consignment.getShipments() != null) {
                    for (Shipment shipment : consignment.getShipments()) {
                        if (shipment.getStatus() == 0) {
                            sumOpenShipments++;
                            consignmentIsOpen = true;
                        }
                    }
                }
                if (consignmentIsOpen) sumOpenConsignments++;
            }

            setTextIfNotNull(tvSumAllShipments, sumAllShipments);
            setTextIfNotNull(tvSumOpen, sumOpenConsignments);
            setTextIfNotNull(tvSumOpenShipments, sumOpenShipments);

            // The adapter exists only in list mode, so in button mode only the totals are updated.
            if (consignmentsAdapter != null)
                consignmentsAdapter.updateConsignments(consignments);

        }
    }

    private void setTextIfNotNull(TextView tv, int count) {
        if (tv != null) tv.setText(String.valueOf(count));
    }

    /**
     * When nested, the parent fragment's manager is used, so the shipments screen replaces the
     * parent's container instead of one inside this fragment.
     */
    private FragmentManager getParentFragmentManagerOwn() {
        return getParentFragment() != null ? getParentFragment().getFragmentManager() : getFragmentManager();
    }

    /**
     * R.id.container wins whenever it holds a fragment, R.id.container2 is used only otherwise,
     * and -1 comes back when neither holds one.
     */
    private int getContainerId(FragmentManager fragmentManager) {
        int containerId = fragmentManager.findFragmentById(R.id.container2) != null ? R.id.container2 : -1;
        containerId = fragmentManager.findFragmentById(R.id.container) != null ? R.id.container : containerId;
        return containerId;
    }

    public void onEventMainThread(ShipmentEvent event) {
        // Events arriving before a tour stop is known are ignored.
        if(event==null || tourStop ==null) return;

        final Shipment shipmentFromEvent = event.getShipment();
        List<Consignment> consignments = tourStop.getConsignments();

        if(consignments==null) return;

        for (Consignment consignment : consignments) {
            List<Shipment> shipments = consignment.getShipments();
            if(shipments==null) continue;

            // ListIterator.set swaps the element without a structural change, so replacing a
            // shipment while iterating does not disturb the loop.
            for(ListIterator<Shipment> it = shipments.listIterator(); it.hasNext(); ) {
                Shipment shipment = it.next();
                // Ids are compared ignoring case. The break leaves only the inner loop, so other
                // consignments are still searched, and bindData runs once per match.
                if(shipmentFromEvent.getUniqueId().equalsIgnoreCase(shipment.getUniqueId())) {
                    // keep the type of the existing shipment
                    if(shipmentFromEvent.getType()!=shipment.getType()) shipmentFromEvent.setType(shipment.getType());
                    it.set(shipmentFromEvent); // if shipment found, update it
                    bindData();
                    break;
                }
            }
        }
    }

}
