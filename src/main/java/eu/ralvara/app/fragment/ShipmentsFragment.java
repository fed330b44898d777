/*
 * Shows the shipments of one tour stop, or of a window of its consignments, in RecyclerViews with
 * total and open counts, and reacts to bus events and barcode scans. Arguments from newInstance
 * are read in onCreate, views are bound in onViewCreated, and updateUi refills adapters and
 * counters from the current tourStop on start and after events. A TourEvent swaps in the fresh
 * stop or pops the stop screen. A ShipmentEvent swaps one shipment in place and then either
 * redraws or requests the whole tour. A scan is matched against the shown shipments and, by view
 * type and state, opens a detail, error, reset or add dialog or sends a DriverAction.
 * selectedShipment and the two add-dialog fields carry state between scans and are cleared by the
 * dialog result callbacks.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ConsignmentsAdapter;
import eu.ralvara.app.adapter.ShipmentsAdapter;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.helper.ShipmentsHelperFT;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Passes itself as the result callback to the detail and add dialogs it creates, so their results
 * arrive in onResultSelectedShipment and onResultAddShipment, which reset the scan state held in
 * this fragment.
 */
public class ShipmentsFragment extends EventBusFragment implements ISelectedShipmentResultCallback, AddShipmentDialogFragmentFT.IAddShipmentResultCallback
{
    // Switch zum Anlegen von Mehrmengen (Leclerc, Nagel) automatisch ohne Nachfrage
    private boolean mAutoAddShip4UnkownBarcodes = false;

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use these same
     * constants or the arguments are silently lost.
     */
    private final static String			ARG_TOURSTOP 						= "tourStop";
    private final static String			ARG_ENABLED			 				= "enabled";
    private final static String			ARG_NUM_CONSIGNMENTS 				= "numConsignments";
    private final static String			ARG_SELECTED_CONSIGNMENT_UNIQUE_ID	= "selectedConsignmentUniqueId";
    private final static String			ARG_TOUR_UNIQUE_ID					= "tourUniqueId";

    // Number of open Shipments, used to check for changes that require Gui refresh
    private int mOpenShipmentsLastCount = 0;
    /**
     * Map from status to number of shipments over every consignment of the stop, taken at the last
     * ShipmentEvent that ran the change check. It is null until the first such check and is
     * compared with the next tally to decide whether a UI refresh is requested.
     */
    private Map<Integer, Integer> mNumShipmentsPerStateLastCheck = null;
    /**
     * Tracks the fragment lifecycle by hand in the callbacks below, so the barcode handler can
     * drop scans unless the fragment is at least STARTED.
     */
    private LifecycleState lifecycleState = LifecycleState.INITIALIZED;
    // Sound
    private SoundPool                   soundPool;

    /**
     * Set when a row is tapped, when a known barcode is scanned, or by the error dialog path.
     * While set, a scanned barcode that matches no shown shipment is assigned to this shipment.
     * onClickMehrmenge and onResultSelectedShipment clear it.
     */
    private Shipment                	selectedShipment;			// Shows the "selected" shipment (used to open dialogs with values); read from barcode
    private TourStop						tourStop;

    /**
     * Matches incoming TourEvents to this fragment and is handed to dialogs and tour requests. It
     * becomes an empty string when the key is missing, but stays null when the fragment has no
     * arguments bundle at all.
     */
    private String						tourUniqueId;
    /**
     * Unique id of the first consignment of the shown window; getViewConsignments starts the
     * window at this consignment.
     */
    private String						selectedConsignmentUniqueId;
    /**
     * Length of the consignment window. A value of 0 or less shows every consignment of the stop
     * and hides rvConsignments. It defaults to 1 when the argument is absent.
     */
    private int							numConsignments;
    private boolean						enabled;

    private TextView headline;
    // Consignment section
    private ConsignmentsAdapter         consignmentsAdapter;
    // Shipment section
    private ShipmentsAdapter			shipmentsAdapter;
    private TextView					sumAllShipments;
    private TextView					sumOpenShipments;
    /**
     * Add button and auto-add switch, shown or hidden by initBtnMehrmenge; either may be absent
     * from the layout, which is why every use checks for null first.
     */
    private Button                      btn_mehrmenge;
    private Switch                      sw_mehrmenge;

    // Sound
    private int soundIdBeepPositive;
    /**
     * Handles returned by SoundPool.load in onCreate; they are only valid for the pool created
     * there, which onDestroy releases.
     */
    private int soundIdBeepNegative;
    private int soundIdBeepCancel;

    /**
     * Puts every value into the arguments bundle rather than into fields, so the data survives the
     * fragment being re-created by the framework; onCreate reads it back. tourStop travels as a
     * Serializable.
     */
    public static ShipmentsFragment newInstance(String tourUniqueId, TourStop tourStop, String selectedConsignmentUniqueId, int numConsignments, boolean enabled) {
        ShipmentsFragment fragment = new ShipmentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOUR_UNIQUE_ID, tourUniqueId);
        args.putSerializable(ARG_TOURSTOP, tourStop);
        args.putString(ARG_SELECTED_CONSIGNMENT_UNIQUE_ID, selectedConsignmentUniqueId);
        args.putInt(ARG_NUM_CONSIGNMENTS, numConsignments);
        args.putBoolean(ARG_ENABLED, enabled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so all state
     * must come from the arguments bundle set by newInstance.
     */
    public ShipmentsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleState = LifecycleState.CREATED;

        if (getArguments() != null) {
            tourUniqueId = getArguments().getString(ARG_TOUR_UNIQUE_ID, "");
            tourStop = (TourStop) getArguments().getSerializable(ARG_TOURSTOP);
            selectedConsignmentUniqueId = getArguments().getString(ARG_SELECTED_CONSIGNMENT_UNIQUE_ID);
            // Without the key, the window length defaults to one consignment.
            numConsignments = getArguments().getInt(ARG_NUM_CONSIGNMENTS, 1);
            enabled = getArguments().getBoolean(ARG_ENABLED);
        }

        // Pool of up to 10 concurrent streams on the notification stream. load works
        // asynchronously, so a sound played before its loading has finished stays silent.
        soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        soundIdBeepPositive = soundPool.load(getActivity(), R.raw.beep_positive, 1);
        soundIdBeepNegative = soundPool.load(getActivity(), R.raw.beep_negative, 1);
        soundIdBeepCancel = soundPool.load(getActivity(), R.raw.beep_cancel, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleState = LifecycleState.DESTROYED;

        // Frees the pool's native resources; soundPool and the sound ids must not be used after
        // this point.
        soundPool.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shipments, container, false);
    }

