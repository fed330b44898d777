/*
 * Confirmation dialog for decoupling the trailer. The yes button tells the service, through the
 * hosting ServiceConnectedActivity, that the driver decoupled the trailer. It then posts an empty
 * TrailerSelectedEvent so subscribers see no trailer selected, and requests the driver record
 * again with an empty response listener. The no button does nothing.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

/**
 * Asks the driver to confirm decoupling the manually coupled trailer. On yes the service is told
 * the trailer is decoupled, no trailer is selected any more and the driver data is requested anew.
 */
public class ConfirmDecoupleTrailerDialogFragment extends DialogFragment {

    public static ConfirmDecoupleTrailerDialogFragment newInstance() {
        return new ConfirmDecoupleTrailerDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setTitle(com.solmetor.lib_string_res.R.string.decouple_trailer)
                .setMessage(R.string.decouple_trailer_confirm)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.yes, (d, which) -> {
                    ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                    Driver driver = Application.getInstance().getDriver();
                    // Without a logged-in driver, both the action and the data request carry an
                    // empty id instead of failing on null.
                    String driverId = driver != null ? driver.getUniqueId() : "";
                    activity.sendMessage(MessageHelper.createMessage(new DriverAction(driverId, DriverAction.Type.TRAILER_DECOUPLED, null, null, null)));
                    // The empty id stands for no trailer selected; it is posted before the
                    // refreshed driver data can arrive.
                    EventBus.getDefault().post(new TrailerSelectedEvent(""));
                    activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, driverId)), message -> {}, 30000);
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.no, null)
                .create();
    }
}
