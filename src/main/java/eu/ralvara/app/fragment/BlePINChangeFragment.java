/*
 * Runs the PIN-change screen for a Bluetooth-connected device. The user first supplies an
 * activation code, typed or scanned, which is sent to the device and validated. Once the device
 * reports that no code step is needed, the user enters a new PIN twice and saves it. Results of
 * these commands are shown only when a later BleDataEvent arrives: its BleData is stored in
 * mBleData and read by every view-update and readiness method. Commands leave as DriverAction
 * messages through the hosting ServiceConnectedActivity. A PIN state of CHANGED ends the flow with
 * a toast, a reset command and a return to the previous screen.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BleDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ScanViewHelper;
import eu.ralvara.app.widget.BleMissingFeatureView;
import eu.ralvara.app.widget.BlePinView;
import eu.ralvara.app.widget.BleServiceActivationView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;

public class BlePINChangeFragment extends EventBusFragment implements ScanViewHelper.ScanViewCallback {

    public static String LABEL = "changePIN";

    private BleMissingFeatureView mBleMissingFeaturesView;
    private BlePinView mBlePinView;
    private BleServiceActivationView mBleServiceActivationView;

    /**
     * Latest device state from the most recent BleDataEvent; null until the first event arrives,
     * and every readiness check here treats null as not ready.
     */
    private BleData mBleData = null;
    LinearLayout content_pin_change;
    EditText editTextActivationCode;
    Button savePIN;
    TextView hintCodeNotValid;
    LinearLayout scanQrWrapper;
    LinearLayout newPinWrapper;
    EditText pin1, pin2;
    ImageButton scanQr;
    LinearLayout hintPinDifferent;
    TextView pin_changing_state_msg;
    Button validateQrButton;

    //Error messages
    TextView requestFailedMessage;
    TextView codeNotAcceptedMessage;
    TextView codeInUseMessage;
    TextView codeHasWrongTypeMessage;
    TextView noConnectivityMessage;
    TextView codeValidationHint;
    private ContentLoadingProgressBar statusProgress;



    /**
     * The cast requires the calling activity to be a ServiceConnectedActivity. The reset is needed
     * because a PIN state of CHANGED left over from an earlier visit would otherwise make
     * updateSavePINButtonAndHint close the new screen at once.
     */
    public static BlePINChangeFragment newInstance(Activity callingActivity) {
        // reset the pin change state before the page is opened
        ((ServiceConnectedActivity)callingActivity).sendMessage(MessageHelper.createMessage(
                new DriverAction(null, DriverAction.Type.DEVCONN_ACTION,
                        BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString(), null,null)));

        return new BlePINChangeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The activation-code area starts visible and the new-PIN area hidden; updatePinChangeView
        // changes this only once device state arrives.
        final View root = inflater.inflate(R.layout.fragment_ble_change_pin, container, false);

        mBleMissingFeaturesView = root.findViewById(R.id.ble_missing_features_view);
        mBlePinView = root.findViewById(R.id.ble_pin_view);
        mBleServiceActivationView = root.findViewById(R.id.ble_service_activation_view);

        content_pin_change = root.findViewById(R.id.content_pin_change);


        scanQrWrapper = root.findViewById(R.id.scan_qr_wrapper);
        newPinWrapper = root.findViewById(R.id.new_pin_wrapper);
        scanQr = root.findViewById(R.id.scan_qr_for_pin_change);
        editTextActivationCode = root.findViewById(R.id.editTextActivationCodePinChange);
        pin1 = root.findViewById(R.id.pin_1);
        pin2 = root.findViewById(R.id.pin_2);
        hintPinDifferent = root.findViewById(R.id.hint_pin_different);
        pin_changing_state_msg = root.findViewById(R.id.pin_changing_state_msg);
        savePIN = root.findViewById(R.id.save_pin);
        validateQrButton = root.findViewById(R.id.validate_qr);
        hintCodeNotValid = root.findViewById(R.id.codeNotValidMessageConnect);

        requestFailedMessage = root.findViewById(R.id.requestFailedMessage);
        codeNotAcceptedMessage = root.findViewById(R.id.codeNotAcceptedMessage);
        codeInUseMessage = root.findViewById(R.id.codeInUseMessage);
        codeHasWrongTypeMessage = root.findViewById(R.id.codeHasWrongTypeMessage);
        noConnectivityMessage = root.findViewById(R.id.noConnectivityMessage);
        codeValidationHint = root.findViewById(R.id.codeValidationHint);
        statusProgress = root.findViewById(R.id.status_progress);

        // Validation stays disabled until checkQrCodeInput accepts a code.
        validateQrButton.setEnabled(false);
        // Every change to the code field passes through BindingTextWatcher and may send the code
        // to the device. This includes setText calls from onScanResult and updateQrCode.
        editTextActivationCode.addTextChangedListener(new BindingTextWatcher());


        // Both PIN fields take masked text of at most 20 characters; the input type is plain text,
        // so letters are accepted as well as digits.
        pin1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pin1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        pin1.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pin2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pin2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        pin2.setTransformationMethod(PasswordTransformationMethod.getInstance());

        scanQrWrapper.setVisibility(View.VISIBLE);
        newPinWrapper.setVisibility(View.GONE);

        // Passed as the scan callback so that onScanResult on this fragment receives the result.
        BlePINChangeFragment instance = this;

        scanQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag "activation_code" is matched in onScanResult to route the result back
                // into the code field.
                ScanViewHelper.openScanView(BlePINChangeFragment.this.getActivity(), instance, "activation_code", ScanViewHelper.ScanMode.CODE);
            }
        });

        validateQrButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                // request validation of the entered activation code
                ServiceConnectedActivity callingActivity = (ServiceConnectedActivity) getContext();
                if (callingActivity != null) {
                    callingActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_CHECK_QR.toString(), editTextActivationCode.getText().toString(), null)));
                }
                // Entry stays locked and the spinner stays shown until a later BleDataEvent
                // reports the activation state. updatePinChangeView then unlocks the controls
                // through toggleQrUi.
                codeValidationHint.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.VISIBLE);
                editTextActivationCode.setEnabled(false);
                scanQr.setEnabled(false);

            }
        });

        // Cleared before the listeners are attached, so this reset does not run
        // updateSavePINButtonAndHint.
        pin1.setText(null);
        pin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //NOT IN USE
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //NOT IN USE
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit in either field, so the save button and the mismatch
                // hint follow the current pair.
                updateSavePINButtonAndHint();
            }
        });
        pin2.setText(null);
        pin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //NOT IN USE
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //NOT IN USE
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSavePINButtonAndHint();
            }
        });
        savePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getPin2Use returns null unless both fields match and are non-empty, so a
                // mismatched pair sends nothing.
                String validPin = getPin2Use();
                if (isReady2SavePin(validPin)) {
                    ServiceConnectedActivity callingActivity = (ServiceConnectedActivity) getContext();
                    if (callingActivity != null) {
                        // The BLE_DATA_AUTH_PIN command carries the new PIN as the action's value.
                        callingActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_PIN.toString(), validPin, null)));
                    }

                }

                //disable saving until a new bleData event is received
                savePIN.setEnabled(false);

            }
        });
        return root;
    }

    /**
     * Cancelling a scan leaves the code field and the buttons as they were.
     */
    @Override
    public void onScanAborted(String callerTag) {

    }

    @Override
    public void onScanResult(String callerTag, String result) {
        // Only results tagged "activation_code" are used. A 12-character result rejected by
        // ActivationCodeUtil.checkCode is dropped, but the not-valid hint is left showing. A
        // result of any other length is dropped silently.
        if ("activation_code".equals(callerTag)) {
            if (checkQrCodeInput(result)) {
                // setText triggers BindingTextWatcher, which forwards the scanned code to the
                // device.
                editTextActivationCode.setText(result);
            }
        }
    }

    @Override
    public void onResume() {
        // The state request has a 30000 ms timeout and a reply handler that does nothing, so
        // screen updates rely on onEventMainThread.
        ServiceConnectedActivity callingActivity = (ServiceConnectedActivity) getContext();
        if (callingActivity != null) {
            Common.updateActionbarTitle(callingActivity, callingActivity.getResources().getString(com.solmetor.lib_string_res.R.string.cfc_change_pin), true);
            callingActivity.setDrawerIndicatorEnabled(false);
            callingActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString())), message -> {
            }, 30000L);
        }
        super.onResume();
    }

    /**
     * Only a 12-character code is judged. An accepted code enables validation and hides the
     * not-valid hint; a rejected one does the opposite. Null or any other length returns false and
     * leaves the button and hint untouched, so an 11-character partial entry keeps whatever the
     * previous check set. The first check runs when the 12th character is typed.
     */
    private boolean checkQrCodeInput(String code) {
        boolean result = false;
        if (code != null) {
            if (code.length() == 12) {
                if (ActivationCodeUtil.checkCode(code)) {
                    validateQrButton.setEnabled(true);
                    hintCodeNotValid.setVisibility(View.GONE);
                    result = true;
                } else {
                    validateQrButton.setEnabled(false);
                    hintCodeNotValid.setVisibility(View.VISIBLE);
                }
            }
        }
        return result;
    }

    /**
     * Pushes edits of the activation-code field to the device whenever they differ from the code
     * the device last reported.
     */
    private final class BindingTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            //get new text
            String newQrCode = s.toString();
            //compare with old data received via ble
            String oldQrCode = mBleData != null && mBleData.getBleAuth() != null ? mBleData.getBleAuth().getQrCode() : null;
            // A text equal to the code in mBleData is not resent, so updateQrCode writing the
            // device's own code into the field does not echo it back. Example: the device reports
            // code X, updateQrCode sets the field to X, and the watcher sends nothing.
            if (!newQrCode.equals(oldQrCode)) {
                // check new code
                final boolean codeIsValid = checkQrCodeInput(newQrCode);
                // send new QR code to device
                ServiceConnectedActivity callingActivity = (ServiceConnectedActivity) getContext();
                if (callingActivity != null) {
                    callingActivity.sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString(), codeIsValid ? newQrCode : "", null, null, null)));
                }
            }
        }
    }

    /**
     * Returns the PIN only when the first field is non-empty and both fields are equal, otherwise
     * null. Example: "1234"/"1243" gives null, while "1234"/"1234" gives "1234".
     */
    private String getPin2Use() {
        String result = null;
        String pinOne = pin1.getText().toString();
        String pinTwo = pin2.getText().toString();
        if (!StringUtils.isEmpty(pinOne) && pinOne.equals(pinTwo)) {
            result = pinOne;
        }
        return result;
    }
    /**
     * True when at least one field has text; it keeps the mismatch hint from appearing while both
     * fields are empty.
     */
    private boolean isPinInputAvailable() {
        String pinOne = pin1.getText().toString();
        String pinTwo = pin2.getText().toString();
        return !StringUtils.isEmpty(pinOne) || !StringUtils.isEmpty(pinTwo);
    }

    /**
     * Saving needs a matching pair and either no PIN error from the device or activation OK; a
     * null mBleData means not ready. Example: PIN_WRONG with activation OK and matching entries
     * gives true, while PIN_WRONG with activation RUNNING gives false.
     */
    private boolean isReady2SavePin(String validPin) {
        // error code
        boolean noPinError = mBleData != null && mBleData.getErrorCode() != FleetDev.ble_error_code.PIN_MISSING && mBleData.getErrorCode() != FleetDev.ble_error_code.PIN_WRONG;
        // ble auth
        boolean activationOk = mBleData != null && mBleData.getBleAuth() != null && mBleData.getBleAuth().getActState() == BleAuth.activation_state.OK;
        // pin valid
        return (noPinError || activationOk) && validPin != null;
    }

    /**
     * Driven by the device's PIN state. With no mBleData or no BleAuth it changes nothing, so the
     * button keeps its last state.
     */
    private void updateSavePINButtonAndHint() {
        BleAuth bleAuth = mBleData != null ? mBleData.getBleAuth() : null;
        if (bleAuth != null) {
            // While the device is changing the PIN, saving is blocked and the progress message is
            // shown.
            if (bleAuth.getPinState() == BleAuth.pin_state.CHANGING) {
                this.pin_changing_state_msg.setVisibility(View.VISIBLE);
                this.hintPinDifferent.setVisibility(View.GONE);
                savePIN.setEnabled(false);
            } else if (bleAuth.getPinState() == BleAuth.pin_state.CHANGED) {
                this.pin_changing_state_msg.setVisibility(View.GONE);
                this.hintPinDifferent.setVisibility(View.GONE);
                savePIN.setEnabled(false);
                //show toast confirm pin changed
                try {
                    // Uses getActivity(). Any exception from the toast, the reset message or the
                    // back-stack pop is swallowed; popBackStackImmediate, for example, throws once
                    // the activity state has been saved.
                    ServiceConnectedActivity callingActivity = (ServiceConnectedActivity) getActivity();
                    if (callingActivity != null) {
                        // inform user about changed pin
                        Toast.makeText(callingActivity, com.solmetor.lib_string_res.R.string.cfc_pin_changed, Toast.LENGTH_LONG).show();
                        // reset the pin change state
                        callingActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString(), null,null)));
                        // go back
                        callingActivity.getSupportFragmentManager().popBackStackImmediate(null, 0);
                    }
                } catch (Exception e) {
                    // ignored
                }
            } else {

                // For any other PIN state, saving is enabled only for a matching pair the device
                // will accept. The mismatch hint appears only once something has been typed.
                if (isReady2SavePin(this.getPin2Use())) {
                    savePIN.setEnabled(true);
                    this.hintPinDifferent.setVisibility(View.GONE);
                } else {
                    savePIN.setEnabled(false);
                    if (isPinInputAvailable()) {
                        hintPinDifferent.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Runs on the main thread for each BleDataEvent. Views update only while the fragment has a
     * view, and a null event clears mBleData. The next state request is scheduled in every case,
     * using the device's update interval or 5 when none is given; with no view, null is passed as
     * the view.
     */
    public void onEventMainThread(BleDataEvent event) {
        View view = null;
        if ((view = getView()) != null) {
            final boolean containsMissingFeatures;
            mBleData = event != null ? event.getBleData() : null;

            // The missing-features result gates the other three updates; when features are
            // missing, each of them clears or hides its content.
            containsMissingFeatures = updateFeaturesMissingView(mBleData);
            updatePinView(containsMissingFeatures);
            updateServiceActivationView(containsMissingFeatures);
            updatePinChangeView(containsMissingFeatures);
        }
        Common.postDelayedUpdate(view, new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString()), event != null && event.getBleData() != null && event.getBleData().getUpdateInterval() != null ? event.getBleData().getUpdateInterval(): 5);
    }

    /**
     * Chooses between the activation-code step and the new-PIN step. The code step needs
     * activation that is not OK, plus either a PIN_MISSING or PIN_WRONG error or OK with no PIN
     * set. Everything else, including a null mBleData or BleAuth, shows the new-PIN step. Example:
     * errorCode OK, getPin2Set() null and activation NOK give the code step; the same with
     * activation OK gives the new-PIN step.
     */
    public void updatePinChangeView(boolean containsMissingFeatures) {
        if (containsMissingFeatures) {
            content_pin_change.setVisibility(View.GONE);
        } else {

            content_pin_change.setVisibility(View.VISIBLE);

            FleetDev.ble_error_code errorCode = mBleData != null ? mBleData.getErrorCode() : null;
            BleAuth bleAuth = mBleData != null ? mBleData.getBleAuth() : null;
            if ((errorCode == FleetDev.ble_error_code.PIN_MISSING || errorCode == FleetDev.ble_error_code.PIN_WRONG || (errorCode == FleetDev.ble_error_code.OK && bleAuth != null && bleAuth.getPin2Set() == null))
                    && bleAuth != null && bleAuth.getActState() != BleAuth.activation_state.OK) {

                scanQrWrapper.setVisibility(View.VISIBLE);
                newPinWrapper.setVisibility(View.GONE);


                // For a code present without error: while activation is RUNNING, entry is locked
                // and the spinner shown. Otherwise the field is synced to the device's code and
                // validation is enabled, with at most the no-connectivity message visible.
                if (bleAuth.hasQrCode() && !bleAuth.hasQrCodeError()) {
                    //QR code has no errors

                    if(bleAuth.hasQrCode()) {
                        if(bleAuth.getActState() != BleAuth.activation_state.RUNNING) {
                            updateQrCode(bleAuth);
                            codeNotAcceptedMessage.setVisibility(View.GONE);
                            codeInUseMessage.setVisibility(View.GONE);
                            codeHasWrongTypeMessage.setVisibility(View.GONE);
                            requestFailedMessage.setVisibility(View.GONE);
                            noConnectivityMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
                            toggleQrUi(true, true, false);
                        } else {
                            codeNotAcceptedMessage.setVisibility(View.GONE);
                            codeInUseMessage.setVisibility(View.GONE);
                            codeHasWrongTypeMessage.setVisibility(View.GONE);
                            requestFailedMessage.setVisibility(View.GONE);
                            toggleQrUi(false, false, true);
                        }
                    } else {
                        hintCodeNotValid.setVisibility(View.GONE);
                        codeNotAcceptedMessage.setVisibility(View.GONE);
                        codeInUseMessage.setVisibility(View.GONE);
                        codeHasWrongTypeMessage.setVisibility(View.GONE);
                        requestFailedMessage.setVisibility(View.GONE);
                        noConnectivityMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
                        toggleQrUi(true, false, false);
                    }

                } else {
                    // QR code missing or has error
                    scanQrWrapper.setVisibility(View.VISIBLE);
                    newPinWrapper.setVisibility(View.GONE);
                    // Each message is tied to a different activation state, so at most one of
                    // these five is visible. Entry is re-enabled so the user can correct the code,
                    // and validation stays off until a new code passes the check.
                    codeNotAcceptedMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_CODE_NOT_FOUND ? View.VISIBLE : View.GONE);
                    codeInUseMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_WRONG_CODE ? View.VISIBLE : View.GONE);
                    codeHasWrongTypeMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_WRONG_TYPE ? View.VISIBLE : View.GONE);
                    requestFailedMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK ? View.VISIBLE : View.GONE);
                    noConnectivityMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
                    toggleQrUi(true, false, false);
                }

            } else {
                // Syncs the code field to the device's code before switching steps.
                // BindingTextWatcher does not resend a text equal to mBleData's code.
                updateQrCode(bleAuth);
                scanQrWrapper.setVisibility(View.GONE);
                newPinWrapper.setVisibility(View.VISIBLE);
                updateSavePINButtonAndHint();
            }

        }
    }

    /**
     * Overwrites the field only when it differs from the device's code, so repeated events
     * carrying the same code do not rewrite it. When the device has no code, the field is emptied.
     */
    private void updateQrCode(BleAuth bleAuth) {
        String editCode = editTextActivationCode.getText().toString();
        if(bleAuth != null) {
            if(!editCode.equals(bleAuth.getQrCode())) {
                editTextActivationCode.setText(bleAuth.hasQrCode() ? bleAuth.getQrCode() : "");
                // Re-runs the length and ActivationCodeUtil check so the validate button and hint
                // match the text just written.
                checkQrCodeInput(bleAuth.getQrCode());
            }
        }
    }

    /**
     * scanCode enables the code entry and the scan button, validateCode the validate button, and
     * showProgress shows both the validation hint and the spinner.
     */
    private void toggleQrUi(boolean scanCode, boolean validateCode, boolean showProgress) {
        codeValidationHint.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        statusProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        editTextActivationCode.setEnabled(scanCode);
        scanQr.setEnabled(scanCode);
        validateQrButton.setEnabled(validateCode);
    }


    /*
     * Updates the missing features view with the connected device
     * and returns its result.
     */
    public boolean updateFeaturesMissingView(BleData bleData) {
        // Stays false when the view or the data is absent, so a null event leaves the pin-change
        // content shown.
        boolean result = false;
        if (mBleMissingFeaturesView != null && bleData != null) {
            result = mBleMissingFeaturesView.update(bleData.getConnectedDevice());
        }
        return result;
    }

    /*
     * PIN view:
     * shown for a missing or wrong PIN while the activation is not OK
     */
    public boolean updatePinView(boolean containsMissingFeatures) {
        // Only the PIN-error branch returns the view's own result; every other path returns false,
        // and onEventMainThread ignores the returned value.
        if (mBlePinView != null) {
            FleetDev.ble_error_code errorCode = mBleData != null ? mBleData.getErrorCode() : null;
            BleAuth bleAuth = mBleData != null ? mBleData.getBleAuth() : null;

            if (containsMissingFeatures) {
                mBlePinView.update(null);
            } else {
                if ((errorCode == FleetDev.ble_error_code.PIN_MISSING || errorCode == FleetDev.ble_error_code.PIN_WRONG)
                        && (bleAuth != null && bleAuth.getActState() != BleAuth.activation_state.OK)) {
                    return mBlePinView.update(errorCode);
                } else {
                    mBlePinView.update(null);
                }
            }
        }
        return false;
    }

    /*
     * Service Activation:
     * QR-Scan, Input and Validation
     */
    public boolean updateServiceActivationView(boolean containsMissingFeatures) {
        // Before the first BleData arrives nothing is updated, so the view keeps its layout state.
        // The view's own result is returned only when no features are missing.
        if (mBleServiceActivationView != null && mBleData != null) {
            if (!containsMissingFeatures) {
                return mBleServiceActivationView.update(mBleData.getErrorCode(), mBleData.getBleAuth());
            } else {
                mBleServiceActivationView.update(null, null);
            }
        }
        return false;
    }

}
