/*
 * Sends telemetry driver actions through the service-connected activity and builds the consent
 * dialog that stores the user's choice. Both send methods build the same TELEMETRY_ACTION for the
 * logged-in driver and differ only in the action type, EVENT or LOG_TRIGGER. The dialog writes a
 * boolean under the "telemetry" preference, and that key's presence decides whether the dialog is
 * offered again.
 */
package eu.ralvara.app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.TelemetryHelper;
import eu.ralvara.common.model.DriverAction;

public class TelemetryUiHelper {

	/**
	 * The activity must be a ServiceConnectedActivity, otherwise the cast throws
	 * ClassCastException.
	 */
	public static void sendEvent(Activity activity, String event) {

        String driverId = Common.getLoggedInDriverId(activity);
		((ServiceConnectedActivity) activity).sendMessage(
				MessageHelper.createMessage(new DriverAction(driverId, DriverAction.Type.TELEMETRY_ACTION, TelemetryHelper.telemetryActions.EVENT.toString(), event, null))
        );
	}

    public static void sendTrigger(Activity activity, String event) {

        String driverId = Common.getLoggedInDriverId(activity);
        ((ServiceConnectedActivity) activity).sendMessage(
                MessageHelper.createMessage(new DriverAction(driverId, DriverAction.Type.TELEMETRY_ACTION, TelemetryHelper.telemetryActions.LOG_TRIGGER.toString(), event, null))
        );
    }

    public static AlertDialog createTelemetryDialog(final Context context, boolean forceShow) {

        final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // skip if the user has already clicked allow/deny and we don't want to force show the screen
        if(!forceShow && defaultPreferences.contains("telemetry")) {
            // Null means no dialog is needed; the caller has to check before showing.
            return null;
        }
        // The view is inflated without a parent, since the dialog attaches it.
        View dialogLayout = View.inflate(context, R.layout.dialog_telemetry_maintenance, null);

        return new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag)
                .setView(dialogLayout)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.allow, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // apply writes asynchronously; dismissing with back or outside touch runs
                        // neither button, so no key is stored and the dialog is offered again next
                        // time.
                        defaultPreferences.edit().putBoolean("telemetry", true).apply();
                    }
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.reject, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        defaultPreferences.edit().putBoolean("telemetry", false).apply();
                    }
                })
                .create();
    }
}