    /**
     * Binds views and builds both adapters. It runs after onCreate, so tourStop and
     * numConsignments are already read from the arguments here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a stop, the view type falls back to VIEW_TYPE_NA, which selects the generic
        // layouts and the generic detail dialog.
        Shipment.CustomerShipmentType customerShipmentType = Shipment.CustomerShipmentType.VIEW_TYPE_NA;
        if (tourStop != null) {
            customerShipmentType = tourStop.getCustomerShipmentType();
        }

        headline = view.findViewById(R.id.headline);

        final RecyclerView rvConsignments = view.findViewById(R.id.rvConsignments);
        if (rvConsignments != null) {
            // The consignment list only appears for a window (numConsignments > 0). Otherwise it
            // is hidden and consignmentsAdapter stays null, which updateUi checks before using it.
            if (numConsignments > 0) {
                rvConsignments.setLayoutManager(new LinearLayoutManager(view.getContext()));
                rvConsignments.setNestedScrollingEnabled(false);

                int consignmentsItemLayout = R.layout.item_consignment_small;
                if (customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                    consignmentsItemLayout = R.layout.item_consignment_small_ft;
                }
                consignmentsAdapter = new ConsignmentsAdapter(consignmentsItemLayout, null, customerShipmentType);
                rvConsignments.setAdapter(consignmentsAdapter);
            } else {
                rvConsignments.setVisibility(View.GONE);
            }
        }

        Shipment.CustomerShipmentType shipmentType = customerShipmentType; // lambda-access to local var
        RecyclerView rvShipments = view.findViewById(R.id.rvShipments);
        rvShipments.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // A row click delivers a shipment uniqueId. It is resolved against the whole stop,
        // remembered as selectedShipment and opened in the detail dialog that matches the view
        // type. Only the generic fallback dialog is created without this fragment as its callback.
        shipmentsAdapter = new ShipmentsAdapter((uniqueId) -> {
            if (tourStop != null) {
                Shipment shipment = findShipmentByUniqueId(uniqueId);
                if (shipment != null) {
                    selectedShipment = shipment;
                    if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                        final DialogFragment dlg = ShipmentDetailDialogFragmentFT.newInstance(shipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, null, this);
                        // Every detail dialog uses the tag "dialog-shipment-details", which the
                        // scan handler and closeShipmentDetailsDialog use to find an open one.
                        dlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                        final DialogFragment dlg = ShipmentDetailDialogFragmentLc.newInstance(shipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, tourUniqueId, null, this);
                        dlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN) {
                        final DialogFragment dlg = ShipmentDetailDialogFragmentHM.newInstance(shipment, tourStop.getPossibleShipmentStates(), this);
                        dlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_BODE) {
                        final DialogFragment dlg = ShipmentDetailDialogFragmentBo.newInstance(shipment, tourStop.getPossibleShipmentStates(), this);
                        dlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL) {
                        final DialogFragment dlg = ShipmentDetailDialogFragmentNagel.newInstance(shipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop, tourUniqueId, null, this);
                        dlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else {
                        final DialogFragment dlg = ShipmentDetailDialogFragment.newInstance(shipment, tourStop.getPossibleShipmentStates());
                        dlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    }
                }
            }
        }, customerShipmentType, getContext());
        rvShipments.setAdapter(shipmentsAdapter);

        sumAllShipments = view.findViewById(R.id.sum_all_shipments);
        sumOpenShipments = view.findViewById(R.id.sum_open_shipments);

        btn_mehrmenge = view.findViewById(R.id.btn_mehrmenge);
        sw_mehrmenge = view.findViewById(R.id.sw_mehrmenge);
        // Must run after btn_mehrmenge and sw_mehrmenge are looked up, since it only configures
        // views it finds.
        initBtnMehrmenge(customerShipmentType);
    }

    /**
     * FRIGOTRANS shows the add button only when the stop's add type is LOADING. LECLERC_SCAN and
     * NAGEL show the button and the auto-add switch for LOADING or UNLOADING. Every other case
     * hides the button and the switch. The early returns skip that hiding. tourStop must be
     * non-null for the three types checked.
     */
    private void initBtnMehrmenge(final Shipment.CustomerShipmentType shipmentType) {
        // Every view setup starts with auto-add off, matching the unchecked state the switch is
        // given below.
        mAutoAddShip4UnkownBarcodes = false;
        if (btn_mehrmenge != null)
        {
            if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS)
            {
                if (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING)
                {
                    btn_mehrmenge.setVisibility(View.VISIBLE);
                    btn_mehrmenge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickMehrmenge(shipmentType);
                        }
                    });
                    // Skips the hiding code at the end of the method; only the button is
                    // configured for this type.
                    return;
                }
            }
            else if ((shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) ||
                    (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL)) // LC und Nagel
            {
                if ((tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) || (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_UNLOADING))
                {
                    btn_mehrmenge.setVisibility(View.VISIBLE);
                    btn_mehrmenge.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.lc_add_shipment));
                    btn_mehrmenge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickMehrmenge(shipmentType);
                        }
                    });
                    // Switch
                    if (sw_mehrmenge != null)
                    {
                        sw_mehrmenge.setVisibility(View.VISIBLE);
                        sw_mehrmenge.setChecked(mAutoAddShip4UnkownBarcodes);
                        // The switch writes straight into mAutoAddShip4UnkownBarcodes, which the
                        // barcode handler reads when a code matches no shipment.
                        sw_mehrmenge.setOnCheckedChangeListener((compoundButton, isChecked) -> mAutoAddShip4UnkownBarcodes = isChecked);
                    }
                    return;
                }
            }

            // Reached for any other view type or add type; the switch below is hidden in the same
            // case.
            btn_mehrmenge.setVisibility(View.GONE);
        }
        if (sw_mehrmenge != null)
        {
            sw_mehrmenge.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an empty placeholder shipment with status 0 and the stop's add type, then opens the
     * matching add dialog. The dialog is kept in mAddShipmentDlgFT or mAddShipmentDlgLc so later
     * scans can feed their barcode into it. selectedShipment is cleared first, so an unknown scan
     * reaches the add-dialog branch instead of being assigned to an earlier selection.
     */
    private void onClickMehrmenge(final Shipment.CustomerShipmentType shipmentType) {
        selectedShipment = null;
        if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            Shipment shipment = new Shipment();
            shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
            shipment.setType(tourStop.getAddShipmentType());
            shipment.setUniqueId("MM");
            shipment.setShipmentRef01(null);
            shipment.setProductName(null);
            shipment.setStatus(0);
            shipment.setProductBarcode(null);
            shipment.setShipmentRef02(null);
            shipment.setProductUnit(null);
            shipment.setName1(null);
            shipment.setName2(null);
            shipment.setCountry(null);
            shipment.setZIP(null);
            shipment.setTown(null);
            shipment.setPalletType(null);
            shipment.setTempMin(null);
            shipment.setTempMax(null);

            // Keeping this reference is what routes later unknown scans to setAddShipmentNVE until
            // onResultAddShipment clears it.
            mAddShipmentDlgFT = AddShipmentDialogFragmentFT.newInstance(shipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, null, this);
            mAddShipmentDlgFT.show(getActivity().getSupportFragmentManager(), "dialog-addShipment");
        }
        else if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN ||
                (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL)) // Leclerc oder Nagel
        {
            Shipment shipment = new Shipment();
            shipment.setCustomerShipmentType(shipmentType);
            shipment.setType(tourStop.getAddShipmentType());
            shipment.setUniqueId("bc_");
            shipment.setShipmentRef01(null);
            shipment.setProductName(null);
            shipment.setStatus(0);
            shipment.setProductBarcode(null);
            shipment.setShipmentRef02(null);
            shipment.setProductUnit(null);
            shipment.setName1(null);
            shipment.setName2(null);
            shipment.setCountry(null);
            shipment.setZIP(null);
            shipment.setTown(null);
            shipment.setPalletType(null);
            shipment.setTempMin(null);
            shipment.setTempMax(null);

            mAddShipmentDlgLc = AddShipmentDialogFragmentLc.newInstance(shipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, tourUniqueId, this);
            mAddShipmentDlgLc.show(getActivity().getSupportFragmentManager(), "dialog-addShipment");
        }
    }

    /**
     * Linear search over every consignment of the stop, not only the shown window, comparing
     * uniqueId exactly. It returns the first match, or null when there is no stop or no match.
     */
    private Shipment findShipmentByUniqueId(String shipmentUniqueId)
    {
        if (tourStop != null) {
            for (final Consignment consignment: Common.nonNullCollection(tourStop.getConsignments())) {
                for (final Shipment shipment: Common.nonNullCollection(consignment.getShipments())) {
                    if (shipment.getUniqueId().equals(shipmentUniqueId)) {
                        return shipment;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleState = LifecycleState.STARTED;
        // Rebuilds lists and counters from tourStop each time the fragment becomes visible.
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Falls back to CREATED, so the scan handler's isAtLeast(STARTED) check fails while the
        // fragment is stopped.
        lifecycleState = LifecycleState.CREATED;
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleState = LifecycleState.RESUMED;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A paused fragment goes back to STARTED, which still passes the scan handler's check.
        lifecycleState = LifecycleState.STARTED;
    }

    /**
     * Does nothing until tourStop and its consignment list exist. It sets the headline, derives
     * the consignment window and its flattened shipments, pushes both into the adapters and writes
     * the total and open counts. mOpenShipmentsLastCount becomes the baseline the ShipmentEvent
     * handler compares against.
     */
    private void updateUi() {
        if (tourStop != null && tourStop.getConsignments() != null) {
            Shipment.CustomerShipmentType customerShipmentType = Shipment.CustomerShipmentType.VIEW_TYPE_NA;
            if (tourStop != null) {
                customerShipmentType = tourStop.getCustomerShipmentType();
            }

            // FRIGOTRANS and LECLERC_SCAN label the stop by item number; HARTMANN, BODE and NAGEL
            // use the stop label name; any other type shows the consignments label with the item
            // number.
            if (customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                headline.setText(getString(com.solmetor.lib_string_res.R.string.label_stop) + " " + tourStop.getItemNo());
            } else if (customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                headline.setText(getString(com.solmetor.lib_string_res.R.string.label_stop) + " " + tourStop.getItemNo());
            } else if (customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN) {
                headline.setText(getString(com.solmetor.lib_string_res.R.string.label_stop) + " " + tourStop.getStopLabelName());
            } else if (customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_BODE) {
                headline.setText(getString(com.solmetor.lib_string_res.R.string.label_stop) + " " + tourStop.getStopLabelName());
            } else if (customerShipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL) {
                headline.setText(getString(com.solmetor.lib_string_res.R.string.label_stop) + " " + tourStop.getStopLabelName());
            } else {
                headline.setText(getString(com.solmetor.lib_string_res.R.string.consignments) + ": " + tourStop.getItemNo());
            }

            final List<Consignment> viewConsignments = getViewConsignments(tourStop.getConsignments());
            // The consignment adapter exists only when a window is configured, so both conditions
            // guard the update.
            if (numConsignments > 0 && consignmentsAdapter != null) {
                consignmentsAdapter.updateConsignments(viewConsignments);
            }

            final ShipmentStates shipmentStates = tourStop.getPossibleShipmentStates();
            final List<Shipment> viewShipments = getViewShipments(viewConsignments);
            shipmentsAdapter.updateShipments(viewShipments, shipmentStates);
            sumAllShipments.setText(String.valueOf(viewShipments.size()));
            // Counted over the shown window only, the same scope the ShipmentEvent handler later
            // recounts.
            mOpenShipmentsLastCount = countOpenShipments(viewShipments);
            sumOpenShipments.setText(String.valueOf(mOpenShipmentsLastCount));
        }
    }

    /**
     * With a positive numConsignments, returns up to numConsignments consignments starting at the
     * one whose uniqueId equals selectedConsignmentUniqueId. For example, with 5 consignments, the
     * selected one at index 3 and numConsignments 4, endIdx is min(7, 5) = 5, giving indices 3 and
     * 4. An unknown id gives an empty list. Otherwise the stop's whole list is returned.
     */
    private List<Consignment> getViewConsignments(final List<Consignment> consignments)
    {
        if (numConsignments > 0) {
            int startIdx = -1;
            final ListIterator<Consignment> it = consignments.listIterator();
            while(it.hasNext()) {
                // nextIndex is read before next(), so it is the index of the consignment about to
                // be returned.
                final int nextIdx = it.nextIndex();
                final Consignment consignment = it.next();
                if (consignment.getUniqueId().equals(selectedConsignmentUniqueId)) {
                    startIdx = nextIdx;
                    break;
                }
            }
            if (startIdx >= 0) {
                int endIdx = Math.min(startIdx + numConsignments, consignments.size());
                // subList returns a view backed by the stop's list, not a separate copy.
                return tourStop.getConsignments().subList(startIdx, endIdx);
            }
            return new ArrayList<>();
        }

        return tourStop.getConsignments();
    }

    /**
     * Flattens the shipments of the given consignments into one new list, in consignment order,
     * for the adapter, the counters and the barcode lookup.
     */
    private List<Shipment> getViewShipments(final List<Consignment> viewConsignments)
    {
        final List<Shipment> viewShipments = new ArrayList<>();
        for (final Consignment consignment: viewConsignments) {
            viewShipments.addAll(consignment.getShipments());
        }

        return viewShipments;
    }

    /**
     * A shipment counts as open only when its status is exactly 0.
     */
    private int countOpenShipments(final List<Shipment> viewShipments)
    {
        int sumOpenShipments = 0;
        for (final Shipment shipment: viewShipments) {
            if (shipment.getStatus() == 0) {
                sumOpenShipments++;
            }
        }

        return sumOpenShipments;
    }

    /**
     * Reacts only to events for this fragment's tour. For any tour status other than 999, it looks
     * up this stop in the new tour by uniqueId. If found, the copy replaces tourStop and the view
     * redraws. If not, the details dialog closes and the back stack is popped up to and including
     * the "tourstop" entry. Status 999 pops the same way, but only when the back stack has
     * entries.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TourEvent tourEvent) {
        if (tourEvent.getTour() != null && tourUniqueId.equals(tourEvent.getTour().getUniqueId())) {
            if (tourEvent.getTour().getStatus() != 999) {
                final Iterator<?> it = Common.nonNullIterable(tourEvent.getTour().getStops()).iterator();
                TourStop tmp = null;
                while(it.hasNext()) {
                    tmp = (TourStop) it.next();
                    if (tmp.getUniqueId().equals(tourStop.getUniqueId())) {
                        break;
                    }
                    // Reset after every mismatch, so tmp is non-null after the loop only when the
                    // break fired on a matching stop.
                    tmp = null;
                }

                if (tmp != null) {
                    tourStop = tmp;
                    updateUi(); // update tourStop's shipment state
                } else {
                    closeShipmentDetailsDialog();
                    // POP_BACK_STACK_INCLUSIVE also removes the "tourstop" entry itself, leaving
                    // the screen below it.
                    getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } else if (getFragmentManager().getBackStackEntryCount() > 0) {
                closeShipmentDetailsDialog();
                getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public String getStopUniqueId () {
        return tourStop != null ? tourStop.getUniqueId() : null;
    }

    /**
     * Replaces the matching shipment (uniqueId, case-insensitive) in the stop, keeping the stored
     * type if the incoming one differs. If the open count of the shown window crosses zero, it
     * requests the whole tour and returns without redrawing. Otherwise it tallies shipments per
     * status over the stop, flags tourStop for refresh when the tally changed, and calls updateUi.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(ShipmentEvent shipmentEvent) {
        boolean bRedrawAll = false;
        if ((shipmentEvent != null) && (tourStop != null)) {
            final Shipment shipment = shipmentEvent.getShipment();

            final List<Consignment> consignments = tourStop.getConsignments();
            if (consignments != null) {
                boolean bReplaceShipment = false;
                for (final Consignment consignment : consignments) {
                    final List<Shipment> shipments = consignment.getShipments();
                    if (shipments != null) {
                        final ListIterator<Shipment> it = shipments.listIterator();
                        while (it.hasNext()) {
                            final Shipment next = it.next();
                            if (shipment.getUniqueId().equalsIgnoreCase(next.getUniqueId())) {
                                if (shipment.getType() != next.getType()) {
                                    // The stored type wins over the type carried by the event.
                                    shipment.setType(next.getType());
                                }
                                // ListIterator.set swaps the element inside the stop's own list,
                                // so updateUi and later lookups see the new object.
                                it.set(shipment);

                                // Check whether the number of open shipments changed between zero and non-zero
                                if (mOpenShipmentsLastCount <= 1)
                                {
                                    // Counted after it.set, so the new status is included. Like
                                    // mOpenShipmentsLastCount from updateUi, this covers only the
                                    // shown consignment window.
                                    int openShips = countOpenShipments(getViewShipments(getViewConsignments(consignments)));
                                    // Only run while the last count was 0 or 1. Replacing one
                                    // shipment moves the count by at most one, so only from these
                                    // values can it reach or leave zero.
                                    if (mOpenShipmentsLastCount != openShips)
                                    {
                                        // For example, last 1 and new 0 forces a full redraw, and
                                        // so does last 0 and new 1; last 1 and new 2 does not.
                                        if ((mOpenShipmentsLastCount == 0) || (openShips == 0)) {
                                            bRedrawAll = true;  // Update All
                                        }
                                    }
                                }
                                // Only the first matching shipment is replaced; the flag makes the
                                // outer loop stop as well.
                                bReplaceShipment = true;
                                break;
                            }
                        }
                    }

                    if (bReplaceShipment) {
                        break;
                    }
                }

                // Check for changes
                if (!bRedrawAll && !tourStop.isRefreshUiRequested()) {
                    // Skipped when a full redraw is coming or a refresh is already requested.
                    // Unlike the open count above, this tally covers every consignment of the
                    // stop, e.g. {0: 3, 2: 1} for three open shipments and one with status 2.
                    boolean bStatesChanged = false;
                    Map<Integer, Integer> mapNumShipmentsPerState = new HashMap<>();
                    for (final Consignment consignment : consignments) {
                        final List<Shipment> shipments = consignment.getShipments();
                        if (shipments != null && (shipments.size() > 0)) {
                            for (final Shipment tmp : shipments) {
                                // A missing status starts at 1; an existing one is incremented, so
                                // the map holds exact counts per status.
                                Integer numShipments = mapNumShipmentsPerState.get(tmp.getStatus());
                                if (numShipments == null) {
                                    mapNumShipmentsPerState.put(tmp.getStatus(), 1);
                                } else {
                                    mapNumShipmentsPerState.put(tmp.getStatus(), (numShipments + 1));
                                }
                            }
                        }
                    }

                    // If last check is null but this list is not --> draw
                    if (mNumShipmentsPerStateLastCheck == null) {
                        // No earlier tally: any non-empty tally counts as a change.
                        if (mapNumShipmentsPerState.size() > 0) {
                            bStatesChanged = true;
                        }
                    } else if (mapNumShipmentsPerState.size() == 0) {
                        // Map has items but this one has not
                        if (mNumShipmentsPerStateLastCheck.size() > 0) {
                            bStatesChanged = true;
                        }
                    } else if (mapNumShipmentsPerState.size() == mNumShipmentsPerStateLastCheck.size()) {
                        // Check each item
                        for (final Integer key : mNumShipmentsPerStateLastCheck.keySet()) {
                            // Sizes are equal here, so if every old key has the same count in the
                            // new map the two maps are equal; a key missing from the new map marks
                            // a change.
                            boolean bOk = false;
                            Integer shipsSum = mapNumShipmentsPerState.get(key);
                            if (shipsSum != null && mNumShipmentsPerStateLastCheck.get(key).equals(shipsSum)) {
                                bOk = true;
                            }
                            if (!bOk) {
                                bStatesChanged = true;
                                break;
                            }
                        }
                    } else {
                        // A different number of distinct statuses always means the distribution
                        // changed.
                        bStatesChanged = true;
                    }

                    // Schreib Aktuelle Zählers in letzte
                    mNumShipmentsPerStateLastCheck = mapNumShipmentsPerState;

                    // The tally is stored before this test, so the next event compares against it.
                    // This class never clears the refresh flag; while it stays set, later events
                    // skip the tally entirely.
                    if (bStatesChanged) {
                        // Set flag to request a UI refresh
                        tourStop.setRefreshUiRequested(true);
                    }
                }
            }
        }

        // Force Tour Refresh
        if (bRedrawAll) {
            // Request Tour
            final ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            // Asks the bound service for a fresh copy of the tour with an empty reply handler, so
            // the reply is not used here. A new tour replaces tourStop only through
            // onEventMainThread(TourEvent).
            if (activity != null) {
                Message request = MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, tourUniqueId));
                activity.sendMessage(request, (reply) -> {}, 30_000L);
            }

            // Returns without updateUi, so the view keeps its old content until a new tour
            // arrives.
            return;
        }
        updateUi();
    }

    /**
     * Counts shipments with status 0 over every consignment of the stop, skipping null lists;
     * unlike countOpenShipments it ignores the consignment window.
     */
    private int calcNumOpenShipments()
    {
        int count = 0;

        final List<Consignment> consignments = tourStop.getConsignments();
        if (consignments != null) {
            for (final Consignment consignment : consignments) {
                final List<Shipment> shipments = consignment.getShipments();
                if (shipments != null) {
                    for (final Shipment shipment : shipments) {
                        if (shipment.getStatus() == 0) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    // Returns ext data with the stop's default chamber if the given unit is empty and a default chamber exists
    private String buildDefaultChamberExtData(final String loaderCode)
    {
        // Builds an "extData" list whose SeqNo is the stop's default chamber and streams it to a
        // string with FvDataXmlStreamer.streamLight. In every other case it returns null, and
        // callers pass that null on as the ext data.
        if (StringUtils.isEmpty(loaderCode) && !StringUtils.isEmpty(tourStop.getDefaultShipmentChamber())) {
            FvDataList fvList = new FvDataList.Builder("extData")
                    .insertString("SeqNo", tourStop.getDefaultShipmentChamber())
                    .toFvList();

            return FvDataXmlStreamer.streamLight(fvList);
        }

        return null;
    }

    /**
     * Ignores scans unless the fragment is at least STARTED, has a stop and receives a non-empty
     * code, and refuses them while the stop's consignments are not ready. A code matching a shown
     * shipment is handled by the UI state of its status. An unmatched code goes to
     * selectedShipment first, then to an open add dialog, and is otherwise reported as unknown or
     * used to auto-open an add dialog.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(BarcodeScannedEvent barcodeScannedEvent)
    {
        // Only STARTED (3) and RESUMED (4) pass; DESTROYED ranks 1, so a destroyed fragment never
        // handles scans.
        if (!lifecycleState.isAtLeast(LifecycleState.STARTED) || tourStop == null) {
            return;
        }
        if (TextUtils.isEmpty(barcodeScannedEvent.getBarcode())) {
            return;
        }

        // Stopp / Packstück wurde noch nicht in Besitz genommen
        if (!tourStop.getAreConsignmentsReady())
        {
            String msg = "Packstück kann nicht bearbeitet werden. Stopp im Status: " + tourStop.getStateText();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            return;
        }

        final String newBarcode = barcodeScannedEvent.getBarcode();

        // Find shipment based on barcode
        final List<Shipment> shipments = getViewShipments(getViewConsignments(tourStop.getConsignments()));
        final ShipmentStates shipmentStates = tourStop.getPossibleShipmentStates();
        // Only the shown consignment window is searched, so a code that belongs to a consignment
        // outside it falls through to the no-match branches.
        Shipment shipperScanned = findShipmentByScancode(shipments, newBarcode);
        // 1. If a shipment was recognized based on barcode, show shipment-details-dialog
        if (shipperScanned != null) {
            // Just show error message if other dialogs are opened
            if (mAddShipmentDlgFT != null || mAddShipmentDlgLc != null)
            {
                // While an add dialog is open, a code that already belongs to a shipment is
                // refused with a message and not passed to the dialog.
                Toast.makeText(getActivity(), "Gescannte NVE ist bereits für ein anderes Packstück vergeben.", Toast.LENGTH_LONG).show();
                return;
            }
            // With a different shipment selected, a code belonging to another shipment is refused;
            // scanning the selected shipment's own code passes.
            if (selectedShipment != null && !selectedShipment.getUniqueId().equals(shipperScanned.getUniqueId())) {
                Toast.makeText(getActivity(), "Gescannte NVE ist bereits für ein anderes Packstück vergeben.", Toast.LENGTH_LONG).show();
                return;
            }

            // The state is looked up by the shipment's type and current status; without a defined
            // state the scan is refused.
            ShipmentState shipmentState = shipmentStates.getState(shipperScanned.getType(), shipperScanned.getStatus());
            if (shipmentState == null) {
                Toast.makeText(getActivity(), "Statusfehler - Packstück kann nicht gescannt werden", Toast.LENGTH_LONG).show();
                return;
            }
            // UI state 0 handles the shipment; 1 plays the negative beep and shows the error
            // dialog; 2 asks for a reset, except for LECLERC_SCAN and NAGEL stops, which get the
            // error dialog. Any other value does nothing.
            if (shipmentState.getUiState() == 0) {
                // Frigotrans: show shipment dialog
                if (shipperScanned.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                    selectedShipment = shipperScanned;
                    // A shipment still at status 0 is preset to the real state of its type's OK
                    // state; otherwise null is passed to the dialog.
                    ShipmentState shipmentOkState = shipmentStates.getOkState(shipperScanned.getType());
                    Integer shipmentStatus = null;
                    if (selectedShipment.getStatus() == 0 && shipmentOkState != null) {
                        shipmentStatus = shipmentOkState.getRealState();
                    }
                    // An existing details dialog is reused and given the new status instead of
                    // opening a second one with the same tag.
                    final DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                    if (dlg == null) {
                        final DialogFragment newDlg = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, shipmentStatus, this);
                        newDlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else {
                        ((ShipmentDetailDialogFragmentFT) dlg).setStatus(shipmentStatus);
                        getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);
                    }
                } else if ((shipperScanned.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) ||
                        (shipperScanned.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL)) { //Leclerc, Nagel
                    selectedShipment = shipperScanned;
                    ShipmentState shipmentOkState = shipmentStates.getOkState(shipperScanned.getType());
                    Integer shipmentStatus = null;
                    if (selectedShipment.getStatus() == 0 && shipmentOkState != null) {
                        shipmentStatus = shipmentOkState.getRealState();
                    }
                    final DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                    if (dlg == null) {
                        final DialogFragment newDlg = ShipmentDetailDialogFragmentLc.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, tourUniqueId, shipmentStatus, this);
                        newDlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else {
                        ((ShipmentDetailDialogFragmentLc) dlg).setStatus(shipmentStatus);
                        getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);
                    }
                } else {
                    // Types without a scan dialog update the shipment directly. Status 0 becomes
                    // the OK state's real state, any other status is sent unchanged, and the
                    // default chamber goes along only when the shipment has no product unit.
                    String extDataVal = buildDefaultChamberExtData(shipperScanned.getProductUnit());
                    final ShipmentState shipmentState1 = shipmentStates.getOkState(shipperScanned.getType());
                    
                    int statusID = shipperScanned.getStatus();
                    if (shipperScanned.getStatus() == 0 && shipmentState1 != null) {
                        statusID = shipmentState1.getRealState();
                    }
                    Driver driver = Application.getInstance().getDriver();
                    // The barcode argument is null because the scanned code already matches this
                    // shipment.
                    DriverAction action = new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, shipperScanned.getUniqueId(), Integer.toString(statusID), null, null, extDataVal);
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(action));
                }
                // The positive beep plays for every UI-state-0 path, after the dialog or action.
                soundPool.play(soundIdBeepPositive, 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (shipmentState.getUiState() == 1) {
                // Show error
                soundPool.play(soundIdBeepNegative, 1.0f, 1.0f, 0, 0, 1.0f);
                showShipmentSetErrorDialog(shipperScanned, shipmentStates);
            } else if (shipmentState.getUiState() == 2) {
                // Ask for reset (Leclerc, Nagel: show error)
                if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN ||
                        tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL) {
                    soundPool.play(soundIdBeepNegative, 1.0f, 1.0f, 0, 0, 1.0f);
                    showShipmentSetErrorDialog(shipperScanned, shipmentStates);
                } else {
                    // Other stops get the cancel beep and a confirmation dialog before the
                    // shipment is reset.
                    soundPool.play(soundIdBeepCancel, 1.0f, 1.0f, 0, 0, 1.0f);
                    showShipmentConfirmResetDialog(shipperScanned);
                }
            }
        } else if (selectedShipment != null) {
            // 2. No shipment with this barcode, but a shipment is selected: assign the barcode to it
            if (StringUtils.isEmpty(selectedShipment.getProductBarcode())) {
                // Only a selected shipment without a barcode takes the scanned code directly,
                // without asking.
                if (selectedShipment.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                    ShipmentState shipmentOkState = shipmentStates.getOkState(selectedShipment.getType());
                    Integer shipmentStatus = null;
                    if (selectedShipment.getStatus() == 0 && shipmentOkState != null) {
                        shipmentStatus = shipmentOkState.getRealState();
                    }
                    String extDataVal = buildDefaultChamberExtData(selectedShipment.getProductUnit());
                    // For FRIGOTRANS the new code goes through ShipmentsHelperFT.changeShipment,
                    // then the details dialog is shown or updated with the preset status.
                    ShipmentsHelperFT.changeShipment(getActivity(),selectedShipment.getUniqueId(), null, newBarcode, extDataVal, selectedShipment.getConnectedShipmentDbId());
                    //for connected shipments (happens on loading)
                    if (selectedShipment.getConnectedShipmentId() != null) {
                        // The connected shipment gets the same code and ext data, with status "0".
                        ShipmentsHelperFT.changeShipment(getActivity(),selectedShipment.getConnectedShipmentDbId(), "0", newBarcode, extDataVal, null);
                        ShipmentsHelperFT.bNeedTourRefresh = true; //tour reload needed to get correct connected shipment ids again
                    }

                    final DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                    if (dlg == null) {
                        final DialogFragment newDlg = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, shipmentStatus, this);
                        newDlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else {
                        ((ShipmentDetailDialogFragmentFT) dlg).setStatus(shipmentStatus);
                        getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);
                    }
                } else {
                    // All customers (except Frigotrans)
                    String extDataVal = buildDefaultChamberExtData(selectedShipment.getProductUnit());
                    final ShipmentState shipmentState2 = shipmentStates.getOkState(selectedShipment.getType());

                    int statusID = selectedShipment.getStatus();
                    if (selectedShipment.getStatus() == 0 && shipmentState2 != null) {
                        statusID = shipmentState2.getRealState();
                    }
                    Driver driver = Application.getInstance().getDriver();
                    // Unlike the known-code path, the new barcode is sent with the action, so the
                    // backend stores it on the selected shipment.
                    DriverAction action = new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, selectedShipment.getUniqueId(), Integer.toString(statusID), newBarcode, null, extDataVal);
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(action));
                }
            } else if (!selectedShipment.getProductBarcode().equals(newBarcode) && // changed or NVE vs. BC
                    (tourStop.getCustomerShipmentType() != Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) &&  // Leclerc
                    (tourStop.getCustomerShipmentType() != Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL)          // Nagel
                    )
            {
                //No Leclerc --> Override barcode for shipment
                new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                        .setMessage("Soll die NVE des aktuellen Packstücks überschrieben werden?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Runs only after the user confirms overwriting. FRIGOTRANS opens a
                            // details dialog if none is showing, then writes the code to the
                            // shipment and any connected shipment with status "0". Other types
                            // send a CHANGE_SHIPMENT_DATA action carrying the new code and the
                            // derived status.
                            public void onClick(DialogInterface dialog, int which) {
                                if (selectedShipment.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                                    final DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                                    if (dlg == null) {
                                        final ShipmentState shipmentState1 = shipmentStates.getOkState(selectedShipment.getType());

                                        int statusID = selectedShipment.getStatus();
                                        if (selectedShipment.getStatus() == 0 && shipmentState1 != null) {
                                            statusID = shipmentState1.getRealState();
                                        }
                                        // ShipmentsFragment.this is needed because plain this here
                                        // is the anonymous click listener.
                                        final DialogFragment newDlg = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, statusID, ShipmentsFragment.this);
                                        newDlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                                    }
                                    getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);
                                    String extDataVal = buildDefaultChamberExtData(selectedShipment.getProductUnit());
                                    ShipmentsHelperFT.changeShipment(getActivity(), selectedShipment.getUniqueId(), "0", newBarcode, extDataVal, selectedShipment.getConnectedShipmentDbId());
                                    //for connected shipments (happens on loading)
                                    if (selectedShipment.getConnectedShipmentId() != null)
                                    {
                                        ShipmentsHelperFT.changeShipment(getActivity(), selectedShipment.getConnectedShipmentDbId(), "0", newBarcode, extDataVal, null);
                                        ShipmentsHelperFT.bNeedTourRefresh = true; //tour reload needed to get correct connected shipment ids again
                                    }
                                } else {
                                    // All customer except Frigotrans
                                    // Send new shipment barcode to backend
                                    String extDataVal = buildDefaultChamberExtData(selectedShipment.getProductUnit());
                                    final ShipmentState shipmentState3 = shipmentStates.getOkState(selectedShipment.getType());
                                    int statusID = selectedShipment.getStatus();
                                    if (selectedShipment.getStatus() == 0 && shipmentState3 != null) {
                                        statusID = shipmentState3.getRealState();
                                    }
                                    Driver driver = Application.getInstance().getDriver();
                                    DriverAction action = new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, selectedShipment.getUniqueId(), Integer.toString(statusID), newBarcode, null, extDataVal);
                                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(action));
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        } else if ((mAddShipmentDlgFT != null) || (mAddShipmentDlgLc != null)) {
            // Mehrmenge für Frigotrans oder Leclerc
            if (mAddShipmentDlgFT != null)
            {
                // The FRIGOTRANS add dialog takes the code as is; the other path goes through
                // setBarcode4AddShipmentLc, which enforces a length limit.
                mAddShipmentDlgFT.setAddShipmentNVE(newBarcode);
            }
            else // Leclerc, Nagel
            {
                setBarcode4AddShipmentLc(newBarcode);
            }
        } else {
            // Barcode is not in list. First check if "mehrmenge" for frigotrans is possible
            soundPool.play(soundIdBeepNegative, 1.0f, 1.0f, 0, 0, 1.0f);
            // Unknown code with no selection and no add dialog: a negative beep, then a message
            // chosen by view type and add type.
            if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                if (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) {
                    // Here show hint for new shipment
                    String mehrmengenMsg = "Die NVE ist im aktuellen Stopp nicht enthalten. Bei Bedarf bitte eine Mehrmenge anlegen.";
                    Toast.makeText(getActivity(), mehrmengenMsg, Toast.LENGTH_LONG).show();
                } else {
                    String mehrmengenMsg = "Die NVE ist im aktuellen Stopp nicht enthalten.";
                    Toast.makeText(getActivity(), mehrmengenMsg, Toast.LENGTH_LONG).show();
                }
            } else if ((tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) ||  // Leclerc
            (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL)) {  //Nagel
                if ((tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) || (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_UNLOADING))
                {
                    // With auto-add on, an unknown code opens a new add dialog for a placeholder
                    // shipment and hands the code to it at once.
                    if (mAutoAddShip4UnkownBarcodes) {
                        // Shipment durch Scan-BC anlegen
                        Shipment shipment = new Shipment();
                        shipment.setCustomerShipmentType(tourStop.getCustomerShipmentType());
                        shipment.setType(tourStop.getAddShipmentType());
                        shipment.setUniqueId("bc_");
                        shipment.setShipmentRef01(null);
                        shipment.setProductName(null);
                        shipment.setStatus(0);
                        shipment.setProductBarcode(null);
                        shipment.setShipmentRef02(null);
                        shipment.setProductUnit(null);
                        shipment.setName1(null);
                        shipment.setName2(null);
                        shipment.setCountry(null);
                        shipment.setZIP(null);
                        shipment.setTown(null);
                        shipment.setPalletType(null);
                        shipment.setTempMin(null);
                        shipment.setTempMax(null);

                        mAddShipmentDlgLc = AddShipmentDialogFragmentLc.newInstance(shipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, tourUniqueId, this);
                        mAddShipmentDlgLc.show(getActivity().getSupportFragmentManager(), "dialog-addShipment");
                        // Assign barcode for addShipmentDlg
                        setBarcode4AddShipmentLc(newBarcode);
                    }
                    else // !mAutoAddShip4UnkownBarcodes
                    {
                        // Here show hint for new shipment
                        String mehrmengenMsg = "Die NVE ist im aktuellen Stopp nicht enthalten. Bei Bedarf bitte neu erfassen.";
                        Toast.makeText(getActivity(), mehrmengenMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String mehrmengenMsg = "Die NVE ist im aktuellen Stopp nicht enthalten.";
                    Toast.makeText(getActivity(), mehrmengenMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                // Any other view type gets the generic not-in-list message with the scanned code
                // appended.
                Toast.makeText(getActivity(), getString(com.solmetor.lib_string_res.R.string.msg_barcode_not_in_list) + " " + newBarcode, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Passes the code to the tracked add dialog only when it has at most 20 characters; a
     * 21-character code just shows a toast with the code. It does nothing without a tracked dialog
     * or with a null code.
     */
    private void setBarcode4AddShipmentLc(String barcode) {
        if (mAddShipmentDlgLc != null && barcode != null) {
            if (barcode.length() > 20) {
                String msg = getContext().getResources().getString(com.solmetor.lib_string_res.R.string.lc_add_shipment_bc_len) + " " + barcode;
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                return;
            }
            mAddShipmentDlgLc.setAddShipmentNVE(barcode);
        }
    }

    /**
     * Dismisses any open error and details dialogs, then shows a fresh details dialog with the
     * shipment's current status and the error dialog. For FRIGOTRANS, LECLERC_SCAN and NAGEL the
     * details dialog becomes the error dialog's status callback, and showDetailsFollowup is true
     * only for FRIGOTRANS. HARTMANN and BODE get a details dialog without a callback; any other
     * type gets none.
     */
    private void showShipmentSetErrorDialog(Shipment shipment, ShipmentStates shipmentStates) {
        DialogFragment setErrorDlg = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-seterror");
        if (setErrorDlg != null) {
            setErrorDlg.dismiss();
        }

        DialogFragment detailsDlg = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
        if (detailsDlg != null) {
            detailsDlg.dismiss();
        }

        // Selecting the shipment here means a later unmatched scan is assigned to it.
        selectedShipment = shipment;
        boolean showDetailsFollowup = false;
        ShipmentSetErrorDialogFragment.IShipmentStatusCallback detailsDlgFollowup = null;
        if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            showDetailsFollowup = true;
            final ShipmentDetailDialogFragmentFT detailsDlgFT = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, Integer.valueOf(shipment.getStatus()), this);
            detailsDlgFT.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
            detailsDlgFollowup = detailsDlgFT;
        } else if ((tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN)) { // Leclerc
            final ShipmentDetailDialogFragmentLc detailsDlgLc = ShipmentDetailDialogFragmentLc.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, tourUniqueId, Integer.valueOf(shipment.getStatus()), this);
            detailsDlgFollowup = detailsDlgLc;
            detailsDlgLc.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
        } else if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL) { // Nagel
            final ShipmentDetailDialogFragmentNagel detailsDlgNagel = ShipmentDetailDialogFragmentNagel.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop, tourUniqueId, Integer.valueOf(shipment.getStatus()), this);
            detailsDlgFollowup = detailsDlgNagel;
            detailsDlgNagel.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
        } else if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN) {
            ShipmentDetailDialogFragmentHM.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), this)
                    .show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
        } else if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_BODE) {
            ShipmentDetailDialogFragmentBo.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), this)
                    .show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
        }

        // Built with the stop's default chamber and the shipment's current status.
        final DialogFragment dlg = ShipmentSetErrorDialogFragment.newInstance(shipment, shipmentStates, tourStop.getDefaultShipmentChamber(), shipment.getStatus(), detailsDlgFollowup, showDetailsFollowup);

        dlg.show(getFragmentManager(), "dialog-shipment-seterror");
    }

    /**
     * LECLERC_SCAN and NAGEL stops never get a reset dialog. For other stops an already shown
     * reset dialog is dismissed first, so only one is ever open.
     */
    private void showShipmentConfirmResetDialog(Shipment shipment) {
        if ((tourStop.getCustomerShipmentType() != Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) &&  // Leclerc
                (tourStop.getCustomerShipmentType() != Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL)) { // Nagel
            DialogFragment resetDlg = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-confirm-reset");
            if (resetDlg != null) {
                resetDlg.dismiss();
            }

            final DialogFragment dlg = ShipmentConfirmResetDialogFragment.newInstance(shipment);

            dlg.show(getFragmentManager(), "dialog-shipment-confirm-reset");
        }
    }

    /**
     * Exact, case-sensitive comparison with the product barcode; the first match wins, and a
     * shipment without a barcode never matches.
     */
    private Shipment findShipmentByScancode(final List<Shipment> shipments, final String barcode)
    {
        for (final Shipment shipment: shipments) {
            if (barcode.equals(shipment.getProductBarcode())) {
                return shipment;
            }
        }

        return null;
    }

    /**
     * Dismisses the details dialog only when it is found by tag in the activity's fragment
     * manager, where the details dialogs are shown, and is visible.
     */
    private void closeShipmentDetailsDialog() {
        Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("dialog-shipment-details");
        if (dialog != null && dialog.isVisible()) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    /**
     * Clearing the selection means the next unmatched scan goes to an add dialog or is reported as
     * unknown instead of overwriting this shipment's code.
     */
    @Override
    public void onResultSelectedShipment(boolean confirmed, boolean reset) {
        //  selected shipment information is not used anymore after result
        selectedShipment = null;
    }

    /**
     * States are ranked by prio, and isAtLeast compares ranks. DESTROYED (1) ranks below CREATED
     * (2), so a destroyed fragment fails every check from CREATED up.
     */
    private enum LifecycleState {
        INITIALIZED(0), DESTROYED(1), CREATED(2), STARTED(3), RESUMED(4);
        private final int prio;

        LifecycleState(int prio) {
            this.prio = prio;
        }

        boolean isAtLeast(LifecycleState other) {
            return prio >= other.prio;
        }
    }

    // FT
    private AddShipmentDialogFragmentFT mAddShipmentDlgFT = null;

    /**
     * Clears both add-dialog references whatever completed is, so later unmatched scans no longer
     * go to an add dialog.
     */
    @Override
    public void onResultAddShipment(boolean completed) {
        mAddShipmentDlgFT = null;
        // LC
        mAddShipmentDlgLc = null;
    }

    /**
     * Set by onClickMehrmenge and by auto-add scans; while non-null, unmatched scans without a
     * selection feed their code into this dialog.
     */
    private AddShipmentDialogFragmentLc mAddShipmentDlgLc = null;

}
