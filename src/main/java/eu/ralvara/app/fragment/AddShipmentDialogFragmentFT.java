/*
 * Collects the data for an extra-quantity shipment at a tour stop in a dialog and sends it to the
 * service as a driver action. A factory or setShipment stores the shipment, its possible states,
 * the default chamber, the stop and the tour id on the instance. onCreateDialog finds the views,
 * sets up a photo checklist item and calls updateUI. Each picker (type and temperature, NVE,
 * chamber, customer, status) changes mShipment or mSelectedCustomer and then calls updateUI, which
 * redraws every view and enables saving only when all required data is present. Saving builds two
 * FvDataList payloads, streams them to XML, wraps them in a DriverAction sent through the hosting
 * ServiceConnectedActivity, sends the photos and reports true to the callback. Cancelling deletes
 * the photos and reports false.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ChecklistAdapter;
import eu.ralvara.app.adapter.ChecklistItemPhotoViewHolder;
import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Customer;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

import java.util.List;

/**
 * Acts as the status callback for ShipmentSetErrorDialogFragment and as the listener for the photo
 * row, so both report back into this fragment's fields. Every piece of state lives in instance
 * fields that the two factories fill directly.
 */
public class AddShipmentDialogFragmentFT extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback,
                                                                           ChecklistAdapter.OnValuesChangedListener {

    // for setting shipment, need possible states to know what to set default to when added
    private Shipment              mShipment = null;
    /**
     * Besides customers, the stop also supplies its sub type and consignments for choosing the
     * temperature list, and AuftragNr1 as the prefix of the photo reference id.
     */
    private TourStop              mTourStop = null;  // stop we are on to be able to get customers
    /**
     * Never read by the dialog itself; it is copied unchanged into the payload under
     * "tourUniqueId".
     */
    private String                mTourUniqueId = null;
    /**
     * Looked up by shipment type and status to label and colour the status button, and asked for
     * the OK state used as the default status once an NVE is set. updateUI draws nothing while
     * this is null.
     */
    private ShipmentStates        mPossibleStates = null;
    /**
     * Gates every editing control and the save button; when false, cancel is the only button that
     * stays enabled. The same flag also decides whether onCancelAdd shows its toast.
     */
    private boolean               mAreConsigmentsReady = false;
    /**
     * Used only while the shipment's own product unit is empty. It fills the chamber button and
     * the payload but is never written back into the shipment.
     */
    private String                mDefaultShipmentChamber = null;      // shipment chamber to preset from tour info
    /**
     * Only displayed. The type picker chooses its list from the stop's sub type and earlier
     * shipments, not from this string.
     */
    private String                mStopTempRange = null;               // the temp range shipments should be in at current stop
    /**
     * May be null. It receives false from onCancelAdd and true after a successful send.
     */
    private IAddShipmentResultCallback mCallBackOnResult;
    /**
     * Null until a row is picked in the customer list, and required for saving. It supplies the
     * LIS job, the address and every consignment id that goes into the payload.
     */
    private Customer              mSelectedCustomer;
    /**
     * Kept so that setAddShipmentNVE can close a manual edit dialog that is still open. Both of
     * its buttons clear the field.
     */
    private AlertDialog           mNveEditDlg;                         // edit box for NVE

    /**
     * PICTURE item with at most three entries. Its ref id groups the photo files, which the file
     * send manager deletes on cancel or sends on save.
     */
    private ChecklistItem mChecklistItemStatePics;
    /**
     * Created with this fragment as listener, so photo changes come back through onValueUpdated
     * and on2ValuesChanged.
     */
    private ChecklistItemPhotoViewHolder mStatePicsViewholder;
    private View mStatePicsWrapper;

    // values that are available in the type and temp selection list
    private static String[] mehrmengen      = {"1 Karton +15 - +25", "1 Karton +2 - +8", "1 Karton +2 - +25", "1 Palette +15 - +25", "1 Palette +2 - +8", "1 Palette +2 - +25", "Handelsware"};
    /**
     * The five arrays are parallel and indexed 0..6: each position gives the list label, the
     * product name, Tmin, Tmax and the pallet type. For example, index 4 gives "1 Palette +2 -
     * +8", "Mehrmenge +2 - +8", "2", "8" and "Palette".
     */
    private static String[] mehrmengenDescr = {"Mehrmenge +15 - +25", "Mehrmenge +2 - +8", "Mehrmenge +2 - +25", "Mehrmenge +15 - +25", "Mehrmenge +2 - +8", "Mehrmenge +2 - +25", "Mehrmenge Handelsware"};
    /**
     * Temperatures are kept as strings because getTempRangeFromShipment compares them by string
     * equality. The Handelsware row has empty strings instead.
     */
    private static String[] mehrmengenTmin  = {"15", "2", "2", "15", "2", "2", ""};
    private static String[] mehrmengenTmax  = {"25", "8", "25", "25", "8", "25", ""};
    /**
     * These values become the shipment's pallet type; buildAddShipContentString returns
     * "Handelsware" as it stands instead of building a range text.
     */
    private static String[] mehrmengenVPE   = {"Karton", "Karton", "Karton", "Palette", "Palette", "Palette", "Handelsware"};
    // index of those to show depending on stop temp range or previous shipments:
    private static int[] mehrmengen_idx_2to8   = {1,2,4,5,6};  // red
    /**
     * Each entry is a position in the parallel arrays. The list picked in onTypeAndTempClicked
     * decides which rows are offered, and the tapped position maps back through it.
     */
    private static int[] mehrmengen_idx_15to25 = {0,2,3,5,6};  // green
    /**
     * Holds the same seven positions as mehrmengen_idx_all, so a yellow stop offers every row.
     */
    private static int[] mehrmengen_idx_2to25  = {0,1,2,3,4,5,6};  // yellow
    private static int[] mehrmengen_idx_all  = {0,1,2,3,4,5,6};  // other temp ranges or unknown

    private TextView           mShipmentDescription;   // title and temprange
    private ImageButton        mBtnSelectDescription;  // spinner to select title and temp range
    private TextView           mShipmentLISjob;        // LIS job name
    /**
     * Labels only receive hint text in updateUI; the value itself sits in the button below.
     */
    private TextView            mLabelNVE;
    private Button             mShipmentBarcode;       // Button to show NVE and open dialog to edit
    private TextView            mLabelChamber;
    private Button             mShipmentChamber;       // chamber/unit
    private TextView           mShipmentVpe;           // type of PAL/KLT
    private TextView           mShipmentTempMin;       // temp range
    private TextView           mShipmentTempMax;
    private TextView           mTvStopTempRange;       // stop temp range
    private TextView           mShipmentDelivery;      // delivery address
    private ImageButton        mBtnSelectCustomer;     // spinner to select customer
    private Button             mBtnState;              // button and dialog to set state
    private Button             mBtnSaveAndSendAck;     // save shipment to comtags and send to server
    private Button             mBtnCancelAdd;          // cancel and close dialog


    // factory to create a new add shipment instance
    public static AddShipmentDialogFragmentFT newInstance() {
        return newInstance(null, null, false,  null, null, null, null, null, null);
    }

    /**
     * Stores the values on the new instance through setShipment and setOnResultCallback, not in an
     * arguments Bundle.
     */
    public static AddShipmentDialogFragmentFT newInstance(Shipment shipment,                 // shipment to show initially
                                                         ShipmentStates possibleStates, // possible states
                                                         boolean bConsignamentsAreReady,// if consignments are ready for action or not
                                                         String  defaultShipmentChamber, // shipment chamber from tour info
                                                         String  stopTempRange, // required stop temp range
                                                         TourStop tourStop,     // needed to get customers
                                                         String tourUniqueId,   // needed for sending ack
                                                         Integer consumedBarcodeParam_ignored,
                                                         IAddShipmentResultCallback listener) {
        AddShipmentDialogFragmentFT f = new AddShipmentDialogFragmentFT();
        f.setShipment(shipment, possibleStates, bConsignamentsAreReady, defaultShipmentChamber,
                      stopTempRange, tourStop, tourUniqueId, consumedBarcodeParam_ignored);
        f.setOnResultCallback(listener);
        return f;
    }

    public void setOnResultCallback(IAddShipmentResultCallback listener) {
        mCallBackOnResult = listener;
    }

    /**
     * Only assigns fields and does not redraw; calling it after the dialog exists takes effect at
     * the next updateUI.
     */
    public void setShipment(Shipment shipment, ShipmentStates possibleStates, boolean bConsignamentsAreReady, String defaultShipmentChamber,
                            String stopTempRange, TourStop tourStop, String tourUniqueId, Integer preTempRange) {
        mShipment = shipment;
        mTourStop = tourStop;
        mTourUniqueId = tourUniqueId;
        mPossibleStates = possibleStates;
        mAreConsigmentsReady = bConsignamentsAreReady;
        mDefaultShipmentChamber = defaultShipmentChamber;
        mStopTempRange = stopTempRange;
    }

    /**
     * Called back by the status dialog opened in onSetStatus. The redraw updates the status text
     * and colour and re-checks whether saving is allowed. mShipment must not be null here.
     */
    @Override
	public void setStatus(int statusValue)
    {
        mShipment.setStatus(statusValue);
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies its own cancelable flag to the dialog it shows, so back or
        // outside cancels still arrive in onCancel despite the builder's setCancelable(false).
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Sends a cancel through the same cleanup as the cancel button: photo deletion, callback
        // with false, dismiss.
        onCancelAdd(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent; the AlertDialog supplies the container through setView.
        View dlgView = View.inflate(getActivity(), R.layout.dialog_add_shipment_ft, null);

        Dialog dlg = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setView(dlgView)
                .setCancelable(false)
                .create();

        // Each lookup may leave a field null if the layout lacks that id, which is why updateUI
        // checks every view before using it.
        if (dlgView != null) {
            mShipmentDescription = dlgView.findViewById(R.id.description);
            mBtnSelectDescription = dlgView.findViewById(R.id.btn_select_title_and_temp);
            mShipmentLISjob = dlgView.findViewById(R.id.auftrag);
            mLabelNVE = dlgView.findViewById(R.id.barcode_label);
            mShipmentBarcode = dlgView.findViewById(R.id.barcode);

            mLabelChamber = dlgView.findViewById(R.id.chamber_label);
            mShipmentChamber = dlgView.findViewById(R.id.chamber);
            mShipmentVpe = dlgView.findViewById(R.id.vpe);
            mShipmentTempMin = dlgView.findViewById(R.id.temp_min);
            mShipmentTempMax = dlgView.findViewById(R.id.temp_max);
            mTvStopTempRange = dlgView.findViewById(R.id.temp_in_stop);
            mStatePicsWrapper = dlgView.findViewById(R.id.status_pics);
            mStatePicsViewholder = new ChecklistItemPhotoViewHolder(mStatePicsWrapper, this, null);
            // Builds the photo item with id "state_pics" and a localized title; its ref id is set
            // later in updateUI.
            mChecklistItemStatePics = ChecklistItem.createInstance(
                    "state_pics",
                    0,
                    getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_shipment_fotodok),
                    ChecklistItem.ValueType.PICTURE,
                    null,
                    false,
                    null);
            mChecklistItemStatePics.setMaxEntries(3);
            // Bound once here. Later ref id changes in updateUI modify this same item object
            // instead of binding it again.
            mStatePicsViewholder.onBind(mChecklistItemStatePics, mAreConsigmentsReady, false);

            mShipmentDelivery = dlgView.findViewById(R.id.delivery);
            mBtnSelectCustomer = dlgView.findViewById(R.id.btn_select_customer);
            mBtnState = dlgView.findViewById(R.id.status);
            mBtnSaveAndSendAck = dlgView.findViewById(R.id.saveAndSendAck);
            mBtnCancelAdd = dlgView.findViewById(R.id.cancelAdd);
            // Runs last, after every view is found, because it also attaches all the click
            // listeners.
            updateUI();
        }
        return dlg;
    }
    
    /**
     * Stores the new photo value through ChecklistItemHelper with no second value and returns the
     * helper's result to the view holder.
     */
    @Override
    public boolean onValueUpdated(ChecklistItem checklistItem, String value)
    {
        return ChecklistItemHelper.setChecklistItemValue(checklistItem, value, null);
    }

    /**
     * Passes both the previous and the new value on to the same helper.
     */
    @Override
    public void on2ValuesChanged(ChecklistItem checklistItem, String previousValue, String value)
    {
        ChecklistItemHelper.setChecklistItemValue(checklistItem, previousValue, value);
    }

    /**
     * Left empty: these notifications change nothing in this dialog.
     */
    @Override
    public void onValueChanged(ChecklistItem item, String value) {

    }

    @Override
    public void onValueChanged(ChecklistItem item, String value, boolean onChange) {

    }

    @Override
    public void onValuesChanged() {

    }

    // update displayed data:
    private boolean need2SetDefaultChamber(String shipmentChamber) {
        // True only when the shipment has no unit and a default exists. For example, a unit of ""
        // with a default of "2" gives true, and "2" is shown.
        return StringUtils.isEmpty(shipmentChamber) && !StringUtils.isEmpty(mDefaultShipmentChamber);
    }
    /**
     * Central redraw, called after every change. It does nothing unless both the shipment and the
     * possible states are set, and it reattaches each click listener on every call.
     */
    private void updateUI() {
        if (mShipment != null && mPossibleStates != null) {
            // May be null when no state matches; the status button then shows the unknown text in
            // grey.
            final ShipmentState mostOkState = mPossibleStates.getState(mShipment.getType(), mShipment.getStatus());

            if (mShipmentDescription != null) {
                // A null product name shows the prompt to pick a type instead.
                mShipmentDescription.setText(mShipment.getProductName() != null ?
                        mShipment.getProductName() : getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_select_type));
            }

            if (mBtnSelectDescription != null) {
                // The type, chamber and customer pickers need a loading shipment as well as
                // readiness; the NVE and status buttons need readiness only.
                mBtnSelectDescription.setEnabled(mAreConsigmentsReady && mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING);
                mBtnSelectDescription.setOnClickListener(this::onTypeAndTempClicked);
            }
            if (mShipmentLISjob != null) {
                // The LIS job comes from the chosen customer and shows "-" until one is picked.
                mShipmentLISjob.setText(mSelectedCustomer != null ? mSelectedCustomer.getConsignmentName() : "-");
            }

            if (mLabelNVE != null) {
                mLabelNVE.setHint(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve) + ":");
            }
            if (mShipmentBarcode != null) {
                mShipmentBarcode.setText(mShipment.getProductBarcode());
                mShipmentBarcode.setEnabled(mAreConsigmentsReady);
                mShipmentBarcode.setOnClickListener(this::onScancodeClicked);
            }
            if (mLabelChamber != null) {
                mLabelChamber.setHint(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.chamber) + ":");
            }
            if (mShipmentChamber != null) {
                final String shipmentChamber = mShipment.getProductUnit();
                // Shows the default chamber only for display; the shipment's unit stays empty
                // until the chamber picker writes it.
                if (need2SetDefaultChamber(shipmentChamber)) {
                    mShipmentChamber.setText(mDefaultShipmentChamber);
                } else {
                    mShipmentChamber.setText(shipmentChamber);
                }
                mShipmentChamber.setEnabled(mAreConsigmentsReady && mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING);
                mShipmentChamber.setOnClickListener(this::onChamberClicked);
            }

            if (mShipmentDelivery != null) {
                // Three lines are built: name, street, then country, zip and town separated by
                // spaces; null parts become empty strings.
                if (mSelectedCustomer != null) {
                    mShipmentDelivery.setText(
                            (mSelectedCustomer.getName1() != null ? mSelectedCustomer.getName1() : "") + "\n" +
                                    (mSelectedCustomer.getStreetAndNumber() != null ? mSelectedCustomer.getStreetAndNumber() : "") + "\n" +
                                    (mSelectedCustomer.getCountry() != null ? mSelectedCustomer.getCountry() : "") + " " +
                                    (mSelectedCustomer.getZip() != null ? mSelectedCustomer.getZip() : "") + " " +
                                    (mSelectedCustomer.getTown() != null ? mSelectedCustomer.getTown() : ""));
                } else {
                    mShipmentDelivery.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_select_customer));
                }
            }

            if (mBtnSelectCustomer != null) {
                mBtnSelectCustomer.setEnabled(mAreConsigmentsReady && mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING);
                mBtnSelectCustomer.setOnClickListener(this::onSelectCustomerClicked);
            }
            if (mShipmentVpe != null) {
                mShipmentVpe.setText(mShipment.getPalletType());
            }
            if (mShipmentTempMin != null) {
                // Appends " °C " to the stored string; a null temperature shows "-".
                mShipmentTempMin.setText(mShipment.getTempMin() != null ? mShipment.getTempMin() + " °C " : "-");
            }
            if (mShipmentTempMax != null) {
                mShipmentTempMax.setText(mShipment.getTempMax() != null ? mShipment.getTempMax() + " °C " : "-");
            }
            if (mTvStopTempRange != null) {
                // A null stop range shows an empty text rather than "null".
                mTvStopTempRange.setText(mStopTempRange == null ? "" : mStopTempRange);
            }

            if (mStatePicsWrapper != null && mStatePicsViewholder != null && mChecklistItemStatePics != null) {
                // set barcode and auftrag name and postfix
                final String auftrNo = (mTourStop != null && mTourStop.getAuftragNr1() != null) ?
                                            mTourStop.getAuftragNr1() + "_" : "";
                // The ref id is rebuilt on every redraw, so it follows NVE edits. For example,
                // AuftragNr1 "A1", barcode "123" and a loading shipment give "A1_123_30_7";
                // without AuftragNr1 it becomes "123_30_7".
                final String postfix = mShipment.getType() == Shipment.SHIPMENT_TYPE_LOADING ? "_30_7" : "_32_7";
                mChecklistItemStatePics.setRefId(auftrNo + mShipment.getProductBarcode() + postfix); // type 30 for loading, otherwise 32
            }

            if (mBtnState != null) {
                // A resource id of 0 means no state was found and falls back to the unknown-state
                // string.
                final int stringResId = mostOkState != null ? mostOkState.getStringResId() : 0;
                String state = stringResId != 0 ? getContext().getString(stringResId)
                        : getContext().getString(com.solmetor.lib_string_res.R.string.haecker_shipment_state_unknown);
                mBtnState.setText(state);
                // The state's uiState picks the colour through getStatusColor; with no state, 0
                // gives grey.
                mBtnState.setTextColor(getResources().getColor(getStatusColor(mostOkState != null ? mostOkState.getUiState() : 0)));
                mBtnState.setEnabled(mAreConsigmentsReady);
                mBtnState.setOnClickListener(this::onSetStatus);
            }

            if (mBtnSaveAndSendAck != null) {

                // enabled only when all required data is set
                String chamber = StringUtils.isEmpty(mShipment.getProductUnit()) ?
                        mDefaultShipmentChamber : mShipment.getProductUnit();
                // Mirrors the check in onSaveAndSendAck, so the button only enables when that
                // check will pass. The chamber counts as set when the default fills it, and status
                // 0 counts as not set.
                mBtnSaveAndSendAck.setEnabled(
                      mAreConsigmentsReady &&
                         (mShipment.getProductName() != null &&
                          mSelectedCustomer != null &&
                          !StringUtils.isEmpty(mShipment.getProductBarcode()) &&
                          mShipment.getStatus() != 0 &&
                          !StringUtils.isEmpty(chamber)));
                mBtnSaveAndSendAck.setOnClickListener(this::onSaveAndSendAck);
            }
            if (mBtnCancelAdd != null) {
                mBtnCancelAdd.setOnClickListener(this::onCancelAdd);
            }

        }
    }

    /**
     * Maps a uiState to a colour: 1 gives the OK colour, 2 the alarm colour, any other value dark
     * grey.
     */
    private int getStatusColor(int iState) {
        switch (iState) {
            case 1:
                return R.color.content_ok;
            case 2:
                return R.color.content_alarm;
            default:
                return R.color.content_darkgrey;
        }
    }

    // on click on NVE:
    private void onScancodeClicked(View view) {
        // Opens a manual edit dialog for the NVE, prefilled with the current barcode.
        if (mShipment != null) {
            final AlertDialog.Builder builder;
            // Create input edittext to enter NVE
            builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve_edit));
            // The inflated layout is cast directly, so the root of view_edittext must be an
            // EditText.
            final EditText input = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.view_edittext, null);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(mShipment.getProductBarcode());
            builder.setView(input);

            // Add action buttons
            builder.setPositiveButton(
                    getContext().getResources().getString(com.solmetor.lib_string_res.R.string.dialog_accept_changes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The first NVE on a shipment with status 0 presets the status to the
                            // real state of the OK state for its type, so an NVE alone moves the
                            // status out of the unset value.
                            if (mShipment.getStatus() == 0)
                            {
                                mShipment.setStatus(mPossibleStates.getOkState(mShipment.getType()).getRealState());
                            }
                            mShipment.setProductBarcode(input.getText().toString());
                            // Cleared so a later setAddShipmentNVE does not try to dismiss a
                            // dialog that has already closed.
                            mNveEditDlg = null;
                            updateUI();
                        }
                    });
            builder.setNegativeButton(
                    getContext().getResources().getString(com.solmetor.lib_string_res.R.string.dialog_abort) ,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            mNveEditDlg = null;
                        }
                    });
            // Kept in the field so an NVE arriving through setAddShipmentNVE can close this
            // dialog.
            mNveEditDlg = builder.create();
            mNveEditDlg.show();
        }
    }

    /**
     * Public entry for an NVE supplied from outside the dialog. It first closes any open manual
     * edit dialog so that dialog's accept cannot overwrite the new value, then applies the same
     * default-status rule as a manual edit.
     */
    public void setAddShipmentNVE(String nve) {
        if (mShipment != null) {
            if (mNveEditDlg != null) {
                mNveEditDlg.dismiss();
                mNveEditDlg = null;
            }

            mShipment.setProductBarcode(nve);
            if(mShipment.getStatus() == 0)
            {
                mShipment.setStatus(mPossibleStates.getOkState(mShipment.getType()).getRealState());
            }
            updateUI();
        }
    }

    /**
     * Builds the content text for the Doc payload. For example, "Karton", "2" and "8" give "1
     * Karton +2 - 8", while "Handelsware" is returned as it stands.
     */
    private String buildAddShipContentString(String shipType, String shipTmin, String shipTmax) {
        return "Handelsware".equals(shipType) ? shipType :
                "1 " + shipType + " +" + shipTmin + " - " + shipTmax;
    }

    /**
     * Returns the selector codes used by onTypeAndTempClicked: Tmin "2" with Tmax "8" gives 1,
     * "15" with "25" gives 2, and "2" with "25" or anything else gives 0.
     */
    private int getTempRangeFromShipment(Shipment shipment) {
        if (shipment != null && shipment.getTempMin() != null && shipment.getTempMax() != null) {
            if ("2".equals(shipment.getTempMin())) {
                if("8".equals(shipment.getTempMax())) {
                    return 1;
                } else if("25".equals(shipment.getTempMax())) {
                    return 0;
                }
            } else if ("15".equals(shipment.getTempMin())) {
                if("25".equals(shipment.getTempMax())) {
                    return 2;
                }
            }
        }
        return 0;
    }

    // on click on TYPE and TEMP, show list to select: depends on stop temperaturerange
    private void onTypeAndTempClicked(View view) {
        if (mShipment != null) {
            final AlertDialog.Builder builder;

            // 0 selects mehrmengen_idx_all; 1, 2 and 3 select the red, green and yellow lists.
            int preTempSel = 0;

            builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_select_type_title));

            final int[] mehrmengen_idx_InUse;

            // 1 means the stop's sub type did not settle the list, or the stop is yellow, so the
            // stop's existing extra quantities are consulted below.
            int iOthTempCnt = 0;
            // The sub type is compared with the localized red, green and yellow range strings, so
            // it must match those texts exactly.
            if (mTourStop.getStopSubType() != null) {
                if (mTourStop.getStopSubType().equals(
                        getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_temprange_red))) {
                    iOthTempCnt = 0;
                    preTempSel = 1;
                } else if (mTourStop.getStopSubType().equals(
                        getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_temprange_green))) {
                    iOthTempCnt = 0;
                    preTempSel = 2;
                } else if (mTourStop.getStopSubType().equals(
                        getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_temprange_yellow))) {
                    iOthTempCnt = 1;
                    preTempSel = 3;
                } else {
                    iOthTempCnt = 1;
                }
            }
            else
            {
                iOthTempCnt = 1;
            }

            // derive temp range from already added extra quantities ("-MM-") of this stop
            if (iOthTempCnt == 1) {
                // Scans every consignment of the stop for extra-quantity shipments.
                List<Consignment> consignements = mTourStop.getConsignments();
                if (consignements != null) {
                    for (Consignment consignment : consignements) {
                        List<Shipment> ships = null;
                        if (consignment != null) {
                            ships = consignment.getShipments();
                        }
                        if (ships != null) {
                            for (Shipment shipment : ships) {
                                // Extra quantities are recognised by "-MM-" in their unique id,
                                // the same marker that onSaveAndSendAck puts into new ids.
                                if (shipment.getUniqueIdDb() != null && shipment.getUniqueIdDb().contains("-MM-")) {

                                    int preTempSel2 = getTempRangeFromShipment(shipment);
                                    // A shipment with a known range that differs from the current
                                    // selection replaces it. For example, a yellow stop (3)
                                    // holding an earlier "2"/"8" extra quantity switches to 1 and
                                    // offers the red list. The break ends only this consignment's
                                    // inner loop, so later consignments can still change the
                                    // value.
                                    if (preTempSel2 != 0 && preTempSel2 != preTempSel) {
                                        preTempSel = preTempSel2;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Picks the position list from the selector; any other value shows all rows.
            if (preTempSel == 1) {
                mehrmengen_idx_InUse = mehrmengen_idx_2to8;
            } else if (preTempSel == 2) {
                mehrmengen_idx_InUse = mehrmengen_idx_15to25;
            } else if (preTempSel == 3) {
                mehrmengen_idx_InUse = mehrmengen_idx_2to25;
            } else {
                mehrmengen_idx_InUse = mehrmengen_idx_all;
            }

            if (preTempSel >= 0 && mehrmengen_idx_InUse != null) {
                // Copies the labels of the chosen positions in order. With the red list
                // {1,2,4,5,6}, tapping which=2 maps to position 4, "1 Palette +2 - +8".
                final String[] mehrmengen_InUse = new String[mehrmengen_idx_InUse.length];
                int inUseIdx = 0;
                for(int mm_idx: mehrmengen_idx_InUse) {
                    mehrmengen_InUse[inUseIdx++] = mehrmengen[mm_idx];
                }

                builder.setItems(mehrmengen_InUse,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped row sets product name, Tmin, Tmax and pallet type
                                // together from one position of the parallel arrays.
                                mShipment.setProductName(mehrmengenDescr[mehrmengen_idx_InUse[which]]);
                                mShipment.setTempMin(mehrmengenTmin[mehrmengen_idx_InUse[which]]);
                                mShipment.setTempMax(mehrmengenTmax[mehrmengen_idx_InUse[which]]);
                                mShipment.setPalletType(mehrmengenVPE[mehrmengen_idx_InUse[which]]);
                                updateUI();
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Opens the customer list only when the stop has at least one customer; with none, the click
     * does nothing.
     */
    private void onSelectCustomerClicked(View view) {
        if (mTourStop != null) {

            final List<Customer> customers = mTourStop.getCustomers();
            if (customers != null && customers.size() > 0) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
                builder.setTitle(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_select_customer_title));

                int i = 0;
                String[] customersAddresses = new String[customers.size()];
                for (Customer customer : customers) {
                    // Each row shows the address in the same layout as the delivery text, plus a
                    // line with the job name.
                    customersAddresses[i++] = (customer.getName1() != null ? customer.getName1() : "") + "\n" +
                                          (customer.getStreetAndNumber() != null ? customer.getStreetAndNumber() : "") + "\n" +
                                          (customer.getCountry() != null ? customer.getCountry() : "") + " " +
                                          (customer.getZip() != null ? customer.getZip() : "") + " " +
                                          (customer.getTown() != null ? customer.getTown() : "") + "\n" +
                            getContext().getResources().getString(com.solmetor.lib_string_res.R.string.job) + ": " +
                             (customer.getConsignmentName() != null ? customer.getConsignmentName() : "") + "\n";
                }
                builder.setItems(customersAddresses,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking a different customer object than before clears the type,
                                // temperatures and pallet type, so a type must be chosen again
                                // before saving is enabled. A first pick, or picking the same
                                // object again, keeps them.
                                if (mSelectedCustomer != null && mSelectedCustomer != customers.get(which)) {
                                    mShipment.setProductName(null);
                                    mShipment.setTempMin(null);
                                    mShipment.setTempMax(null);
                                    mShipment.setPalletType(null);
                                }
                                mSelectedCustomer = customers.get(which);
                                updateUI();
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Offers the fixed chambers "1" and "2". The choice becomes the product unit and from then on
     * overrides the default chamber.
     */
    private void onChamberClicked(View view) {
        if (mShipment != null) {
            final AlertDialog.Builder builder;
            final String[] chambers = new String[2];
            chambers[0] = "1";
            chambers[1] = "2";

            builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_select_chamber));

            builder.setItems(chambers,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mShipment.setProductUnit(chambers[which]);
                            updateUI();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Opens the status dialog with this fragment as callback, so the chosen value comes back
     * through setStatus.
     */
    private void onSetStatus(View view) {
        ShipmentSetErrorDialogFragment setStateDlg = ShipmentSetErrorDialogFragment.newInstance(mShipment,
                mPossibleStates, mDefaultShipmentChamber, (mShipment != null ? mShipment.getStatus() : 0), this, true);
        // Needs the hosting activity's support fragment manager, so this runs only while the
        // fragment is attached.
        setStateDlg.show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }

    /**
     * Warns that nothing was added only when an NVE had been entered and consignments were ready.
     * It then deletes the photos stored under the current ref id, reports false and closes the
     * dialog.
     */
    private void onCancelAdd(View v) {
        if (mShipment != null && !StringUtils.isEmpty(mShipment.getProductBarcode()) && mAreConsigmentsReady) {
            Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_not_added), Toast.LENGTH_LONG).show();
        }
        if (mChecklistItemStatePics != null && !StringUtils.isEmpty(mChecklistItemStatePics.getRefId())) {
            // The file send manager is looked up by component name and may be null; in that case
            // the photo files are left in place.
            IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            if (fileSendMgr != null) {
                fileSendMgr.deleteFiles(mChecklistItemStatePics.getRefId());
            }
        }

        // if going back we report that no shipment was added, without msg to user
        if (mCallBackOnResult != null) {
            mCallBackOnResult.onResultAddShipment(false);
        }
        dismiss();
    }


    /**
     * Repeats the enablement check from updateUI and shows a toast instead of sending when
     * anything is missing.
     */
    private void onSaveAndSendAck(View v) {
        // chamber falls back to the default from tour info
        String chamber = StringUtils.isEmpty(mShipment.getProductUnit()) ?
                mDefaultShipmentChamber : mShipment.getProductUnit();
        if (!mAreConsigmentsReady ||
                (mShipment.getProductName() == null ||
                        mSelectedCustomer == null ||
                        StringUtils.isEmpty(mShipment.getProductBarcode()) ||
                        mShipment.getStatus() == 0 ||
                        StringUtils.isEmpty(chamber))) {
            Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_pls_add_data), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Everything from here on runs inside the try, so any exception is only logged and
            // leaves the dialog open without a callback.
            final Driver driver = Application.getInstance().getDriver();
            String shipmentChamber = mShipment.getProductUnit();
            if (need2SetDefaultChamber(shipmentChamber)) {
                shipmentChamber = mDefaultShipmentChamber;
            }
            // The new position number is the customer's highest number plus one; for example, a
            // max of 12 gives "13".
            final String newAufPosNr = Integer.toString(mSelectedCustomer.getMaxAufPosNr() + 1);
            // The id joins the item number, the customer's second reference, "-MM-" and the new
            // position. For example, "100X" with reference "X" and position 13 gives
            // "100XX-MM-13".
            final String uniqueId = mSelectedCustomer.getConsignmentItemNo() + mSelectedCustomer.getCustomerRef02() + "-MM-" + newAufPosNr;
            final String consOrderId = mSelectedCustomer.getConsignmentOrderId();
            String constItemNo = mSelectedCustomer.getConsignmentItemNo();
            // Strips the reference suffix from the item number; for example, "100X" with reference
            // "X" becomes "100".
            if (constItemNo != null && constItemNo.endsWith(mSelectedCustomer.getCustomerRef02())) {
                constItemNo = constItemNo.substring(0, constItemNo.length() - mSelectedCustomer.getCustomerRef02().length());
            }
            final String stopUniqueId = mSelectedCustomer.getStopUniqueId();
            final String tourId = mTourUniqueId;

            // The payload is a list named "addShipData" holding the ids and the ack value, with
            // the shipment values nested under "tokens".
            FvDataList.Builder dataBulder = new FvDataList.Builder("addShipData");
            dataBulder.insertString("uniqueId", uniqueId)
                    .insertString("consOrderId", consOrderId)
                    .insertString("constItemNo", constItemNo)
                    .insertString("stopUniqueId", stopUniqueId)
                    .insertString("newAufPosNr", newAufPosNr)
                    .insertString("tourUniqueId", tourId)
                    .insertString("ack2Send", "7");
            FvDataList dataList = dataBulder.toFvList();
            // The token keys are numeric codes the receiver expects; the values come from the
            // shipment, the chosen customer and the ids computed above.
            dataList.insertItem(
                    (new FvDataList.Builder("tokens"))
                        .insertString("188", mShipment.getProductName())
                        .insertString("174", mShipment.getProductBarcode())
                        .insertString("179", shipmentChamber)
                        .insertString("186", mSelectedCustomer.getCustomerRef02())
                        .insertString("166", mSelectedCustomer.getConsignmentName())
                        .insertString("171", newAufPosNr)
                        .insertString("27_4", uniqueId)
                        .insertString("175", mShipment.getPalletType())
                        .insertString("177", mShipment.getTempMin())
                        .insertString("178", mShipment.getTempMax())
                        .insertString("27_3", mSelectedCustomer.getName1())
                        .insertString("27_7", mSelectedCustomer.getStreetAndNumber())
                        .insertString("27_8", mSelectedCustomer.getCountry())
                        .insertString("27_9", mSelectedCustomer.getZip())
                        .insertString("27_6", mSelectedCustomer.getTown())
                        .toFvList());
            // Connected unloading data is added only when the connected customer id, order id and
            // item number are all non-empty.
            if (!StringUtils.isEmpty(mSelectedCustomer.getConnectedCustomerId())
                    && !StringUtils.isEmpty(mSelectedCustomer.getConnectedCustomerConsOrderId())
                    && !StringUtils.isEmpty(mSelectedCustomer.getConnectedCustomerConsItemNo())
               ) {

                // The connected side gets its own position number from the connected maximum,
                // computed the same way as for loading.
                final String connectedNewAufPosNr = Integer.toString(mSelectedCustomer.getConnectedMaxAufPosNr() + 1);
                // Built like the loading id but from the connected item number, again with the
                // customer's second reference.
                final String uniqueIdUnload = mSelectedCustomer.getConnectedCustomerConsItemNo() + mSelectedCustomer.getCustomerRef02() + "-MM-" + connectedNewAufPosNr;
                final String consOrderIdUnload = mSelectedCustomer.getConnectedCustomerConsOrderId();
                String constItemNoUnload = mSelectedCustomer.getConnectedCustomerConsItemNo();
                if (constItemNoUnload != null && constItemNoUnload.endsWith(mSelectedCustomer.getCustomerRef02())) {
                    constItemNoUnload = constItemNoUnload.substring(0, constItemNoUnload.length() - mSelectedCustomer.getCustomerRef02().length());
                }
                final String connStopUniqueId = mSelectedCustomer.getConnStopUniqueId();

                // data of the connected unloading
                dataList.insertItem(new FvDataString("uniqueIdUnload", uniqueIdUnload));
                dataList.insertItem(new FvDataString("consOrderIdUnload", consOrderIdUnload));
                dataList.insertItem(new FvDataString("constItemNoUnload", constItemNoUnload));
                dataList.insertItem(new FvDataString("connStopUniqueId", connStopUniqueId));
                dataList.insertItem(new FvDataString("connNewAufPosNr", connectedNewAufPosNr));

                dataList.insertItem(
                        (new FvDataList.Builder("connTokens"))
                                .insertString("188", mShipment.getProductName())    // description
                                .insertString("174", mShipment.getProductBarcode()) // NVE
                                .insertString("179", shipmentChamber) // chamber
                                .insertString("186", mSelectedCustomer.getCustomerRef02())
                                .insertString("166", mSelectedCustomer.getConsignmentName())     // LIS job
                                .insertString("171", connectedNewAufPosNr)
                                .insertString("27_4", uniqueId)
                                .insertString("175", mShipment.getPalletType()) // VPE
                                .insertString("177", mShipment.getTempMin())    // Tmin
                                .insertString("178", mShipment.getTempMax())    // Tmax
                                .insertString("27_3", mSelectedCustomer.getName1())
                                .insertString("27_7", mSelectedCustomer.getStreetAndNumber())
                                .insertString("27_8", mSelectedCustomer.getCountry())
                                .insertString("27_9", mSelectedCustomer.getZip())
                                .insertString("27_6", mSelectedCustomer.getTown())
                                .toFvList());

            }

            // Serialises the whole list to an XML string that becomes the action's main data.
            String data = FvDataXmlStreamer.streamLight(dataList);
            // The status is sent as a decimal string, e.g. 2 becomes "2".
            String statusCode = Integer.toString(mShipment.getStatus());
            // fill Data2 tag
            final FvDataList dataList1 = (new FvDataList.Builder("Doc"))
                    .insertString("170", (mSelectedCustomer != null) ? mSelectedCustomer.getCustomerRef02() : "")
                    .insertString("171", mShipment.getProductBarcode())
                    .insertString("172", chamber)
                    .insertString("174", Integer.toString(mShipment.getStatus() - 1))
                    .insertString("175", newAufPosNr)
                    .insertString("177", buildAddShipContentString(mShipment.getPalletType(), mShipment.getTempMin(), mShipment.getTempMax()))
                    .toFvList();

            String data2 = FvDataXmlStreamer.streamLight(dataList1);
            // create driver action:
            DriverAction driverAction = new DriverAction(driver.getUniqueId(),
                    DriverAction.Type.ADD_SHIPMENT_AND_SEND_ACK,
                    mSelectedCustomer.getConsignmentUniqueId(), statusCode, data, null, data2);

            // sent driver action to comtags
            ( (ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));

            // send pics immediately:
            if (mChecklistItemStatePics != null) {
                // After the message is queued, every photo under the ref id is handed to the file
                // send manager; the returned list is not used further.
                IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                if (fileSendMgr != null) {
                    // send them all
                    fileSendMgr.sendFiles(mChecklistItemStatePics.getRefId()).size();
                }
            }

            // show to user we sent it to service
            Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_ack_sent), Toast.LENGTH_LONG).show();

            // The true result is reported before dismissing, so the caller learns of the send
            // while this fragment still exists.
            if (mCallBackOnResult != null) {
                mCallBackOnResult.onResultAddShipment(true);
            }
            dismiss();
        } catch (Exception e) {
            // Logs any failure while building or sending. No toast, callback or dismiss follows,
            // so the user can try again.
            Trace.e("AddShipmentDialogFragmentFT", "exception trying to add shipment/send ack", e);
        }
    }

    /**
     * Implemented by the caller to learn whether a shipment was sent (true) or the dialog was
     * cancelled (false).
     */
    public interface IAddShipmentResultCallback {
        void onResultAddShipment(boolean shipmentAdded);
    }
}
