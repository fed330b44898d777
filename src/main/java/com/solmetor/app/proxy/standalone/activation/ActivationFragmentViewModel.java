/*
 * Holds the activation screen's state and runs the activation request. A code is complete at
 * exactly 12 characters, and only complete codes are checked with ActivationCodeUtil, so partial
 * input never shows as invalid. activate clears the previous outcome, gets a device id unless the
 * permission is missing and calls the client; on success the host id and device id go to the
 * default shared preferences and the view navigates on, otherwise the view is asked to refresh.
 * The error getters are layered: nothing is reported while offline, and a failed request hides
 * result error codes.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.solmetor.app.android.devids.AssetIdSupplier;
import com.zendazo.lib_activation.ActivationClient;
import com.zendazo.lib_activation.ActivationResult;

public class ActivationFragmentViewModel {
    private static final String TAG = "Activation";

    public interface View {
        void onUpdate();
        Context getContext();
        boolean isPermissionMissing();
    }

    public interface NavigationController {
        void showSuccess();
    }

    private final ActivationClient       activationClient;
    private final View                   view;
    private final NavigationController   navigationController;

    private       boolean isActivating       = false;
    /**
     * Starts true so an empty field shows no validity error.
     */
    private       boolean isValid            = true;
    private       boolean hasConnectivity    = true;
    private       boolean isRequestFailed    = false;
    /**
     * 0 means no result error; set from the result's error code, which the getters below compare
     * against 1, 2 and 3.
     */
    private       int     activationResultError = 0;
    private       String  activationCode;

    ActivationFragmentViewModel(ActivationClient activationClient, View view, NavigationController navigationController) {
        this.activationClient     = activationClient;
        this.view                 = view;
        this.navigationController = navigationController;
    }

    public boolean isActivating() {
        return isActivating;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
        validate();
    }

    private void validate() {
        // Example: "12AB" has length 4, so it isn't complete and isValid stays true; at 12
        // characters checkCode decides.
        isValid = (!isComplete() || ActivationCodeUtil.checkCode(getActivationCode()));
    }

    private String getActivationCode() {
        return activationCode;
    }

    public boolean isComplete() {
        // activationCode is null until the first text change arrives.
        return activationCode != null && activationCode.length() == 12;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isMissingPermission() {
        return view.isPermissionMissing();
    }

    public void setConnectivity(boolean hasConnectivity) {
        this.hasConnectivity = hasConnectivity;
    }

    public boolean hasConnectivity() {
        return hasConnectivity;
    }

    public boolean isRequestFailed() {
        // While offline this stays false so only the no-connectivity message shows.
        return hasConnectivity() && isRequestFailed;
    }

    public boolean isCodeNotAcceptedError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 1;
    }

    public boolean isWrongTypeError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 3;
    }

    public boolean isCodeInUseError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 2;
    }

    public void activate() {
        // Old errors are cleared before the request so they vanish while it runs.
        isActivating = true;
        activationResultError = 0;
        isRequestFailed = false;

        final String code = getActivationCode();
        // The device id is only looked up when the permission is present; otherwise it stays null
        // and nothing is sent.
        final String deviceId = view.isPermissionMissing() ? null : AssetIdSupplier.getBestDeviceId(view.getContext());

        if (deviceId != null) {
            activationClient.activate(code, deviceId, "slapp", new ActivationClient.Callback() {
                @Override
                public void onError(Exception e) {
                    Trace.e(TAG, "activationClient returned error", e);
                    isRequestFailed = true;
                    isActivating = false;
                    view.onUpdate();
                }

                @Override
                public void onFinished(ActivationResult result) {
                    isRequestFailed = false;
                    isActivating = false;
                    // The error code is stored even on success, where the screen is replaced
                    // instead of refreshed.
                    activationResultError = result.getErrorCode();
                    if (result.isSuccess()) {
                        // apply writes the preferences in the background without blocking the
                        // callback.
                        PreferenceManager.getDefaultSharedPreferences(view.getContext())
                            .edit()
                            .putString("activation.hostid", result.getHostId())
                            .putString("activation.deviceid", deviceId)
                            .apply();
                        navigationController.showSuccess();
                    } else {
                        view.onUpdate();
                    }
                }
            });
        } else {
            Trace.e(TAG, "activate: illegal parameters: deviceId is null");
        }
    }
}
