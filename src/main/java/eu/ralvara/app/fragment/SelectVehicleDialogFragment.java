/*
 * Shows the driver's vehicles plus a trailing "other" row in an AlertDialog list. Picking a real
 * vehicle sends DriverAction messages through the host activity, which is cast to
 * ServiceConnectedActivity, and then pops the back stack. Picking "other" opens
 * AddVehicleDialogFragment instead.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ListItemArrayAdapter;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

public class SelectVehicleDialogFragment extends DialogFragment {

    /**
     * Stores the flag under "open-after-selection", the same key the trailer dialog uses.
     */
    public static SelectVehicleDialogFragment newInstance(boolean openAfterSelection) {
        SelectVehicleDialogFragment f = new SelectVehicleDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("open-after-selection", openAfterSelection);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Driver driver = Application.getInstance().getDriver();
        // The driver's list is copied, so appending the extra row leaves the driver model
        // unchanged. For example, two vehicles give three rows, and which == 2 selects the "other"
        // row.
        ArrayList<ListItem> vehicles = new ArrayList<>(driver.getVehicles());
        ListItem other = new ListItem();
        other.setUniqueId("other");
        other.setDescription(getString(R.string.other));
        vehicles.add(other);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setAdapter(new ListItemArrayAdapter(getActivity(), vehicles, eu.ralvara.app.R.drawable.ic_truck_rlz), (dialog1, which) -> {
                    ListItem selectedVehicle = vehicles.get(which);
                    // Matching is by id, so any entry whose id is "other" takes this branch.
                    if("other".equals(selectedVehicle.getUniqueId())) {
                        AddVehicleDialogFragment newFragment = AddVehicleDialogFragment.newInstance();
                        newFragment.show(getFragmentManager(), "dialog-add-vehicle");
                    } else {
                        // report the selected vehicle
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                                new DriverAction(
                                        driver.getUniqueId(),
                                        DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED,
                                        driver.getUniqueId(),
                                        "vehicle",
                                        selectedVehicle.getUniqueId()
                                )
                        ));
                        // new vehicle action for the logged-in driver
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(
                                Common.getLoggedInDriverId(getActivity()),
                                DriverAction.Type.NEW_VEHICLE_SELECTED,
                                selectedVehicle.getUniqueId(),
                                selectedVehicle.getUniqueId(),
                                null)
                        ));

                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(
                                driver.getUniqueId(),
                                DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED,
                                driver.getUniqueId(),
                                "vehicle",
                                selectedVehicle.getUniqueId())));


                        // Pops the top back-stack entry asynchronously once the messages are
                        // queued; the list click itself closes the dialog.
                        getFragmentManager().popBackStack();
                    }
                }).setTitle(R.string.select_vehicle)
                .setCancelable(true)
                .create();
        // Together with setCancelable(true), this lets a back press or an outside touch close the
        // dialog without sending anything.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
