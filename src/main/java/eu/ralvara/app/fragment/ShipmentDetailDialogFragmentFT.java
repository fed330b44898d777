/*
 * Shows one shipment in a dialog where the driver can edit its barcode and chamber, pick a status,
 * attach up to three photos, and then send or cancel an acknowledgement. The factory fills the
 * fields, onCreateDialog finds the views, and updateUI renders everything from mShipment,
 * mPossibleStates and the pending mStatus2Set. updateUI runs again when the status picker calls
 * setStatus and when a ShipmentEvent for the same shipment arrives on the EventBus. Barcode and
 * chamber edits go to the database at once through ShipmentsHelperFT.changeShipment. Sending
 * builds a "Doc" record, wraps it in a DriverAction and passes it to the hosting
 * ServiceConnectedActivity. Both send and cancel report to the result callback and dismiss the
 * dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.adapter.ChecklistItemPhotoViewHolder;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.app.helper.ShipmentsHelperFT;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

/**
 * Implements IShipmentStatusCallback so ShipmentSetErrorDialogFragment can hand a chosen status
 * back through setStatus, and OnValuesChangedListener so the photo view holder can store values on
 * its checklist item.
 */
public class ShipmentDetailDialogFragmentFT extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback, ChecklistAdapter.OnValuesChangedListener {

    private TextView mShipmentDescription = null;
    private TextView mShipmentLISjob = null;
    private TextView mLabelNVE = null;
    private Button mShipmentBarcode = null;
    private TextView mLabelChamber = null;
    private Button mShipmentChamber = null;
    private TextView mShipmentDelivery = null;
    private TextView mShipmentVpe = null;
    private TextView mShipmentTempMin = null;
    private TextView mShipmentTempMax = null;
    private TextView mTvStopTempRange = null;
    private View mStatePicsWrapper = null;
    private ChecklistItemPhotoViewHolder mStatePicsViewholder = null;
    private ChecklistItem mChecklistItemStatePics = null;
    private Button mBtnState = null;
    private Button mBtnSendAck = null;
    private Button mBtnCancelAck = null;
    /**
     * Receives the outcome: (true, false) after the ack is sent, (false, false) after a cancel.
     */
    private ISelectedShipmentResultCallback		mCallBackOnResult;
    /**
     * Status picked in this dialog but not yet sent; null means the shipment's stored status is
     * used. A value of 4 makes isShipmentNotFound true.
     */
    private Integer								mStatus2Set = null;
    private Shipment                            mShipment = null;
    private TourStop                            mTourStop = null;
    private String								mTourUniqueId = null;
    private ShipmentStates                      mPossibleStates = null;
    /**
     * When false, the barcode, status and send buttons are disabled and the chamber button is too;
     * cancel stays usable.
     */
    private boolean                             mAreConsigmentsReady = false;
    /**
     * Chamber used when the shipment stores none (empty product unit), both for display and for
     * the extData written by the edit and send paths.
     */
    private String                              mDefaultShipmentChamber = null;
    private String                              mStopTempRange = null;


    /**
     * With all values null, updateUI returns at its first guard, so the dialog shows only the
     * empty layout.
     */
    public static ShipmentDetailDialogFragmentFT	newInstance() {
        return newInstance(null, null, false, null, null, null, null, null, null);
    }


