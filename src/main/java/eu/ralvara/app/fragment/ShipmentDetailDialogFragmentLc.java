/*
 * Shows one shipment of a tour stop in a dialog and lets the driver pick a new status, save it,
 * cancel, or delete an added shipment. The caller supplies the shipment, its possible states, a
 * readiness flag and a result callback before the dialog is shown. updateUI copies that state into
 * the views. It runs when the dialog is built, when a status is picked in
 * ShipmentSetErrorDialogFragment, and when a ShipmentEvent arrives for the same shipment. A picked
 * status is only held in memory until Save passes it to ShipmentsHelperLc. Cancel and Save report
 * to the callback and then dismiss.
 */
package eu.ralvara.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.helper.ShipmentsHelperLc;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

/**
 * Implements IShipmentStatusCallback so the status picker it opens can hand the chosen state back
 * through setStatus.
 */
public class ShipmentDetailDialogFragmentLc extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback {
    // Class Info
    public static final String TAG = "ShipmentDetailDialogFragmentLc";

    // Parameter
    private View details_wrapper;
    private TextView mTvRef01;
    private TextView mTvRef02;
    private TextView mTv_anzahl_stellplaetze;
    private TextView mTv_value_customer;
    private TextView mShipmentDescription;
    private TextView mLabelNVE;
    private Button mShipmentBarcode;
    private TextView mShipmentVpe;
    private TextView mTvStopTempRange;
    private View mDeleteShipment;
    private Button mBtnState;
    private Button mBtnSave;
    private Button mBtnCancel;

    private TextView ladelieferinfo;
    private TextView frachtzahler;
    private TextView sendungsnummer;

    // Attributes
    private Integer mStatus2Set = null;
    private Shipment mShipment = null;
    private TourStop mTourStop = null;
    private String mTourUniqueId = null;
    private ShipmentStates mPossibleStates = null;
    /**
     * Gates the status, save and barcode buttons and the delete action; when false they are shown
     * disabled or delete is refused with a hint.
     */
    private boolean mAreConsigmentsReady = false;
    private String mStopTempRange = null;

    /**
     * Told (false, false) on cancel and (false, true) after save; may be null, in which case
     * nothing is reported.
     */
    private ISelectedShipmentResultCallback mCallBackOnResult;

    /**
     * With no shipment and no states, updateUI leaves every view as inflated until setShipment is
     * called before the dialog is created.
     */
    public static ShipmentDetailDialogFragmentLc newInstance() {
        return newInstance(null, null, false, null, null, null, null, null);
    }

    /**
     * Data is handed over through setters, not an arguments bundle, so it must be set before
     * onCreateDialog runs.
     */
    public static ShipmentDetailDialogFragmentLc newInstance(final Shipment shipment, final ShipmentStates possibleStates,
                                                             final boolean areConsigmentsReady, String stopTempRange,
                                                             TourStop tourStop, String tourUniqueId, final Integer statusToSet,
                                                             ISelectedShipmentResultCallback callBackOnResult) {
        ShipmentDetailDialogFragmentLc frag = new ShipmentDetailDialogFragmentLc();
        frag.setShipment(shipment, possibleStates, areConsigmentsReady, stopTempRange, tourStop, statusToSet, tourUniqueId);
        frag.setOnResultCallback(callBackOnResult);
        return frag;
    }

    public void setOnResultCallback(ISelectedShipmentResultCallback callBackOnResult) {
        this.mCallBackOnResult = callBackOnResult;
    }


    /**
     * Only stores the values; it does not refresh views, so calling it after the dialog exists
     * needs a later updateUI, for example from setStatus or an event.
     */
    public void setShipment(final Shipment shipment, final ShipmentStates possibleStates, final boolean areConsigmentsReady,
                            String stopTempRange, TourStop tourStop, final Integer statusToSet, String tourUniqueId) {
        this.mStatus2Set = statusToSet;
        this.mShipment = shipment;
        this.mTourStop = tourStop;
        this.mTourUniqueId = tourUniqueId;
        this.mPossibleStates = possibleStates;
        this.mAreConsigmentsReady = areConsigmentsReady;
        this.mStopTempRange = stopTempRange;
    }

    /**
     * Receives the state chosen in the status picker; it is kept as pending and displayed but not
     * persisted until onSave.
     */
    @Override
    public void setStatus(int newState) {
        this.mStatus2Set = newState;
        this.updateUI();
    }

