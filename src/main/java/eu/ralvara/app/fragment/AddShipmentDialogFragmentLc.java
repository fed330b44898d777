/*
 * Dialog in which the driver enters a shipment barcode (NVE) and status for a tour stop, then
 * sends an add-shipment driver action. newInstance stores the shipment, possible states and stop
 * context, and onCreateDialog binds the views and calls updateUI. The barcode arrives either from
 * a manual edit dialog or through setAddShipmentNVE, and the status comes back from
 * ShipmentSetErrorDialogFragment through setStatus. Each change edits the shared Shipment and then
 * reruns updateUI, which recomputes labels, colours and enabled flags. onSave streams the data to
 * XML and sends it through the hosting activity; cancel paths report false through the result
 * callback.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

/**
 * Implements the status callback so that the status picker can write its choice back into
 * mShipment.
 */
public class AddShipmentDialogFragmentLc extends DialogFragment implements ShipmentSetErrorDialogFragment.IShipmentStatusCallback {
    /**
     * Barcode and status edits are applied directly to this Shipment object through its setters.
     */
    private Shipment                                        mShipment = null;
    private TourStop                                        mTourStop = null;
    private String                                          mTourUniqueId = null;
    private ShipmentStates                                  mPossibleStates = null;
    private AddShipmentDialogFragmentFT.IAddShipmentResultCallback mCallBackOnResult;
    private TextView                                        mLabelNVE;                  // barcode_label
    private Button                                          mShipmentBarcode;           // barcode
    private Button                                          mBtnState;                  // status
    private Button                                          mBtnSave;                   // save
    private Button                                          mBtnCancelAdd;              // cancel
    /**
     * Gates both editing and saving; when false, the barcode and status buttons and save stay
     * disabled.
     */
    private boolean                                         mAreConsigmentsReady=false;
    /**
     * Tracks the open manual-edit dialog so that setAddShipmentNVE can close it before applying an
     * external barcode.
     */
    private AlertDialog                                     mNveEditDlg;
    private String mStopTempRange = null;

    public static AddShipmentDialogFragmentLc newInstance() {
        // With a null shipment, updateUI does nothing, so the views stay as inflated and carry no
        // listeners.
        return newInstance(null, null, false, null, null, null, null); //empty dialog
    }

    public static AddShipmentDialogFragmentLc newInstance(Shipment shipment, ShipmentStates possibleStates, boolean areConsignmentsReady, String stopTempRange, TourStop tourStop, String tourUniqueId, AddShipmentDialogFragmentFT.IAddShipmentResultCallback ccb) {
        AddShipmentDialogFragmentLc fragment = new AddShipmentDialogFragmentLc();
        fragment.setShipment(shipment, possibleStates, areConsignmentsReady, stopTempRange, tourStop, tourUniqueId);
        fragment.setOnResultCallback(ccb);
        return (fragment);
    }

    public void setOnResultCallback( AddShipmentDialogFragmentFT.IAddShipmentResultCallback ccb ){
        mCallBackOnResult = ccb;
    }

    public void setShipment(Shipment shipment, ShipmentStates possibleStates, boolean areConsigmentsReady, String stopTempRange, TourStop tourStop, String tourUniqueId) {
        mShipment = shipment;
        mTourStop = tourStop;
        mTourUniqueId = tourUniqueId;
        mPossibleStates = possibleStates;
        mAreConsigmentsReady = areConsigmentsReady;
        mStopTempRange = stopTempRange;
    }


    @Override
    public void setStatus(int status) {
        // Assumes mShipment is non-null; this is reached only from the status picker opened by
        // onSetStatus.
        mShipment.setStatus(status);
        updateUI();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelling is routed through onCancel, which treats it like the cancel button.
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Passing null is fine because onCancelAdd ignores its view; it warns, reports false and
        // dismisses.
        onCancelAdd(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        View view = View.inflate(getActivity(), R.layout.dialog_add_shipment_lc, null);
        // The dialog has no built-in buttons; save and cancel come from the inflated layout.
        dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag).setView(view).setCancelable(false).create();
        if( view != null ) {
            mLabelNVE = view.findViewById(R.id.barcode_label);
            mShipmentBarcode = view.findViewById(R.id.barcode);
            mBtnState = view.findViewById(R.id.status);
            mBtnSave = view.findViewById(R.id.save);
            mBtnCancelAdd = view.findViewById(R.id.cancel);
            updateUI();
        }
        return (dialog);
    }