    /**
     * All values are kept in plain fields rather than fragment arguments, and updateUI reads them
     * in onCreateDialog, so they must be set before the dialog is shown.
     */
    public static ShipmentDetailDialogFragmentFT	newInstance(Shipment shipment, ShipmentStates possibleStates, boolean areConsigmentsReady, String defaultShipmentChamber,
                                                          String stopTempRange, TourStop tourStop, String tourUniqueId, Integer status2set, ISelectedShipmentResultCallback callbackOnResult) {
        ShipmentDetailDialogFragmentFT fragment = new ShipmentDetailDialogFragmentFT();
        fragment.setShipment(shipment, possibleStates, areConsigmentsReady, defaultShipmentChamber, stopTempRange, tourStop, tourUniqueId, status2set);
        fragment.setOnResultCallback(callbackOnResult);
        return fragment;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setOnResultCallback(ISelectedShipmentResultCallback callback) {
        mCallBackOnResult = callback;
    }


    /**
     * Only stores the values. If the dialog is already built, the views stay stale until updateUI
     * runs again from setStatus or a ShipmentEvent.
     */
    public void setShipment(Shipment shipment, ShipmentStates states, boolean areConsigmentsReady, String defaultShipmentChamber, String stopTempRange, TourStop tourStop,
                            String tourUniqueId, Integer status2set) {
        mStatus2Set = status2set;
        mShipment = shipment;
        mTourStop = tourStop;
        mTourUniqueId = tourUniqueId;
        mPossibleStates = states;
        mAreConsigmentsReady = areConsigmentsReady;
        mDefaultShipmentChamber = defaultShipmentChamber;
        mStopTempRange = stopTempRange;
    }


    /**
     * Called by the status picker. The choice is kept locally and only shown on the button; it is
     * not written until onSendAck.
     */
    @Override
    public void setStatus(int status) {
        mStatus2Set = status;
        updateUI();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onEventMainThread receives ShipmentEvent; the unregister in onDestroy keeps
        // the bus from holding the fragment after it is destroyed.
        EventBus.getDefault().register(this);
        setCancelable(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Call cancel function independent from the origin
        onCancelAck(null);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_shipment_details_ft, null);

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setView(view)
                .setCancelable(false)
                .create();

        // Every view field is assigned only here. updateUI null-checks each one, so calling it
        // before this point is harmless.
        if (view != null) {
            mShipmentDescription = view.findViewById(R.id.description);
            mShipmentLISjob = view.findViewById(R.id.auftrag);
            mLabelNVE = view.findViewById(R.id.barcode_label);
            mShipmentBarcode = view.findViewById(R.id.barcode);
            mLabelChamber = view.findViewById(R.id.chamber_label);
            mShipmentChamber = view.findViewById(R.id.chamber);
            mShipmentDelivery = view.findViewById(R.id.delivery);
            mShipmentVpe = view.findViewById(R.id.vpe);
            mShipmentTempMin = view.findViewById(R.id.temp_min);
            mShipmentTempMax = view.findViewById(R.id.temp_max);
            mTvStopTempRange = view.findViewById(R.id.temp_in_stop);
            mStatePicsWrapper = view.findViewById(R.id.status_pics);
            // The holder reports photo values back through this fragment's listener methods.
            mStatePicsViewholder = new ChecklistItemPhotoViewHolder(mStatePicsWrapper, this, null);
            // A PICTURE-type checklist item that exists only to collect the state photos. Its ref
            // id, set in updateUI, is the key under which the photos are uploaded in onSendAck or
            // deleted in onCancelAck.
            mChecklistItemStatePics = ChecklistItem.createInstance("state_pics", 0, getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_shipment_fotodok), ChecklistItem.ValueType.PICTURE, null, false, null);
            mChecklistItemStatePics.setMaxEntries(3);
            mStatePicsViewholder.onBind(mChecklistItemStatePics, mAreConsigmentsReady, false);
            mBtnState = view.findViewById(R.id.status);
            mBtnSendAck = view.findViewById(R.id.sendAck);
            mBtnCancelAck = view.findViewById(R.id.cancelAck);
            // First render, placed after all views are found so each null check passes.
            updateUI();
        }

        return dialog;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Checklistentries handling
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onValueChanged(ChecklistItem checklistItem, String value) {
    }


    @Override
    public void onValueChanged(ChecklistItem checklistItem, String newValue, boolean userTyped) {
    }


    @Override
    public boolean onValueUpdated(ChecklistItem checklistItem, String value) {
        // Stores the value on the item and returns the helper's result to the caller.
        return ChecklistItemHelper.setChecklistItemValue(checklistItem, value, null);
    }


    @Override
    public void on2ValuesChanged(ChecklistItem checklistItem, String selectedValue, String selectedData) {
        // Same as onValueUpdated with an extra data value; the helper's result is dropped.
        ChecklistItemHelper.setChecklistItemValue(checklistItem, selectedValue, selectedData);
    }


    @Override
    public void onValuesChanged() {
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Extdata stringify helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean need2SetDefaultChamber(String preservedChamber) {
        // Example: stored "" with default "2" gives true; stored "1" gives false whatever the
        // default is; an empty default always gives false.
        return (StringUtils.isEmpty(preservedChamber)) && (!StringUtils.isEmpty(mDefaultShipmentChamber));
    }


    /**
     * Returns extData XML with one SeqNo entry, or null when there is nothing to write. An
     * explicit setChamber wins; otherwise the default is used only when the shipment stores no
     * chamber.
     */
    private String buildDefaultChamberExtData(String preservedChamber, String setChamber) {
        // Explicitly given seq_no data takes precedence
        if (setChamber != null) {
            // For example, onSendAck passes "0" for a not-found shipment, which writes SeqNo "0"
            // even if a chamber is stored.
            FvDataList flv = new FvDataList.Builder("extData")
                    .insertString("SeqNo", setChamber)
                    .toFvList();
            return FvDataXmlStreamer.streamLight(flv);
        }

        // Handle shipment default chamber
        if (need2SetDefaultChamber(mShipment.getProductUnit())) {
            FvDataList flv = new FvDataList.Builder("extData")
                    .insertString("SeqNo", mDefaultShipmentChamber)
                    .toFvList();
            return FvDataXmlStreamer.streamLight(flv);
        }
        // A null result means changeShipment gets no extData for the chamber.
        return null;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isShipmentNotFound() {
        // The null check must come first, because comparing a null Integer with 4 unboxes it and
        // throws.
        return (mStatus2Set != null) && (mStatus2Set == 4);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // UI handling
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateUI() {
        // Nothing can be rendered until setShipment has supplied both the shipment and its
        // possible states.
        if ((mShipment == null) || (mPossibleStates == null)) {
            return;
        }
        // The pending status wins over the stored one, so the button shows the picked status
        // before it is sent.
        ShipmentState state = mPossibleStates.getState(mShipment.getType(), mStatus2Set != null ? mStatus2Set : mShipment.getStatus());

        // Description (displayed)
        if (mShipmentDescription != null) {
            mShipmentDescription.setText(mShipment.getProductName());
        }

        // LIS Job
        if (mShipmentLISjob != null) {
            mShipmentLISjob.setText(mShipment.getShipmentRef02());
        }

        // Barcode
        if (mLabelNVE != null) {
            mLabelNVE.setHint(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve) + ":");
        }
        if (mShipmentBarcode != null) {
            // A not-found shipment without a barcode shows "0", which matches the barcode
            // onSendAck sends in that case.
            if (StringUtils.isEmpty(mShipment.getProductBarcode()) && isShipmentNotFound()) {
                mShipmentBarcode.setText("0");
            }
            else {
                mShipmentBarcode.setText(mShipment.getProductBarcode());
            }
            mShipmentBarcode.setEnabled(mAreConsigmentsReady);
            // Listeners are set again on every render; each call replaces the previous listener.
            mShipmentBarcode.setOnClickListener(this::onScancodeClicked);
        }

        // Chamber
        if (mLabelChamber != null) {
            mLabelChamber.setHint(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.chamber) + ":");
        }
        if (mShipmentChamber != null) {
            String preservedChamber = mShipment.getProductUnit();
            // Precedence: "0" for not-found with no stored chamber, then the default chamber, then
            // the stored value.
            if (StringUtils.isEmpty(preservedChamber) && isShipmentNotFound()) {
                mShipmentChamber.setText("0");
            }
            else if (need2SetDefaultChamber(preservedChamber)) {
                mShipmentChamber.setText(mDefaultShipmentChamber);
            }
            else {
                mShipmentChamber.setText(preservedChamber);
            }
            // The chamber can be changed only on loading shipments, and only when consignments are
            // ready.
            mShipmentChamber.setEnabled(mAreConsigmentsReady ? (mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING) : false);
            mShipmentChamber.setOnClickListener(this::onChamberClicked);
        }

        // Delivery address
        if (mShipmentDelivery != null) {
            // Plain string concatenation, so a null part appears as the text "null".
            mShipmentDelivery.setText(
                    mShipment.getName1() + "\n" +
                            mShipment.getName2() + "\n" +
                            mShipment.getCountry() + " " + mShipment.getZIP() + " " + mShipment.getTown());
        }

        // Pallet type
        if (mShipmentVpe != null) {
            mShipmentVpe.setText(mShipment.getPalletType());
        }

        // Temperatures
        if (mShipmentTempMin != null) {
            mShipmentTempMin.setText(mShipment.getTempMin() + " °C ");
        }
        if (mShipmentTempMax != null) {
            mShipmentTempMax.setText(" " + mShipment.getTempMax() + " °C");
        }
        if (mTvStopTempRange != null) {
            mTvStopTempRange.setText(mStopTempRange != null ? mStopTempRange : "");
        }

        // Reference id of the state photos
        if (mStatePicsWrapper != null) {
            if ((mStatePicsViewholder != null) && (mChecklistItemStatePics != null)) {
                // Builds the ref id from an optional order prefix, the barcode and a suffix chosen
                // by type. For example, order "A1", barcode "123" and loading give "A1_123_30_6".
                // It is recomputed on each render, so a barcode arriving through an event changes
                // the key.
                String prefix = ((mTourStop != null) && (mTourStop.getAuftragNr1() != null)) ? mTourStop.getAuftragNr1() + "_" : "";
                String seqNo = (mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING) ? "_30_6" : "_32_6";
                mChecklistItemStatePics.setRefId(prefix + mShipment.getProductBarcode() + seqNo);
            }
        }

        // Status Button
        if (mBtnState != null) {
            // A missing state or a resource id of 0 falls back to the "unknown state" text.
            int stringResId = state != null ? state.getStringResId() : 0;
            String sStatus = stringResId != 0 ? getContext().getString(stringResId) :
                    getContext().getString(com.solmetor.lib_string_res.R.string.haecker_shipment_state_unknown);
            mBtnState.setText(sStatus);
            // With no state, 0 is passed, which selects the grey color.
            int resId = getStatusColor(state != null ? state.getUiState() : 0);
            mBtnState.setTextColor(getResources().getColor(resId));
            mBtnState.setEnabled(mAreConsigmentsReady);
            mBtnState.setOnClickListener(this::onSetStatus);
        }

        // Button "send ack"
        if (mBtnSendAck != null) {
            mBtnSendAck.setEnabled(mAreConsigmentsReady);
            mBtnSendAck.setOnClickListener(this::onSendAck);
        }

        // Button "cancel"
        if (mBtnCancelAck != null) {
            // Cancel is not gated on mAreConsigmentsReady, so the dialog can always be closed.
            mBtnCancelAck.setOnClickListener(this::onCancelAck);
        }
    }


    /**
     * Maps 2 to alarm and 1 to ok; every other value, including 0, gives grey.
     */
    private int getStatusColor(int uiState) {
        switch (uiState) {
            case 2:
                return R.color.content_alarm;

            case 1:
                return R.color.content_ok;
        }
        return R.color.content_darkgrey;
    }


    /**
     * Opens a text editor prefilled with the current barcode. Accepting writes the new barcode to
     * the database at once, without waiting for the ack.
     */
    private void onScancodeClicked(View view) {
        if (mShipment != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve_edit));

            LayoutInflater inflater = LayoutInflater.from(getContext());
            final EditText input = (EditText) inflater.inflate(R.layout.view_edittext, null);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(mShipment.getProductBarcode());
            builder.setView(input);
            builder.setPositiveButton(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.dialog_accept_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If nothing was picked and the shipment has no status, the type's ok state
                    // becomes the pending status through setStatus, which also refreshes the
                    // button.
                    if ((mStatus2Set == null) && (mShipment.getStatus() == 0)) {
                        setStatus(mPossibleStates.getOkState(mShipment.getType()).getRealState());
                    }
                    // Sends "0" as the status argument when the shipment already has a status, and
                    // null otherwise.
                    String status = mShipment.getStatus() != 0 ? "0" : null;
                    String barcode = input.getText().toString();
                    // A not-found shipment gets no default-chamber extData here.
                    String extData = !isShipmentNotFound() ? buildDefaultChamberExtData(mShipment.getProductUnit(), null) : null;
                    ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getUniqueId(), status, barcode, extData, mShipment.getConnectedShipmentDbId());
                    // The linked shipment receives the same barcode and extData with status "0",
                    // and the tour refresh flag is raised.
                    if (mShipment.getConnectedShipmentId() != null) {
                        // Update the connected shipment as well
                        ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getConnectedShipmentDbId(), "0", barcode, extData, null);
                        ShipmentsHelperFT.bNeedTourRefresh = true;
                    }
                }
            });
            builder.setNegativeButton(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.dialog_abort), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes only this edit dialog; the detail dialog stays open.
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }


    /**
     * Offers the fixed choices "1" and "2". The chosen one is written at once as SeqNo extData,
     * with the same status rule and linked-shipment update as the barcode editor.
     */
    private void onChamberClicked(View view) {
        if (mShipment != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_select_chamber));

            final String[] chambers = {"1", "2"};
            builder.setItems(chambers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index of the tapped entry in chambers, so it selects "1" or
                    // "2".
                    FvDataList flv = new FvDataList.Builder("extData")
                            .insertString("SeqNo", chambers[which])
                            .toFvList();
                    String extData = FvDataXmlStreamer.streamLight(flv);
                    String status = mShipment.getStatus() != 0 ? "0" : null;
                    ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getUniqueId(), status, null, extData, mShipment.getConnectedShipmentDbId());
                    if (mShipment.getConnectedShipmentId() != null) {
                        // Update the connected shipment as well
                        ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getConnectedShipmentDbId(), "0", null, extData, null);
                        ShipmentsHelperFT.bNeedTourRefresh = true;
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Opens the status picker with the pending status (0 if none) and this fragment as the
     * callback. The picker's result comes back through setStatus.
     */
    private void onSetStatus(View view) {
        DialogFragment dialgFrag =
                ShipmentSetErrorDialogFragment.newInstance(
                        mShipment,
                        mPossibleStates,
                        mDefaultShipmentChamber,
                        mStatus2Set != null ? mStatus2Set : 0,
                        this, // setStatus-callback
                        true);

        dialgFrag.show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }


    /**
     * Shared by the cancel button and onCancel, which passes a null view. When ready, a toast
     * shows the stored state, meaning any pending status is discarded. It then deletes the photos,
     * reports (false, false) and dismisses.
     */
    private void onCancelAck(View view) {
        if ((mShipment != null) && (mPossibleStates != null) && mAreConsigmentsReady) {
            ShipmentState state = mPossibleStates.getState(mShipment.getType(), mShipment.getStatus());
            String sStatus = (state != null) && (state.getStringResId() != 0) ? getContext().getString(state.getStringResId()) :
                    getContext().getString(com.solmetor.lib_string_res.R.string.haecker_shipment_state_unknown);
            Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_ack_not_sent_state) + " " + sStatus, Toast.LENGTH_LONG).show();
        }

        // Without a ref id there is no key to delete files under.
        if ((mChecklistItemStatePics != null) && (!StringUtils.isEmpty(mChecklistItemStatePics.getRefId()))) {
            // The file manager is looked up by name at runtime. If it returns null, the deletion
            // is skipped.
            IFileSendMgr fiSeMgr = (IFileSendMgr)Runtime.getComponent("FiSeMgr");
            if (fiSeMgr != null) {
                // Remove files on cancelling the ack dialog
                fiSeMgr.deleteFiles(mChecklistItemStatePics.getRefId());
            }
        }
        if (mCallBackOnResult != null) {
            mCallBackOnResult.onResultSelectedShipment(false, false);
        }
        // Dismisses after the callback, so the receiver runs while the dialog is still attached.
        dismiss();
    }


    /**
     * Checks the data, writes the status to the database, uploads the photos, sends the ack, then
     * notifies and dismisses. If a check fails, it shows a toast and returns before anything is
     * written or sent.
     */
    private void onSendAck(View view) {
        if (mShipment != null) {
            String barcode = mShipment.getProductBarcode();
            // Falls back to the default chamber if none is stored. The ack below sends this
            // chamber.
            String chamber = StringUtils.isEmpty(mShipment.getProductUnit()) ? mDefaultShipmentChamber : mShipment.getProductUnit(); // If no value from frontend give the default value to database
            int status = mShipment.getStatus();
            String seqNo = null;
            String newBarcode = null;
            // A pending status replaces the stored one. For a not-found shipment an empty barcode
            // becomes "0", and the chamber and SeqNo are forced to "0".
            if (mStatus2Set != null) {
                status = mStatus2Set;

                // Special handling due to shipment not found
                if (isShipmentNotFound()) {
                    if (StringUtils.isEmpty(barcode)) {
                        barcode = "0";
                        newBarcode = "0";
                    }
                    chamber = "0";
                    seqNo = "0";
                }
            }

            // Check barcode and chamber set
            if (mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING) {
                if (StringUtils.isEmpty(barcode) ||
                        (status == 0) ||
                        (StringUtils.isEmpty(chamber))) {
                    // Empty barcode, status not set or empty chamber detected
                    Toast.makeText(getActivity(),
                            getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_load_data_missing),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (mShipment.getType() == Shipment.SHIPMENT_TYPE_UNLOADING) {
                if (StringUtils.isEmpty(barcode) ||
                        (status == 0)) {
                    // Empty barcode or status not set detected
                    Toast.makeText(getActivity(),
                            getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_unload_data_missing),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Update database with barcode/status and set chamber if needed
            String extData = buildDefaultChamberExtData(mShipment.getProductUnit(), seqNo);
            // newBarcode stays null except for a not-found shipment with an empty barcode, so only
            // that case overwrites the stored barcode.
            ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getUniqueId(), Integer.toString(status), newBarcode, extData, mShipment.getConnectedShipmentDbId());
            // The linked shipment is updated only when a barcode was substituted above.
            if (newBarcode != null) {
                if (mShipment.getConnectedShipmentId() != null) {

                    // Update the connected shipment as well
                    ShipmentsHelperFT.changeShipment(getActivity(), mShipment.getConnectedShipmentDbId(), "0", newBarcode, extData, null);
                    ShipmentsHelperFT.bNeedTourRefresh = true;
                }
            }

            // Send files to server
            if (mChecklistItemStatePics != null) {
                // The upload uses the same ref id key that onCancelAck deletes under.
                IFileSendMgr fiSeMgr = (IFileSendMgr)Runtime.getComponent("FiSeMgr");
                if (fiSeMgr != null) {
                    // Initiate file upload
                    fiSeMgr.sendFiles(mChecklistItemStatePics.getRefId()).size();
                }
            }

            // Send ack to server
            FvDataList flv = new FvDataList.Builder("Doc")
                    .insertString("170", mShipment.getConnectedStopId())	// connected stop id
                    .insertString("171", barcode)		// NVE
                    .insertString("172", chamber)		// chamber
                    .insertString("174", Integer.toString(status - 1))		// shipment status
                    .insertString("175", mShipment.getPackageItem())		// package item
                    .toFvList();
            String sDoc = FvDataXmlStreamer.streamLight(flv);
            Driver driver = Application.getInstance().getDriver();
            DriverAction action = new DriverAction(driver.getUniqueId(), DriverAction.Type.SEND_SHIPMENT_ACK, mShipment.getUniqueId(), "6", sDoc);

            // Indicate a confirmation first time after last tour update --> expect chamber set by user
            if ((mTourStop != null) && (StringUtils.isEmpty(mTourStop.getDefaultShipmentChamber()))) {
                action.setValue3(mTourUniqueId);
            }
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(action));
            Toast.makeText(getActivity(),
                    getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_ack_sent),
                    Toast.LENGTH_LONG).show();
            // Runs after the message is built, so the check above still saw the stop empty.
            // Storing the chamber here means later acks on this stop leave value3 unset.
            if ((mTourStop != null) && (StringUtils.isEmpty(mTourStop.getDefaultShipmentChamber()))) {
                // First time after tour update --> stop is changed locally
                mTourStop.setDefaultShipmentChamber(chamber);
            }
            if (mCallBackOnResult != null) {
                mCallBackOnResult.onResultSelectedShipment(true, false);
            }
            dismiss();
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Eventbus handling
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onEventMainThread(ShipmentEvent event) {
        if (event != null && mShipment != null && event.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {
            // Keep the locally known shipment type
            if (event.getShipment().getType() != mShipment.getType()) {
                event.getShipment().setType(mShipment.getType());
            }
            mShipment = event.getShipment();
            updateUI(); // Update UI if a status update is received and displayed shipment is affected
        }
    }
}
