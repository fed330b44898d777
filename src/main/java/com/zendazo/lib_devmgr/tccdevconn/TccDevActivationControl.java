/*
 * Keeps the state of one device activation and turns the activation service's answers into states
 * for a handler. A caller stores the code with setActivationCode, which checks it only at exactly
 * twelve characters, then calls runCheck with a device id. The client's callback records the error
 * code and the failure flag that isRequestFailed, isCodeNotAcceptedError and isCodeInUseError
 * read. getApiToken sends a token request through the same client object, and clearData resets
 * everything except connectivity.
 */
package com.zendazo.lib_devmgr.tccdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.zendazo.lib_activation.ActivationClient;
import com.zendazo.lib_activation.ActivationClientImpl;
import com.zendazo.lib_activation.ActivationResult;
import com.zendazo.lib_activation.ApiTokenClient;
import com.zendazo.lib_activation.ApiTokenResult;

public class TccDevActivationControl {

    /**
     * Used when the constructor gets a null type; every activate call sends the type unchanged.
     */
    private static final String activationTypeDefault = "service";

    private final static String TAG = "ActivationControl";

    private final ApiTokenClient apiTokenClient;
    private String activationCode;
    private boolean isActivating = false;
    /**
     * Starts true, and validate keeps it true while the code is null or not exactly twelve
     * characters long, so false only ever means ActivationCodeUtil.checkCode rejected a complete
     * code.
     */
    private boolean isValid = true;
    private boolean hasConnectivity = true;
    private boolean isRequestFailed = false;
    /**
     * Error code of the last finished activation, reset to 0 by clearData and at the start of
     * runCheck; isCodeNotAcceptedError tests for 1 and isCodeInUseError for 2.
     */
    private int activationResultError = 0;

    private final ActivationClient activationClient;
    private final String activationType;
    private ActivationResultHandler resultHandler;

    /**
     * States passed to ActivationResultHandler; this class only ever reports OK, NOK, NOK_NOCONN,
     * NOK_WRONG_CODE, NOK_CODE_NOT_FOUND and NOK_WRONG_TYPE.
     */
    public enum Activation_state {
        NONE, OK, NOK, NOK_WRONG_CODE, NOK_CODE_NOT_FOUND, NOK_WRONG_TYPE, NOK_NOCONN, CODE_SET, RUNNING
    }

    public enum ApiToken_state {
        NONE, OK, NOK, NOK_NOCONN, RUNNING
    }

    TccDevActivationControl(final ActivationClientImpl activationClient,
                            final ActivationResultHandler resultHandler,
                            final String type,
                            final ApiTokenResultHandler apiTokenResultHandler) {
        this.activationClient = activationClient;
        this.resultHandler = resultHandler;
        this.activationType = type != null ? type : activationTypeDefault;
        this.apiTokenClient = activationClient;
        this.apiTokenResultHandler = apiTokenResultHandler;
    }

    public void clearData() {
        this.isActivating = false;
        this.activationCode = null;
        this.isValid = true;
        this.isRequestFailed = false;
        this.activationResultError = 0;
    }

    public boolean isActivating() {
        return this.isActivating;
    }

    public void setActivationCode(final String activationCode) {
        this.activationCode = activationCode;
        validate();
    }

    private void validate() {
        // Example: a null or 11-character code counts as valid because isComplete is false; a
        // 12-character code is valid only if ActivationCodeUtil.checkCode accepts it.
        isValid = !isComplete() || ActivationCodeUtil.checkCode(getActivationCode());
    }

    private String getActivationCode() {
        return this.activationCode;
    }

    public boolean isComplete() {
        return this.activationCode != null && this.activationCode.length() == 12;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setConnectivity(final boolean hasConnectivity) {
        this.hasConnectivity = hasConnectivity;
    }

    public boolean hasConnectivity() {
        return this.hasConnectivity;
    }

    public boolean isRequestFailed() {
        return hasConnectivity() && this.isRequestFailed;
    }

    public boolean isCodeNotAcceptedError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 1;
    }