    /**
     * Constructor
     */
    public ShipmentDetailDialogFragmentLc() {
        // do nothing
    }

    @Override
    public void onCreate(final android.os.Bundle savedState) {
        super.onCreate(savedState);
        // Registration here is matched by unregister in onDestroy, so ShipmentEvents reach
        // onEventMainThread for the fragment's whole lifetime.
        EventBus.getDefault().register(this);
        this.setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back press or outside touch reports the same result as the Cancel button,
        // so the caller hears of it either way.
        this.onCancelBtn(null);
    }

    /**
     * Builds an AlertDialog around the custom layout, binds the views it uses and fills them once
     * with updateUI.
     */
    public android.app.Dialog onCreateDialog(final android.os.Bundle savedState) {
        View view = android.view.View.inflate(getActivity(), R.layout.dialog_shipment_details_lc, null);
        final android.app.Dialog result = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setView(view)
                .setCancelable(false)
                .create();
        if (view != null) {
            this.details_wrapper = view.findViewById(R.id.details_wrapper);
            this.mTvRef01        = view.findViewById(R.id.ref01);
            this.mTvRef02        = view.findViewById(R.id.ref02);
            this.mTv_anzahl_stellplaetze = view.findViewById(R.id.anzahl_stellplaetze);
            this.mTv_value_customer = view.findViewById(R.id.value_customer);
            this.mShipmentDescription = view.findViewById(R.id.description);
            this.mLabelNVE       = view.findViewById(R.id.barcode_label);

            this.mShipmentBarcode   = view.findViewById(R.id.barcode);
            this.mShipmentVpe       = view.findViewById(R.id.vpe);
            this.mTvStopTempRange = view.findViewById(R.id.temp_in_stop);

            this.mDeleteShipment = view.findViewById(R.id.delete_wrapper);


            mBtnState           = view.findViewById(R.id.status);
            mBtnSave            = view.findViewById(R.id.save);
            mBtnCancel           = view.findViewById(R.id.cancel);

            frachtzahler        = view.findViewById(R.id.frachtzahler);

            // getContext is available here, so updateUI's context check passes as long as a
            // shipment and possible states were supplied.
            updateUI();
        }
        return result;
    }


