/*
 * The shipment travels in the arguments and its product barcode is formatted into the question.
 * Yes sends a CHANGE_SHIPMENT_DATA DriverAction with the shipment's unique id and value "0"
 * through the hosting ServiceConnectedActivity; no only closes the dialog. The local shipment is
 * not changed here.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;

/**
 * Asks whether a shipment scanned again, which is already done, goes back to open (state 0); yes
 * sends the change to the service.
 */
public class ShipmentConfirmResetDialogFragment extends DialogFragment {

    private static final String ARG_SHIPMENT = "shipment";

    public static ShipmentConfirmResetDialogFragment newInstance(Shipment shipment) {
        ShipmentConfirmResetDialogFragment fragment = new ShipmentConfirmResetDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SHIPMENT, shipment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes creation through newInstance, since the arguments and the shipment are used
        // without a null check.
        final Shipment shipment = (Shipment) getArguments().getSerializable(ARG_SHIPMENT);
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyleDiag)
                .setMessage(getString(com.solmetor.lib_string_res.R.string.shipment_confirm_reset, shipment.getProductBarcode()))
                .setPositiveButton(com.solmetor.lib_string_res.R.string.yes, (dialog, which) -> {
                    // The driver is read when yes is pressed, not when the dialog was built, and a
                    // logged-in driver is required because its id is read directly.
                    Driver driver = Application.getInstance().getDriver();
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                            new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, shipment.getUniqueId(), "0", null)));
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.no, null)
                .create();
    }
}