    public boolean isCodeInUseError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 2;
    }

    /**
     * Resets the error fields first, so a result from an earlier run is not read as this one's.
     * The stored code is sent as it is, without checking isComplete or isValid.
     */
    public void runCheck(final String deviceId) {
        this.isActivating = true;
        activationResultError = 0;
        isRequestFailed = false;

        final String code = getActivationCode();
        if (deviceId == null) {
            Trace.e(TAG, "activate: illegal parameters: deviceId is null");
            return;
        }

        // Without connectivity nothing is sent, and the handler is called at once on the calling
        // thread with NOK_NOCONN and no result.
        if (this.hasConnectivity) {
            activationClient.activate(code, deviceId, activationType, new ActivationClient.Callback() {
                @Override
                public void onFinished(ActivationResult result) {
                    isRequestFailed = false;
                    isActivating = false;
                    // Stored before the handler runs, so the error queries already reflect this
                    // result inside OnActivationResult.
                    activationResultError = result.getErrorCode();
                    resultHandler.OnActivationResult(result, translateResult2ActivationState(result));
                }

                @Override
                public void onError(Exception e) {
                    Trace.e(TAG, "activationClient returned error", e);
                    isRequestFailed = true;
                    isActivating = false;
                    // Connectivity is read when the error arrives, so a connection lost during the
                    // request gives NOK_NOCONN instead of NOK.
                    resultHandler.OnActivationResult(null, !hasConnectivity ? Activation_state.NOK_NOCONN : Activation_state.NOK);
                }
            });
        } else {
            resultHandler.OnActivationResult(null, Activation_state.NOK_NOCONN);
        }
    }


    public void getApiToken(final String deviceId, final String activationcode) {
        isRequestFailed = false;
        if (deviceId == null || activationcode == null) {
            Trace.e(TAG, "activate: illegal parameters: deviceId is null");
            return;
        }
        if (this.hasConnectivity) {
            apiTokenClient.getApiToken(deviceId, activationcode, new ApiTokenClient.Callback() {
                @Override
                public void onSuccess(ApiTokenResult result) {
                    isRequestFailed = false;
                    apiTokenResultHandler.OnApiTokenResult(result, translateResult2ApiTokenState(result));
                }

                @Override
                public void onError(Exception e) {
                    Trace.e(TAG, "apiTokennClient returned error", e);
                    isRequestFailed = true;
                    resultHandler.OnActivationResult(null, !hasConnectivity ? Activation_state.NOK_NOCONN : Activation_state.NOK);
                }
            });
        } else {
            apiTokenResultHandler.OnApiTokenResult(null, ApiToken_state.NOK_NOCONN);
        }
    }

    /**
     * Success wins over any error code; otherwise 2 gives NOK_WRONG_CODE, 1 gives
     * NOK_CODE_NOT_FOUND, 3 gives NOK_WRONG_TYPE, and any other value, 0 included, gives NOK.
     */
    private static Activation_state translateResult2ActivationState(final ActivationResult activationResult) {

        if (activationResult.isSuccess()) {
            return Activation_state.OK;
        }

        if (activationResult.getErrorCode() == 2) {
            return Activation_state.NOK_WRONG_CODE;
        }
        if (activationResult.getErrorCode() == 1) {
            return Activation_state.NOK_CODE_NOT_FOUND;
        }
        if (activationResult.getErrorCode() == 3) {
            return Activation_state.NOK_WRONG_TYPE;
        }

        return Activation_state.NOK;
    }


    private static ApiToken_state translateResult2ApiTokenState(final ApiTokenResult activationResult) {
        return activationResult.isSuccess() ? ApiToken_state.OK : ApiToken_state.NOK;
    }


    /**
     * Its null initializer runs before the constructor body, so the handler assigned in the
     * constructor is the one kept.
     */
    private ApiTokenResultHandler apiTokenResultHandler = null;

    /**
     * Gets res as null whenever no ActivationResult came back, as with missing connectivity or a
     * client error.
     */
    public interface ActivationResultHandler {
        void OnActivationResult(ActivationResult res, TccDevActivationControl.Activation_state state);
    }

    public interface ApiTokenResultHandler {
        void OnApiTokenResult(ApiTokenResult res, TccDevActivationControl.ApiToken_state state);
    }
}