    /**
     * Does nothing unless shipment, possible states and context are all present, and views that
     * were not bound are skipped one by one. An added shipment shows a fixed label and a delete
     * action. Any other shipment shows its references, quantity, address, pallets and temperature.
     */
    private void updateUI() {

        Context context = getContext();
        if (mShipment != null && mPossibleStates != null && context != null) {
            // The pending status wins over the stored one, so a picked but unsaved state stays
            // displayed even after a ShipmentEvent replaces the shipment.
            ShipmentState currentState = mPossibleStates.getState(mShipment.getType(), mStatus2Set != null ? mStatus2Set.intValue() : mShipment.getStatus());
            // An added shipment is recognised by the product name "addship" and a first shipment
            // number ending in "_bc_" plus its barcode; with barcode "123" the number must end in
            // "_bc_123".
            if ("addship".equals(mShipment.getProductName())
                    && mShipment.getSendungNr1().endsWith("_bc_" + mShipment.getProductBarcode())) {
                if (mShipmentDescription != null)
                    mShipmentDescription.setText(context.getResources()
                            .getString(com.solmetor.lib_string_res.R.string.lc_added_shipment_label));
                if (details_wrapper != null)
                    details_wrapper.setVisibility(View.GONE);
                if (mDeleteShipment != null) {
                    mDeleteShipment.setVisibility(View.VISIBLE);
                    // The listener only asks for confirmation; the actual checks and the delete
                    // message are in onDelete.
                    mDeleteShipment.setOnClickListener(
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AlertDialog.Builder(ShipmentDetailDialogFragmentLc.this.getContext())
                                    .setMessage(context.getResources().getString(
                                            com.solmetor.lib_string_res.R.string.leclerc_delete_shipment_hint))
                                    .setPositiveButton(
                                            context.getResources().getString(com.solmetor.lib_string_res.R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    ShipmentDetailDialogFragmentLc.this.onDelete();
                                                    ShipmentDetailDialogFragmentLc.this.dismiss();
                                                }
                                            }
                                    ).setNegativeButton(
                                    context.getResources().getString(com.solmetor.lib_string_res.R.string.no), null)
                                    .show();
                        }
                    });
                }


            } else {
                if (mDeleteShipment != null)
                    mDeleteShipment.setVisibility(View.GONE);
                if (mShipmentDescription != null)
                    mShipmentDescription.setText(mShipment.getProductName());
                if (mTvRef01 != null) mTvRef01.setText(mShipment.getShipmentRef01());
                if (mTvRef02 != null) mTvRef02.setText(mShipment.getShipmentRef02());
                if (mTv_anzahl_stellplaetze != null)
                    mTv_anzahl_stellplaetze.setText(Integer.toString((int) mShipment.getQuantity().doubleValue()));
                // Each part is added only when non-null, with a separator only if text already
                // exists. Name1 "A", no Name2, country "DE", ZIP "10115", town "Berlin" gives
                // "A\nDE 10115 Berlin", and without names the country starts the first line.
                if (mTv_value_customer != null) {
                    String text = "";
                    if (mShipment.getName1() != null) {
                        text += mShipment.getName1();
                    }
                    if (mShipment.getName2() != null) {
                        text += ((text.length() > 0) ? " " : "") + mShipment.getName2();
                    }
                    if (mShipment.getCountry() != null) {
                        text += ((text.length() > 0) ? "\n" : "") + mShipment.getCountry();
                    }
                    if (mShipment.getZIP() != null) {
                        text += ((text.length() > 0) ? " " : "") + mShipment.getZIP();
                    }
                    if (mShipment.getTown() != null) {
                        text += ((text.length() > 0) ? " " : "") + mShipment.getTown();
                    }
                    mTv_value_customer.setText(text);
                }
                if (mShipmentVpe != null)
                    mShipmentVpe.setText(mShipment.getNumberPallets() + " " + mShipment.getPalletType());
                if (mTvStopTempRange != null) {
                    // The field is filled from the shipment's TempMin; a null or empty value shows
                    // the "no specification" text instead.
                    mTvStopTempRange.setText(
                            (mShipment.getTempMin() != null && !mShipment.getTempMin().equals(""))
                                    ? mShipment.getTempMin()
                                    : context.getResources()
                                    .getString(com.solmetor.lib_string_res.R.string.lc_stop_temprange_no_specification));
                }
                if (details_wrapper != null)
                    details_wrapper.setVisibility(View.VISIBLE);
            }

            if (ladelieferinfo != null)
                ladelieferinfo.setText(mShipment.getNote());
            if (frachtzahler != null)
                frachtzahler.setText(mShipment.getExtInfo());
            if (sendungsnummer != null)
                sendungsnummer.setText(mShipment.getExtInfo2());
            if (mLabelNVE != null)
                mLabelNVE.setHint(
                        context.getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve) + ":");
            if (mShipmentBarcode != null) {
                // An empty barcode is displayed as "0" rather than left blank.
                if (StringUtils.isEmpty(mShipment.getProductBarcode()))
                    mShipmentBarcode.setText("0");
                else
                    mShipmentBarcode.setText(mShipment.getProductBarcode());
                mShipmentBarcode.setEnabled(mAreConsigmentsReady);
                // The barcode button is display only; any earlier click listener is removed.
                mShipmentBarcode.setOnClickListener(null);
            }

            if (mBtnState != null) {
                // A missing state or a state with resource id 0 both fall back to the "unknown"
                // text.
                int strResId = (currentState != null) ? currentState.getStringResId() : 0;
                mBtnState.setText(context.getString(strResId != 0 ? strResId : com.solmetor.lib_string_res.R.string.haecker_shipment_state_unknown));
                // A missing state maps to uiState 0 and is drawn in dark grey.
                mBtnState.setTextColor(
                        getResources().getColor(
                                getStatusColor((currentState == null) ? 0 : currentState.getUiState())
                        )
                );
                mBtnState.setEnabled(mAreConsigmentsReady);
                // Listeners are set again on every refresh, which is harmless because each set
                // replaces the previous one.
                mBtnState.setOnClickListener(this::onSetStatus);
            }

            if (mBtnSave != null) {
                mBtnSave.setEnabled(mAreConsigmentsReady);
                mBtnSave.setOnClickListener(this::onSave);
            }
            if (mBtnCancel != null)
                mBtnCancel.setOnClickListener(this::onCancelBtn);
        }
    }


    // ##########################################################################
    // ##
    // ## Status displays
    // ##
    // ##########################################################################
    private int getStatusColor(int uiState) {
        // Maps uiState 1 to the ok colour and 2 to the alarm colour; 0 and any other value give
        // dark grey. The result is a colour resource id, not a colour.
        int result;
        switch (uiState) {
            case 0: // All undefined states
                result = R.color.content_darkgrey;
                break;
            case 1: // All ok states
                result = R.color.content_ok;
                break;
            case 2: // All error states
                result = R.color.content_alarm;
                break;
            default: // For all other states
                result = R.color.content_darkgrey;
                break;
        }
        return result;
    }


    // ##########################################################################
    // ##
    // ## Events
    // ##
    // ##########################################################################
    private void onSetStatus(final View view) {
        // Opens the picker preselected with the pending status if any, else the shipment's own.
        // This fragment is passed as the callback so the choice comes back through setStatus.
        ShipmentSetErrorDialogFragment.newInstance(
                mShipment,
                mPossibleStates,
                null,
                mStatus2Set != null ? mStatus2Set.intValue() : mShipment.getStatus(),
                this,
                false
        ).show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }

    /**
     * Also called from onCancel with a null view; the view argument is never read.
     */
    private void onCancelBtn(final android.view.View view) {
        if (mCallBackOnResult != null)
            mCallBackOnResult.onResultSelectedShipment(false, false);
        this.dismiss();
    }

    /**
     * Sends the pending status, or the unchanged current one if none was picked, as a decimal
     * string keyed by the shipment's unique id. The callback is then told a save happened, and the
     * dialog is dismissed. With no shipment, nothing happens and the dialog stays open.
     */
    private void onSave(final android.view.View view) {
        if (mShipment != null) {
            mShipment.getProductBarcode();
            int statusBefore = mShipment.getStatus();
            int statusToSet = (mStatus2Set != null) ? mStatus2Set.intValue() : statusBefore;
            ShipmentsHelperLc.changeShipment(
                    getActivity(),
                    mShipment.getUniqueId(),
                    Integer.toString(statusToSet)
            );
            if (mCallBackOnResult != null)
                mCallBackOnResult.onResultSelectedShipment(false, true);
            this.dismiss();
        }
    }

    // event
    public void onEventMainThread(ShipmentEvent event) {
        // EventBus delivers this on the main thread because of the method name. Only events whose
        // shipment id matches this one, ignoring case, replace the shown shipment. Its type is
        // forced to the current type, so the state lookup in updateUI keeps using the same type;
        // that change is made on the event's own shipment object.
        if (event != null && mShipment != null) {
            // Only update this frag for its own shipment
            if (event.getShipment().getUniqueId().equalsIgnoreCase(mShipment.getUniqueId())) {
                // keep the type of the shipment shown here
                if (event.getShipment().getType() != mShipment.getType())
                    event.getShipment().setType(mShipment.getType());

                // Update shipment
                this.mShipment = event.getShipment();
                // The replaced shipment is redrawn, but a pending status from the picker still
                // overrides its new status.
                updateUI();
            }
        }
    }

    /**
     * Deletion requires ready consignments, a non-empty barcode and a status other than 0;
     * otherwise a hint toast is shown and nothing is sent.
     */
    private void onDelete() {
        if (mAreConsigmentsReady
                && !StringUtils.isEmpty(mShipment.getProductBarcode())
                && mShipment.getStatus() != 0)
        {
            try {
                final Driver driver = Application.getInstance().getDriver();
                // The DELETE_SHIPMENT action carries the driver id, the shipment id and the tour
                // id, and is sent through the hosting ServiceConnectedActivity.
                String itemId = mShipment.getUniqueId();
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.DELETE_SHIPMENT, itemId, null, mTourUniqueId, null, null)));
                // The success toast is shown as soon as the message is handed over, not after any
                // reply.
                Toast.makeText(getActivity(),
                        getContext().getResources().getString(com.solmetor.lib_string_res.R.string.leclerc_delete_shipment_success),
                        Toast.LENGTH_LONG).show();
                this.dismiss();
            } catch (Exception ex) {
                // Any failure, including a host activity of another type or a missing driver, is
                // only logged; no toast is shown and the dialog is not dismissed here.
                Trace.e(TAG, "Exception trying to delete shipment", ex);
            }
        } else
            Toast.makeText(getActivity(),
                    getContext().getResources().getString(com.solmetor.lib_string_res.R.string.leclerc_delete_shipment),
                    Toast.LENGTH_LONG).show();
    }

}
