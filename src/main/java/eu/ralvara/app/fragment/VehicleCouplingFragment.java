/*
 * Shows the driver's current vehicle and trailer and sends coupling requests to the service. The
 * start button opens openSelectDialog over the driver's trailers, with this fragment as the
 * callback. The delete button decouples the trailer that is currently coupled. Both paths end in
 * onSelectTruckTrailer, which sends a COUPLING_REQ DriverAction for the chosen trailer id. The
 * names shown are read from the Application's driver on each updateUI, which runs when the view is
 * created and on each DriverUpdatedEvent.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Coupling screen: the driver's vehicle and coupled trailer; couple another trailer (chosen with
 * openSelectDialog) or decouple the coupled one. Both go to the service as a COUPLING_REQ whose
 * id names the traction and trailer actions ("NONE_COUPLE", "NONE_DECOUPLE").
 */
public class VehicleCouplingFragment extends EventBusFragment implements VehicleCouplingCallback {
    private TextView mVehicleView;
    private TextView mTrailerView;

    /**
     * Replaces the container and adds the change to the back stack, so Back leaves the coupling
     * screen.
     */
    public static void show(FragmentManager fm) {
        fm.beginTransaction()
                .replace(R.id.container, new VehicleCouplingFragment(), "vehicle_coupling")
                .addToBackStack("vehicle_coupling")
                .commit();
    }

    /**
     * Lets the driver choose one of his trailers (or, with selectVehicle, vehicles); the choice
     * goes to the callback as a COUPLE, backing out as canceled.
     */
    public static void openSelectDialog(Activity activity, Driver driver, boolean selectVehicle, VehicleCouplingCallback callback) {
        // The list is final and keeps its order, so the clicked position indexes both names and
        // items. A null driver or a null list gives a dialog with only the back button.
        final List<ListItem> items = new ArrayList<>();
        if (driver != null && (selectVehicle ? driver.getVehicles() : driver.getTrailers()) != null)
            items.addAll(selectVehicle ? driver.getVehicles() : driver.getTrailers());
        List<String> names = new ArrayList<>();
        for (ListItem item : items)
            names.add(item.getDescription());
        // A selection always reports COUPLE, even when selectVehicle is set. Both the back button
        // and a cancel report canceled, with a null action and a null id.
        new AlertDialog.Builder(activity)
                .setTitle(selectVehicle ? R.string.select_vehicle : com.solmetor.lib_string_res.R.string.select_trailer)
                .setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names),
                        (d, which) -> callback.onSelectTruckTrailer(false, CouplingRequest.CouplingAction.COUPLE, items.get(which).getUniqueId()))
                .setNegativeButton(com.solmetor.lib_string_res.R.string.back, (d, which) -> callback.onSelectTruckTrailer(true, null, null))
                .setOnCancelListener(d -> callback.onSelectTruckTrailer(true, null, null))
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_coupling, container, false);
        mVehicleView = view.findViewById(R.id.selected_vehicle);
        mTrailerView = view.findViewById(R.id.selected_trailer);
        // Opens the trailer list (selectVehicle is false), with this fragment receiving the
        // choice.
        view.findViewById(R.id.start_coupling).setOnClickListener(v ->
                openSelectDialog(getActivity(), Application.getInstance().getDriver(), false, this));
        view.findViewById(R.id.delete).setOnClickListener(v -> {
            Driver driver = Application.getInstance().getDriver();
            // Without a driver or a coupled trailer, the button does nothing.
            if (driver != null && driver.getActualTrailer() != null)
                onSelectTruckTrailer(false, CouplingRequest.CouplingAction.DECOUPLE, driver.getActualTrailer().getUniqueId());
        });
        updateUI();
        return view;
    }

    public void onEventMainThread(DriverUpdatedEvent event) {
        updateUI();
    }

    private void updateUI() {
        // Reads the driver each time instead of keeping a copy, so the latest update shows. A
        // missing vehicle or trailer shows -.
        Driver driver = Application.getInstance().getDriver();
        mVehicleView.setText(driver != null && driver.getActualVehicle() != null ? driver.getActualVehicle().getName() : "-");
        mTrailerView.setText(driver != null && driver.getActualTrailer() != null ? driver.getActualTrailer().getName() : "-");
    }

    @Override
    public void onSelectTruckTrailer(boolean canceled, CouplingRequest.CouplingAction action, String selectedTrailer) {
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        // A cancel, a missing action or id, or a detached activity ends here with nothing sent.
        if (canceled || action == null || selectedTrailer == null || activity == null)
            return;
        Driver driver = Application.getInstance().getDriver();
        // The driver id falls back to an empty string. The action id joins NONE and the action, so
        // DECOUPLE gives NONE_DECOUPLE, and the trailer id is the last argument.
        activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver != null ? driver.getUniqueId() : "",
                DriverAction.Type.COUPLING_REQ, CouplingRequest.CouplingAction.NONE + "_" + action, null, selectedTrailer)));
    }
}
