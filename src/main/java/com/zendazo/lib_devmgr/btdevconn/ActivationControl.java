package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.zendazo.lib_activation.ActivationClient;
import com.zendazo.lib_activation.ActivationClientImpl;
import com.zendazo.lib_activation.ActivationResult;

import eu.ralvara.common.model.connect.BleAuth;

/**
 * Checks the activation (QR) code of an OBU's services with the activation server, by the OBU's
 * IMEI, and reports the outcome as a BleAuth.activation_state through the ActivationResultHandler
 * (the Bluetooth twin of TccDevActivationControl).
 */
public class ActivationControl {

    private static final String activationType = "service";

    private final static String TAG = "ActivationControl";

    private final ActivationClient activationClient;
    private final ActivationResultHandler resultHandler;
    private String activationCode;
    private boolean isValid = true;
    private boolean hasConnectivity = true;

    ActivationControl(final ActivationClientImpl activationClient, final ActivationResultHandler resultHandler) {
        this.activationClient = activationClient;
        this.resultHandler = resultHandler;
    }

    public void setActivationCode(final String activationCode) {
        this.activationCode = activationCode;
        // Only a complete code is checked, as on the activation screens.
        isValid = activationCode == null || activationCode.length() != ActivationCodeUtil.CODE_LENGTH
                || ActivationCodeUtil.checkCode(activationCode);
    }

    public void setConnectivity(final boolean hasConnectivity) {
        this.hasConnectivity = hasConnectivity;
    }

    /**
     * Sends the code set before for the OBU with the given IMEI. Without an IMEI nothing is sent
     * and no result follows; an invalid code gives NOK_CODE_NOT_FOUND and offline NOK_NOCONN,
     * both without a request.
     */
    public void runCheck(final String imei) {
        if (imei == null) {
            Trace.e(TAG, "activate: illegal parameters: imei is null");
            return;
        }
        if (activationCode == null || !isValid) {
            resultHandler.OnActivationResult(null, BleAuth.activation_state.NOK_CODE_NOT_FOUND);
            return;
        }
        if (!hasConnectivity) {
            resultHandler.OnActivationResult(null, BleAuth.activation_state.NOK_NOCONN);
            return;
        }
        activationClient.activate(activationCode, imei, activationType, new ActivationClient.Callback() {
            @Override
            public void onFinished(ActivationResult result) {
                resultHandler.OnActivationResult(result, translateResult2ActivationState(result));
            }

            @Override
            public void onError(Exception e) {
                Trace.e(TAG, "activationClient returned error", e);
                resultHandler.OnActivationResult(null, !hasConnectivity ? BleAuth.activation_state.NOK_NOCONN : BleAuth.activation_state.NOK);
            }
        });
    }

    /**
     * Success wins over any error code; codes 2, 1 and 3 map as in TccDevActivationControl, and
     * every other code (and a missing answer) gives NOK.
     */
    private static BleAuth.activation_state translateResult2ActivationState(final ActivationResult activationResult) {
        if (activationResult == null) {
            return BleAuth.activation_state.NOK;
        }
        if (activationResult.isSuccess()) {
            return BleAuth.activation_state.OK;
        }
        if (activationResult.getErrorCode() == 2) {
            return BleAuth.activation_state.NOK_WRONG_CODE;
        }
        if (activationResult.getErrorCode() == 1) {
            return BleAuth.activation_state.NOK_CODE_NOT_FOUND;
        }
        if (activationResult.getErrorCode() == 3) {
            return BleAuth.activation_state.NOK_WRONG_TYPE;
        }
        return BleAuth.activation_state.NOK;
    }

    public interface ActivationResultHandler {
        void OnActivationResult(ActivationResult res, BleAuth.activation_state state);
    }
}
