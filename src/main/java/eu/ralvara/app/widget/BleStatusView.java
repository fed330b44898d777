/*
 * Custom LinearLayout that renders the BLE state of a temperature log: a status line, a progress
 * spinner, and the connected device's name and serial number. update shows the panel only when
 * BleViewHelper reports a BLE state on the log. It then derives each field from the log's interval
 * request state and its BleData. The status text works in two layers: the interval state picks a
 * fixed message or defers to the BleData, where an authentication error code takes precedence over
 * the temp log transfer state.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.templog.TempLog;

public class BleStatusView extends LinearLayout {
    /**
     * Container shown or hidden as a whole; update needs it and the status text view to be
     * present.
     */
    private View mBleStatusWrapper;
    private TextView current_ble_status;
    private TextView current_device_name;
    private TextView current_device_sn;
    private ProgressBar progress_ble_status;


    // Constructor that one ends up with when you instantiate a LinearLayout
    // programmatically:
    public BleStatusView(Context context) {
        super(context);
        init(context);
    }

    // Constructor that one ends up with when you instantiate a LinearLayout from
    // xml (e.g. in a layout file):
    public BleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BleStatusView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(context.getResources().getLayout(R.layout.view_ble_status), this);

        mBleStatusWrapper = v.findViewById(R.id.ble_status_wrapper);
        current_ble_status = v.findViewById(R.id.current_ble_status);
        progress_ble_status = v.findViewById(R.id.progress_ble_status);
        current_device_name = v.findViewById(R.id.current_device_name);
        current_device_sn = v.findViewById(R.id.current_device_sn);

        // Starts hidden, because a null log has no BLE state.
        update(null);

    }

    /**
     * Returns true when the panel is shown, and false when it is hidden or the required views are
     * missing.
     */
    public boolean update(TempLog temp){
        if(mBleStatusWrapper != null && current_ble_status != null) {
            if(BleViewHelper.tempLogHasBleState(temp)){
                mBleStatusWrapper.setVisibility(View.VISIBLE);
                current_ble_status.setText(getBleStatusText2Display(temp));
                // The spinner is visible only while connecting or requested.
                progress_ble_status.setVisibility(getBleProgressVisibility(temp));
                current_device_name.setText(getDeviceName2Display(temp));
                // The serial number defaults to an empty string, so a previous device's number is
                // cleared when no device is connected.
                String sn = "";
                if(temp.getBleData() != null && temp.getBleData().getConnectedDevice() != null){
                    sn = temp.getBleData().getConnectedDevice().getSerialno();
                }
                current_device_sn.setText(sn);
                return true;
            } else {
                mBleStatusWrapper.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Maps BleData to a status message in two stages; with null BleData it returns the "unknown"
     * text.
     */
    private static String getStringFromBleSate(Context ctx, BleData bleData) {
        String result = "";

        FleetDev.ble_error_code bec = null;
        TempLogBLE.TempLogState requestState = null;

        // Have a BleData with BleAuth object?
        if (bleData != null && bleData.getBleAuth() != null) {
            bec = bleData.getBleAuth().getBleError();
        }

        // An error code other than OK ends the method here, while OK breaks out of the switch and
        // falls through to the temp log state. For example, PIN_WRONG returns the wrong-PIN text
        // even if the temp log reports DATA_RECEIVED.
        if (bec != null) {
            // Got an error code so return the states from here...
            switch (bec) {
                case OK:
                    break;
                case NOT_CONNECTED:
                    return ctx.getString(com.solmetor.lib_string_res.R.string.notconnected);
                case BLE_NOT_AVAILABLE:
                    return ctx.getString(com.solmetor.lib_string_res.R.string.error);
                case SERVICE_NOT_ENABLED:
                    return ctx.getString(com.solmetor.lib_string_res.R.string.cfc_service_not_enabled_templog);
                case PIN_MISSING :
                    return ctx.getString(com.solmetor.lib_string_res.R.string.cfc_pin_missing);
                case PIN_WRONG :
                    return ctx.getString(com.solmetor.lib_string_res.R.string.cfc_pin_wrong);
                default://unknown
                    return ctx.getString(com.solmetor.lib_string_res.R.string.unknown);
            }
        }

        // No error code available so check for TempLog with state...
        if (bleData != null && bleData.getTempLog() != null) {
            requestState = bleData.getTempLog().getState();
        }

        if (requestState != null) {
            switch ( requestState) {
                // DATA_STARTED and DATA_RECEIVING share the "receiving" text, and ERROR_REQUEST
                // and ERROR_DATA_LEN share the data error text.
                case DATA_REQUESTED:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.connect_request_state_requesting);
                    break;
                case DATA_STARTED:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.connect_request_state_receiving);
                    break;
                case DATA_RECEIVING:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.connect_request_state_receiving);
                    break;
                case DATA_RECEIVED:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.connect_templog_state_received);
                    break;
                case TIMEOUT:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.timeout);
                    break;
                case ERROR:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.error);
                    break;
                case ERROR_REQUEST:
                case ERROR_DATA_LEN:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.connect_templog_state_data_error);
                    break;
                case ERROR_SERVICE_NOT_ENABLED:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.cfc_service_not_enabled_templog);
                    break;
                case ERROR_PIN_MISSING:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.cfc_pin_missing);
                    break;
                case ERROR_PIN_WRONG:
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.cfc_pin_wrong);
                    break;
                default://unknown
                    result = ctx.getResources().getString(com.solmetor.lib_string_res.R.string.unknown);
                    break;
            }
        }
        else {
            // Reached when the error code is null or OK and no temp log state exists.
            result = ctx.getString(com.solmetor.lib_string_res.R.string.unknown);
        }

        return result;
    }

    /**
     * Returns "" when the log has no BLE state, and "-" when it has one but no interval request
     * state or an unlisted one.
     */
    private String getBleStatusText2Display(TempLog temp) {
        String result = "";

        if (BleViewHelper.tempLogHasBleState(temp)) {
            result = "-";

            if (temp.getInterval() != null && temp.getInterval().getReqState() != null) {
                // Connecting, user interaction and timeout use fixed texts; requested always
                // defers to the BleData mapping, which yields "unknown" for null data.
                switch (temp.getInterval().getReqState()) {
                    case BLE_CONNECTING:
                        result = getContext().getString(com.solmetor.lib_string_res.R.string.devconnstate_connecting);
                        break;
                    case BLE_USER_INT:
                        result = getContext().getString(com.solmetor.lib_string_res.R.string.templog_user_action);
                        break;
                    case BLE_REQUESTED:
                        result = getStringFromBleSate(getContext(), temp.getBleData());
                        break;
                    case BLE_ERROR:
                        // Error and success prefer the detailed BleData text, falling back to a
                        // generic error or "received" message only when BleData is null.
                        if (temp.getBleData() != null) {
                            result = getStringFromBleSate(getContext(), temp.getBleData());
                        } else {
                            result = getContext().getString(com.solmetor.lib_string_res.R.string.error);
                        }
                        break;
                    case BLE_TIMEOUT:
                        result = getContext().getString(com.solmetor.lib_string_res.R.string.timeout);
                        break;
                    case BLE_SUCCESS:
                        if (temp.getBleData() != null) {
                            result = getStringFromBleSate(getContext(), temp.getBleData());
                        } else {
                            result = getContext().getString(com.solmetor.lib_string_res.R.string.connect_templog_state_received);
                        }
                        break;
                    default:
                        result = "-";
                }
            }
        }

        return result;
    }


    /**
     * Visible only for BLE_CONNECTING and BLE_REQUESTED; every other state, including a missing
     * one, gives GONE.
     */
    private int getBleProgressVisibility(TempLog temp) {
        int result = View.GONE;

        if (BleViewHelper.tempLogHasBleState(temp)) {

            if (temp.getInterval() != null && temp.getInterval().getReqState() != null) {
                switch (temp.getInterval().getReqState()) {
                    case BLE_CONNECTING:
                        result = View.VISIBLE;
                        break;
                    case BLE_REQUESTED:
                        result = View.VISIBLE;
                        break;
                    default:
                        result = View.GONE;
                }
            }
        }

        return result;
    }

    /**
     * Prefers the asset name and adds the licence plate in parentheses when one is present, e.g.
     * "Trailer 4 (AB 123)". Without an asset name it uses the device's getBestId4Ui value, and
     * with no connected device it returns "".
     */
    private String getDeviceName2Display(TempLog temp){
        String result = "";

        if (BleViewHelper.tempLogHasBleState(temp)) {
            if (temp.getBleData() != null && temp.getBleData().getConnectedDevice() != null) {

                String assetName = temp.getBleData().getConnectedDevice().getAssetName();
                if (!StringUtils.isEmpty(assetName)) {
                    String licPlate = temp.getBleData().getConnectedDevice().getLicplate();
                    if(!StringUtils.isEmpty(licPlate)){
                        result = assetName + " (" + licPlate +")";
                    }
                    else {
                        result = assetName;
                    }
                }
                else {
                    result = temp.getBleData().getConnectedDevice().getBestId4Ui();
                }
            }
        }
        return result;
    }

}
