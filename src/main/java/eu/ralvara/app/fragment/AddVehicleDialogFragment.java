/*
 * Trims the typed vehicle name, drops blank input and sends the name to the service as a new
 * manual vehicle. The reply reaches the static onNewVehicle through the activity's callback, and
 * only a response whose value is a Vehicle leads anywhere. That case sends two actions: one
 * marking the vehicle as the driver's selected item, then one reporting the new vehicle selection
 * for the logged-in driver. Nothing is posted on the EventBus and no local list is changed.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Vehicle;

/**
 * Manual entry of a vehicle name ("other" in SelectVehicleDialogFragment). The name goes to the
 * service as a new manual vehicle; the vehicle it replies with is selected as
 * SelectVehicleDialogFragment selects one from the list.
 */
public class AddVehicleDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, since the dialog keeps no state of its own.
     */
    public static AddVehicleDialogFragment newInstance() {
        return new AddVehicleDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View v = View.inflate(getContext(), R.layout.dialog_add_vehicle, null);
        final EditText input = v.findViewById(R.id.input);
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_vehicle)
                .setView(v)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, (d, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty())
                        return;
                    // The activity is captured here and handed to the static callback, which never
                    // touches this fragment.
                    final ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                    Driver driver = Application.getInstance().getDriver();
                    activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(),
                            DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, null, "vehicle", name)),
                            msg -> onNewVehicle(activity, msg));
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.back, null)
                .create();
    }

    /**
     * A non-response message, or a response whose value is not a Vehicle, ends here with no
     * effect.
     */
    private static void onNewVehicle(ServiceConnectedActivity activity, Message msg) {
        if (msg.what != MessageHelper.MSG_RESPONSE || !(MessageHelper.extractData(msg) instanceof Response))
            return;
        Object value = ((Response) MessageHelper.extractData(msg)).getValue();
        if (!(value instanceof Vehicle))
            return;
        Vehicle vehicle = (Vehicle) value;
        Driver driver = Application.getInstance().getDriver();
        // Reports the new vehicle's id as the driver's selected vehicle item.
        activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(),
                DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, driver.getUniqueId(), "vehicle", vehicle.getUniqueId())));
        // This driver id comes from Common.getLoggedInDriverId rather than from the Application's
        // driver; the vehicle id fills both the item id and the first value.
        activity.sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(activity),
                DriverAction.Type.NEW_VEHICLE_SELECTED, vehicle.getUniqueId(), vehicle.getUniqueId(), null)));
    }
}