    private void updateUI() {
        // Both are required because shipState is looked up from the possible states; the views are
        // also null-checked, since they stay null until onCreateDialog binds them.
        if( (mShipment != null) && (mPossibleStates != null) ) {
            // May be null for an unknown type and status pair; the label and colour below then
            // fall back to "unknown" and neutral.
            ShipmentState  shipState = mPossibleStates.getState(mShipment.getType(), mShipment.getStatus());
            
            if( mLabelNVE != null ) {
                mLabelNVE.setHint(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve)+":");
            }
            
            if( mShipmentBarcode != null ){
                mShipmentBarcode.setText(mShipment.getProductBarcode());
                mShipmentBarcode.setEnabled(mAreConsigmentsReady);
                mShipmentBarcode.setOnClickListener(this::onScancodeClicked);
            }
            
            if( mBtnState != null ) {
                // A resource id of 0 means there is no description, so the generic unknown-state
                // text is shown instead.
                int desc = shipState != null ? shipState.getStringResId() : 0;
                mBtnState.setText( desc != 0 ? getContext().getString(desc) : getContext().getString(com.solmetor.lib_string_res.R.string.haecker_shipment_state_unknown) );
                // A uiState of 0, used when no state is found, maps to the neutral dark grey
                // colour.
                mBtnState.setTextColor(getResources().getColor(getStatusColor(shipState != null ? shipState.getUiState() : 0)));
                mBtnState.setEnabled(mAreConsigmentsReady);
                mBtnState.setOnClickListener(this::onSetStatus);
            }
            
            if( mBtnSave != null ) {
                // Save needs all three conditions; for example, status 3 with an empty barcode
                // leaves it disabled.
                mBtnSave.setEnabled(mAreConsigmentsReady && !StringUtils.isEmpty(mShipment.getProductBarcode()) && (mShipment.getStatus() != 0));
                mBtnSave.setOnClickListener(this::onSave);
            }
            if( mBtnCancelAdd != null ) {
                mBtnCancelAdd.setOnClickListener(this::onCancelAdd);
            }
        }
    }


    // 1 = ok, 2 = alarm, anything else = neutral
    private int getStatusColor(int value) {
        // For example, uiState 2 gives content_alarm, while 0 or 5 gives content_darkgrey.
        switch( value ) {
        case 1:
            return R.color.content_ok;
        case 2:
            return R.color.content_alarm;
        }
        return R.color.content_darkgrey;
    }

    private void onScancodeClicked( View view )
    {
        if( mShipment != null ) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setTitle(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.frigo_ship_nve_edit));
            final EditText input = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.view_edittext, null);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(mShipment.getProductBarcode());
            // Input is capped at 20 characters, which limits the barcode that can be typed here.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            builder.setView(input);
            builder.setPositiveButton(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.dialog_accept_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An unset status (0) is replaced by the type's OK state, so entering a
                    // barcode alone is enough to enable save.
                    if (mShipment.getStatus() == 0) {
                        mShipment.setStatus(mPossibleStates.getOkState(mShipment.getType()).getRealState());  // just assume a "positive" shipment state for products to be marked as "deliverable" if we can do something
                    }
                    mShipment.setProductBarcode(input.getText().toString());
                    // Cleared so that a later setAddShipmentNVE does not try to dismiss a dialog
                    // that has already closed.
                    mNveEditDlg = null;
                    updateUI();
                }
            });
            builder.setNegativeButton(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.dialog_abort), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mNveEditDlg = null;
                }
            });
            mNveEditDlg = builder.create();
            mNveEditDlg.show();
        }
    }

    /**
     * Applies a barcode supplied from outside the dialog, closing any open manual edit first so
     * that its accept button cannot overwrite this value.
     */
    public void setAddShipmentNVE(String nve){
        if ( (mShipment != null) ) {
            if( mNveEditDlg != null ) {
                mNveEditDlg.dismiss();
                mNveEditDlg = null;
            }
            mShipment.setProductBarcode(nve);
            // Uses the same default-status rule as the manual edit; the barcode is set first, but
            // the order does not matter for the result.
            if (mShipment.getStatus() == 0) {
                mShipment.setStatus(mPossibleStates.getOkState(mShipment.getType()).getRealState());  // just assume a "positive" shipment state for products to be marked as "deliverable" if we can do something
            }
            updateUI();
        }
    }

    private void onSetStatus( View view )
    {
        Shipment shipment = mShipment;
        // Passes the current status, or 0 without a shipment, and this fragment as the callback,
        // so the choice returns via setStatus.
        ShipmentSetErrorDialogFragment
                .newInstance(shipment, mPossibleStates, null, shipment != null ? shipment.getStatus() : 0, this, false)
                .show(getActivity().getSupportFragmentManager(), "dialog-shipment-setstatus");
    }

    private void onCancelAdd( View view )
    {
        // Warns only when a barcode was actually entered while editing was allowed, meaning data
        // is being discarded.
        if( (mShipment != null) && !StringUtils.isEmpty(mShipment.getProductBarcode()) && mAreConsigmentsReady ) {
            Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.lc_ship_not_added), Toast.LENGTH_LONG).show();
        }
        if( mCallBackOnResult != null ){
            // Every cancel path reports false before dismissing.
            mCallBackOnResult.onResultAddShipment(false);
        }
        dismiss();
    }

    private void onSave( View view )
    {
        // Rechecks the same rule that enables the save button, so no message is sent with an empty
        // barcode or an unset status.
        if ( mAreConsigmentsReady && !StringUtils.isEmpty(mShipment.getProductBarcode()) && (mShipment.getStatus() != 0) ) {
            try {
                Driver driver = Application.getInstance().getDriver();

                // Built from the stop id and the barcode; for example, stop "S1" and barcode "123"
                // give "S1_bc_123", so one barcode at one stop always gives the same id.
                String shipmentUniqueId = mTourStop.getUniqueId() + "_bc_" + mShipment.getProductBarcode();

                // The outer list "addShipData" carries the identifiers, and the nested "tokens"
                // list below carries the coded fields.
                FvDataList msgTokens = (new FvDataList.Builder("addShipData")).
                        insertString("uniqueId", shipmentUniqueId).
                        insertString("stopUniqueId", mTourStop.getUniqueId()).
                        insertString("refItemNo", mTourStop.getItemNo()).
                        insertString("tourUniqueId", mTourUniqueId).
                        toFvList();

                msgTokens.insertItem( (new FvDataList.Builder("tokens")).
                        insertString("188", "addship"). //Command
                        insertString("174", mShipment.getProductBarcode()). //NVE
                        insertString("165", shipmentUniqueId).toFvList() ); //Uniqueid

                // The whole list is flattened into one XML string, which becomes the action's data
                // payload.
                String dataStream = FvDataXmlStreamer.streamLight(msgTokens);

                // The status travels as decimal text, so 3 becomes "3"; the host is cast to
                // ServiceConnectedActivity to send the action.
                String status = Integer.toString(mShipment.getStatus());

                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(
                        driver.getUniqueId(),
                        DriverAction.Type.ADD_SHIPMENT_AND_SEND_ACK,
                        null,
                        status,
                        dataStream,
                        null,
                        null)));

                // The success toast and the true callback happen only after sendMessage returns
                // without throwing.
                Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.lc_ship_added), Toast.LENGTH_LONG).show();
                if( mCallBackOnResult != null ){
                    mCallBackOnResult.onResultAddShipment(true);
                }
                dismiss();
            } catch (Exception e) {
                // Any exception, such as a host that is not a ServiceConnectedActivity, is only
                // logged; the dialog stays open and no callback fires.
                Trace.e("AddShipmentDialogFragmentLc", "exception trying to add shipment", e);
            }
        }else{
            // Reached when save is pressed without the required data, so the driver is asked to
            // complete it.
            Toast.makeText(getActivity(), getContext().getResources().getString(com.solmetor.lib_string_res.R.string.lc_ship_pls_add_data), Toast.LENGTH_LONG).show();
        }
    }

}
