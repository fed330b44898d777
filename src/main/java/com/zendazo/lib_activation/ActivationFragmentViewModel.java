/*
 * Holds the state behind an activation screen and drives the activation request. The view pushes
 * typed text through setActivationCode, which revalidates it, and reports connectivity through
 * setConnectivity; it then reads the boolean getters to render. activate clears earlier errors,
 * resolves the device id and calls ActivationClient. On success the callback stores host and
 * device id in the default shared preferences and navigates to the success screen; otherwise it
 * asks the view to redraw through onUpdate.
 */
package com.zendazo.lib_activation;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.solmetor.app.android.devids.AssetIdSupplier;

public class ActivationFragmentViewModel {

    private static final String TAG = "Activation";

    private final ActivationClient activationClient;
    private final View view;
    private final NavigationController navigationController;

    private boolean isActivating = false;
    private boolean isValid = true;
    private boolean hasConnectivity = true;

    private String activationCode;
    private boolean isRequestFailed = false;
    /**
     * Error code from the last ActivationResult: 1 is reported as code not accepted, 2 as code in
     * use, and any other value as neither.
     */
    private int activationResultError = 0;

    ActivationFragmentViewModel(ActivationClient activationClient, View view, NavigationController navigationController) {
        this.activationClient = activationClient;
        this.view = view;
        this.navigationController = navigationController;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
        validate();
    }

    public boolean isActivating() {
        return isActivating;
    }

    private String getActivationCode() {
        return activationCode;
    }

    private void validate() {
        // Incomplete input counts as valid, so no error shows while typing. For example, a
        // 5-character code is valid, and a 12-character code is valid only if
        // ActivationCodeUtil.checkCode accepts it.
        isValid = !isComplete() || ActivationCodeUtil.checkCode(getActivationCode());
    }

    public boolean isComplete() {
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
        // Without connectivity, every error getter returns false, so only the connectivity state
        // is shown.
        return hasConnectivity() && isRequestFailed;
    }

    public boolean isCodeNotAcceptedError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 1;
    }

    public boolean isCodeInUseError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 2;
    }

    public void activate() {
        isActivating = true;
        activationResultError = 0;
        isRequestFailed = false;

        String code = getActivationCode();
        // The device id is looked up only when the view reports no missing permission; otherwise
        // it stays null and no request is sent.
        final String deviceId = !view.isPermissionMissing() ? AssetIdSupplier.getBestDeviceId(view.getContext()) : null;
        if (deviceId != null) {
            activationClient.activate(code, deviceId, new ActivationClient.Callback() {
                @Override
                public void onError(Exception exception) {
                    Trace.e(TAG, "activationClient returned error", exception);
                    isRequestFailed = true;
                    isActivating = false;
                    view.onUpdate();
                }

                @Override
                public void onFinished(ActivationResult result) {
                    isRequestFailed = false;
                    isActivating = false;
                    activationResultError = result.getErrorCode();
                    if (result.isSuccess()) {
                        // ActivationDeviceCheckHelper.hasHostAndDeviceCheckIsOk later reads these
                        // two keys to decide whether the activation still holds for this device.
                        PreferenceManager.getDefaultSharedPreferences(view.getContext())
                                .edit()
                                .putString("activation.hostid", result.getHostId())
                                .putString("activation.deviceid", deviceId)
                                .apply();
                        // On success only navigation is triggered, and view.onUpdate is not
                        // called.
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

    public interface View {

        Context getContext();

        boolean isPermissionMissing();

        void onUpdate();
    }

    public interface NavigationController {

        void showSuccess();
    }
}
