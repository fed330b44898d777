/*
 * Lets the user type or scan a 12-character activation code, mirrors each edit to the connected
 * service and sends an activation command, then renders the activation state that comes back.
 * onResume sends a STATEDATA request, and each resulting BleDataEvent stores its BleData in
 * mBleData, redraws through updateUi and schedules the next request, which forms a polling loop.
 * Edits pass through BindingTextWatcher, which validates with checkQrCodeInput and sends
 * BLE_DATA_AUTH_SET_QR. It skips text equal to the code held in mBleData, so updateQrCode's
 * setText is not echoed back. Once activation succeeds for SIGNALS_TEMPLOG, a success panel shows
 * the default PIN and a button to the PIN change screen.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.ActivationCodeUtil;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BleDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ScanViewHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;

public class BleServiceActivationFragment extends EventBusFragment implements ScanViewHelper.ScanViewCallback {

    public static String LABEL = "bleSvrAct";

    EditText editTextActivationCode;

    Button btn_activate;
    Button btn_change_pin;

    TextView hintCodeNotValid, requestFailedMessage, codeNotAcceptedMessage, codeInUseMessage, codeHasWrongTypeMessage, noConnectivityMessage, activation_running, defaultPIN;

    ImageButton scanQr;

    View scan_qr_wrapper, success_wrapper;

    private ContentLoadingProgressBar statusProgress;

    /**
     * Latest state from the last BleDataEvent, or null before the first one. updateUi reads it to
     * pick the panel and messages, and BindingTextWatcher reads it to detect echoed text.
     */
    private BleData mBleData = null;

    public static BleServiceActivationFragment newInstance() {
        return new BleServiceActivationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        final View rootView = inflater.inflate(R.layout.fragment_ble_service_activation, container, false);

        scanQr = rootView.findViewById(R.id.scan_qr_for_pin_change);
        editTextActivationCode = rootView.findViewById(R.id.editTextActivationCodePinChange);

        btn_activate = rootView.findViewById(R.id.btn_activate);

        hintCodeNotValid = rootView.findViewById(R.id.codeNotValidMessageConnect);
        requestFailedMessage = rootView.findViewById(R.id.requestFailedMessage);
        codeNotAcceptedMessage = rootView.findViewById(R.id.codeNotAcceptedMessage);
        codeInUseMessage = rootView.findViewById(R.id.codeInUseMessage);
        codeHasWrongTypeMessage = rootView.findViewById(R.id.codeHasWrongTypeMessage);
        noConnectivityMessage = rootView.findViewById(R.id.noConnectivityMessage);
        activation_running = rootView.findViewById(R.id.activation_running);
        statusProgress = rootView.findViewById(R.id.status_progress);

        scan_qr_wrapper = rootView.findViewById(R.id.scan_qr_wrapper);
        success_wrapper = rootView.findViewById(R.id.success_wrapper);
        defaultPIN = rootView.findViewById(R.id.defaultPIN);
        btn_change_pin = rootView.findViewById(R.id.btn_change_pin);

        // Stays disabled until checkQrCodeInput accepts a code or updateUi enables it through
        // toggleQrUi.
        btn_activate.setEnabled(false);

        // Fires on every change, including the programmatic setText calls in onScanResult and
        // updateQrCode.
        editTextActivationCode.addTextChangedListener(new BindingTextWatcher());

        // Inside the anonymous listener, this would be the listener, so the fragment is captured
        // here as the scan callback. The "activation_code" tag must match the one checked in
        // onScanResult.
        final BleServiceActivationFragment instance = this;
        scanQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanViewHelper.openScanView(getActivity(), instance, "activation_code", ScanViewHelper.ScanMode.CODE);
            }
        });

        btn_activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the activation command carrying the current field text. The progress views
                // and locked input set below stay until a later state update passes through
                // toggleQrUi.
                Message msg = MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_SERVICES.toString(), editTextActivationCode.getText().toString(), null));
                ((ServiceConnectedActivity) getContext()).sendMessage(msg);
                activation_running.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.VISIBLE);
                editTextActivationCode.setEnabled(false);
                scanQr.setEnabled(false);

            }
        });

        btn_change_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext() can be null once the fragment is detached, which the null check
                // guards against.
                AppCompatActivity ctx = (AppCompatActivity) getContext();
                if (ctx != null) {
                    // Pops the top back-stack entry before replacing the container, so the PIN
                    // change screen is added on top of what remains rather than on this fragment.
                    ctx.getSupportFragmentManager().popBackStackImmediate(null, 0);

                    ctx.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, BlePINChangeFragment.newInstance(ctx), BlePINChangeFragment.LABEL)
                            .addToBackStack(BlePINChangeFragment.LABEL)
                            .commit();
                }

            }
        });

        return rootView;
    }

    /**
     * Fallback delay passed to Common.postDelayedUpdate when the event carries no update interval.
     */
    private static final int DELAY_UPDATE_SEC = 5;

    @Override
    public void onScanResult(String scanViewTag, String text) {
        if ("activation_code".equals(scanViewTag)) {

            // Only codes that pass checkQrCodeInput reach the field. A 12-character code that
            // fails the check shows the hint and disables activation, and any other length changes
            // nothing.
            if (checkQrCodeInput(text))
                editTextActivationCode.setText(text);
        }
    }

    @Override
    public void onScanAborted(String scanViewTag) {
        // do nothing
    }

    @Override
    public void onResume() {

        String actionbar_title = getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_act_title_short);
        Common.updateActionbarTitle(getActivity(), actionbar_title, true);
        ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);

        // Requests the current state once on resume. The response callback is empty because the
        // data arrives as a BleDataEvent, and that event keeps polling going.
        Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString()));
        ((ServiceConnectedActivity) getActivity()).sendMessage(msg, successResponse -> { }, 30000);

        super.onResume();
    }

    /**
     * Wrong length or null returns false without touching the UI, so "ABC" leaves the hint and
     * button as they were. Only 12-character input updates the activate button and the hint from
     * ActivationCodeUtil.checkCode.
     */
    private boolean checkQrCodeInput(String qrCodeInput) {
        if (qrCodeInput == null || qrCodeInput.length() != 12)
            return false;

        if (!ActivationCodeUtil.checkCode(qrCodeInput)) {
            btn_activate.setEnabled(false);
            hintCodeNotValid.setVisibility(View.VISIBLE);
            return false;
        } else {
            btn_activate.setEnabled(true);
            hintCodeNotValid.setVisibility(View.GONE);
            return true;
        }
    }


    /**
     * The UI refreshes only while the view exists. The next STATEDATA request is scheduled in
     * every case, using the event's update interval if present, so an interval of 10 gives 10 and
     * a null one gives DELAY_UPDATE_SEC (5).
     */
    public void onEventMainThread(final BleDataEvent event) {

        if (getView() != null) {
            if (event != null) {
                mBleData = event.getBleData();
            } else {
                mBleData = null;
            }

            updateUi();
        }

        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString()), (event == null || event.getBleData() == null || event.getBleData().getUpdateInterval() == null) ? DELAY_UPDATE_SEC : event.getBleData().getUpdateInterval());
    }

    /**
     * Chooses between the success panel and the code entry panel from mBleData's BleAuth. Without
     * BleAuth the views keep their current state.
     */
    public void updateUi() {

        BleAuth bleAuth = null;

        if (mBleData != null) {
            mBleData.getErrorCode();
        }

        if (mBleData != null) {
            bleAuth = mBleData.getBleAuth();
        }

        if (bleAuth != null) {

            // Entered when the service is SIGNALS_TEMPLOG or activation is OK, but the success
            // panel appears only when activation, service state and service value all match. Other
            // combinations here leave the UI unchanged.
            if (bleAuth.getServValue() == BleAuth.service_value.SIGNALS_TEMPLOG || bleAuth.getActState() == BleAuth.activation_state.OK) {
                if (bleAuth.getActState() == BleAuth.activation_state.OK && bleAuth.getServState() == BleAuth.service_state.OK && bleAuth.getServValue() == BleAuth.service_value.SIGNALS_TEMPLOG) {
                    // The default PIN is the last six characters of a 12-character code, so
                    // "ABCDEF123456" shows "123456". Any other length shows an empty PIN.
                    if (bleAuth.hasQrCode() && bleAuth.getQrCode().length() == 12)
                        defaultPIN.setText(bleAuth.getQrCode().substring(6));
                    else
                        defaultPIN.setText("");
                    btn_change_pin.setEnabled(true);

                    success_wrapper.setVisibility(View.VISIBLE);
                    scan_qr_wrapper.setVisibility(View.GONE);
                }
            } else {

                success_wrapper.setVisibility(View.GONE);
                scan_qr_wrapper.setVisibility(View.VISIBLE);

                if (bleAuth.hasQrCode() && !bleAuth.hasQrCodeError()) {
                    if (bleAuth.hasQrCode()) {
                        // While activation runs on the service, errors are hidden, input and
                        // activation are locked, and progress is shown.
                        if (bleAuth.getActState() == BleAuth.activation_state.RUNNING) {
                            codeNotAcceptedMessage.setVisibility(View.GONE);
                            codeInUseMessage.setVisibility(View.GONE);
                            codeHasWrongTypeMessage.setVisibility(View.GONE);
                            requestFailedMessage.setVisibility(View.GONE);

                            toggleQrUi(false, false, true);
                        } else {
                            // Syncs the field to the service's code, then enables entry and the
                            // activate button. Only a missing connection keeps a message visible.
                            updateQrCode(bleAuth);

                            codeNotAcceptedMessage.setVisibility(View.GONE);
                            codeInUseMessage.setVisibility(View.GONE);
                            codeHasWrongTypeMessage.setVisibility(View.GONE);
                            requestFailedMessage.setVisibility(View.GONE);
                            noConnectivityMessage.setVisibility((bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN) ? View.VISIBLE : View.GONE);
                            toggleQrUi(true, true, false);
                        }
                    } else {
                        hintCodeNotValid.setVisibility(View.GONE);
                        codeNotAcceptedMessage.setVisibility(View.GONE);
                        codeInUseMessage.setVisibility(View.GONE);
                        codeHasWrongTypeMessage.setVisibility(View.GONE);
                        requestFailedMessage.setVisibility(View.GONE);
                        noConnectivityMessage.setVisibility((bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN) ? View.VISIBLE : View.GONE);
                        toggleQrUi(true, false, false);
                    }
                } else {
                    // With no code or a code error, exactly the message matching the activation
                    // state is shown. Entry stays enabled while activation is disabled until a new
                    // valid code is typed.
                    codeNotAcceptedMessage.setVisibility((bleAuth.getActState() == BleAuth.activation_state.NOK_CODE_NOT_FOUND) ? View.VISIBLE : View.GONE);
                    codeInUseMessage.setVisibility((bleAuth.getActState() == BleAuth.activation_state.NOK_WRONG_CODE) ? View.VISIBLE : View.GONE);
                    codeHasWrongTypeMessage.setVisibility((bleAuth.getActState() == BleAuth.activation_state.NOK_WRONG_TYPE) ? View.VISIBLE : View.GONE);
                    requestFailedMessage.setVisibility((bleAuth.getActState() == BleAuth.activation_state.NOK) ? View.VISIBLE : View.GONE);
                    noConnectivityMessage.setVisibility((bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN) ? View.VISIBLE : View.GONE);
                    toggleQrUi(true, false, false);
                }

            }
        }
    }

    /**
     * The field is rewritten only when it differs from the service's code. The resulting watcher
     * call returns early because the text then equals that code, and checkQrCodeInput refreshes
     * the hint and button for it.
     */
    private void updateQrCode(BleAuth bleAuth) {
        String existingQr = editTextActivationCode.getText().toString();
        if (existingQr == null || !existingQr.equals(bleAuth.getQrCode())) {
            editTextActivationCode.setText((bleAuth.hasQrCode()) ? bleAuth.getQrCode() : "");
            checkQrCodeInput(bleAuth.getQrCode());
        }
    }

    /**
     * running controls the progress views. qrEnabled sets the code entry and the scan button,
     * activateEnabled the activate button.
     */
    private void toggleQrUi(boolean qrEnabled, boolean activateEnabled, boolean running) {
        activation_running.setVisibility(running ? View.VISIBLE : View.GONE);
        statusProgress.setVisibility(running ? View.VISIBLE : View.GONE);
        editTextActivationCode.setEnabled(qrEnabled);
        scanQr.setEnabled(qrEnabled);
        btn_activate.setEnabled(activateEnabled);
    }

    private final class BindingTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String txt = s.toString();
            String qrCode = null;
            if (mBleData != null && mBleData.getBleAuth() != null)
                qrCode = mBleData.getBleAuth().getQrCode();
            // Text identical to the code the service already holds is not sent again, which stops
            // updateQrCode's setText from looping back to the service.
            if (txt == null || txt.equals(qrCode))
                return;

            boolean isValidCode = checkQrCodeInput(txt);

            // A valid code is sent as typed, and an invalid one is sent as an empty string. The
            // driver's unique id identifies the sender.
            Message msg = MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString(), (isValidCode) ? txt : "", null, null, null));
            ((ServiceConnectedActivity) getActivity()).sendMessage(msg);
        }
    }
}
