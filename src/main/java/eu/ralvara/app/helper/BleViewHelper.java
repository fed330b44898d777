package eu.ralvara.app.helper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.app.android.core.helper.LocationHelper;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogInterval;

public class BleViewHelper {

	/**
	 * Returns whether the given templog's interval is linked to a BLE connection
	 * @param tempLog templog to check for
	 * @return true, if templog's interval is an interval linking to a BLE connection
	 */
	public static boolean tempLogHasBleState(TempLog tempLog) {
		return tempLog != null && tempLog.getInterval() != null && isBleState(tempLog.getInterval().getReqState());
	}

	/**
	 * Returns whether the given state belongs to Bluetooth
	 * @param state to check for
	 * @return true, if the given state is Bluetooth-specific
	 */
	public static boolean isBleState(TempLogInterval.TempLogReqState state) {
		return state != null && (state == TempLogInterval.TempLogReqState.BLE_CONNECTING ||
				state == TempLogInterval.TempLogReqState.BLE_REQUESTED ||
				state == TempLogInterval.TempLogReqState.BLE_USER_INT ||
				state == TempLogInterval.TempLogReqState.BLE_TIMEOUT ||
				state == TempLogInterval.TempLogReqState.BLE_SUCCESS ||
				state == TempLogInterval.TempLogReqState.BLE_ERROR);
	}

	/**
	 * Updates a given error message view based on current Bluetooth status
	 *
	 * @param context         the caller's context
	 * @param containerView   which contains the error message view [IN/OUT]
	 * @param errorMsgView    where the ui-action message should be written to [IN/OUT]
	 * @param devMgrData      the device module data
	 * @param updateErrorView whether the error message view should be updated
	 */
	public static void updateBleErrorMessage(final Context context, final View containerView,
											 final TextView errorMsgView, final DevMgrData devMgrData, boolean updateErrorView) {
		if (containerView != null) {
			// The container is shown only when an update is asked for and the system state is not
			// ready. In every other case it is hidden.
			if (updateErrorView && errorMsgView != null && context != null && devMgrData != null && !devMgrData.mSystemState.isReady()) {
				String errMsg = null;
				{
					// An unsupported Android version shows only that message. The other checks add
					// their messages joined by newlines.
					if (!devMgrData.mSystemState.isAndroidVersionSupported()) {
						errMsg = context.getString(R.string.devconn_androidver_not_supported);
					} else {
						if (devMgrData.mSystemState.getMissingPermissions() != null && devMgrData.mSystemState.getMissingPermissions().length > 0) {
							errMsg = "" + context.getString(R.string.devconn_missingperm);
						}

						if (devMgrData.mSystemState.isBleAdapterRequired() && !devMgrData.mSystemState.isBleAdapterEnabled()) {
							if (errMsg != null) {
								errMsg += "\n" + context.getString(R.string.devconn_plsenablebt);
							} else {
								errMsg = context.getString(R.string.devconn_plsenablebt);
							}
						}

						// Android 11 and lower: location services have to be switched on as well
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
							if (!LocationHelper.locationIsEnabled(context)) {
								if (errMsg != null) {
									errMsg += "\n" + context.getString(R.string.cfc_activate_location);
								} else {
									errMsg = context.getString(R.string.cfc_activate_location);
								}
							}
						}
					}
				}
				// errMsg stays null if not-ready has a cause none of these checks cover; the
				// container is still shown.
				errorMsgView.setText(errMsg);
				containerView.setVisibility(View.VISIBLE);
			} else {
				containerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows a A12 issue information and request permission button to the user
	 * @param activity that should present this action
	 */
	public static void requestPermissionsAfterInfoPopoup_A12BleScanError(final Activity activity) {
		if (activity == null) {
			return;
		}
		final View anchorView2 = View.inflate(activity, eu.ralvara.app.R.layout.dialog_permissions_maintenance_a12issue, null);
		final Button appSettingsButton = anchorView2.findViewById(eu.ralvara.app.R.id.appsettings);
		// Accepting and cancelling both request BLUETOOTH_CONNECT and BLUETOOTH_SCAN with request
		// code 0.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(anchorView2).setPositiveButton(com.solmetor.lib_string_res.R.string.accepted,
				(dialogInterface, i) -> ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN}, 0))
				.setOnCancelListener((dialogInterface) -> ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN}, 0)).create();
		// dismiss() does not fire the cancel listener, so this path opens the app details settings
		// without a permission request.
		appSettingsButton.setOnClickListener((btnView) -> {
			dialog.dismiss();
			IntentHelper.startActivity(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		});
		dialog.show();
	}

}
