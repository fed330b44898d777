/*
 * Custom LinearLayout that shows a "PIN required" panel when a BLE device reports a missing or
 * wrong PIN, and opens a PIN dialog from its button. The dialog either sends the entered PIN to
 * the service as a device-connection driver action or opens the PIN change fragment. After
 * sending, the button stays disabled until a later update with a PIN error enables it again. The
 * dialog casts its context to AppCompatActivity and ServiceConnectedActivity, so it must be opened
 * from an activity that is both.
 */
package eu.ralvara.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.fragment.BlePINChangeFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleData;

public class BlePinView extends LinearLayout {
    private View mPinRequiredWrapper;
    private Button btn_enter_pin;
    private TextView pin_required_reason;
    /**
     * Last error code passed to update; null until one arrives.
     */
    private FleetDev.ble_error_code mErrorCode;


    // Constructor that one ends up with when you instantiate a LinearLayout
    // programmatically:
    public BlePinView(Context context) {
        super(context);
        init(context);
    }

    // Constructor that one ends up with when you instantiate a LinearLayout from
    // xml (e.g. in a layout file):
    public BlePinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BlePinView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(context.getResources().getLayout(R.layout.view_ble_pin_required), this);

        mPinRequiredWrapper = v.findViewById(R.id.pin_required_wrapper);
        btn_enter_pin = v.findViewById(R.id.btn_enter_pin);
        pin_required_reason = v.findViewById(R.id.pin_required_reason);
        // Listeners are wired before update(null), which hides the panel until a PIN error is
        // reported.
        mErrorCode = null;
        setPinRequiredListeners();
        update(null);

    }

    public boolean update(FleetDev.ble_error_code errorCode){
        // When the views are missing, the error code is not stored and false is returned.
        if(mPinRequiredWrapper != null && btn_enter_pin != null) {
            mErrorCode = errorCode;
            // Only PIN_MISSING and PIN_WRONG show the panel; any other code, including null, hides
            // it.
            if (mErrorCode == FleetDev.ble_error_code.PIN_MISSING || mErrorCode == FleetDev.ble_error_code.PIN_WRONG) {
                mPinRequiredWrapper.setVisibility(View.VISIBLE);
                // Re-enables the button that an earlier PIN submission disabled.
                btn_enter_pin.setEnabled(true);
                if (mErrorCode == FleetDev.ble_error_code.PIN_WRONG) {
                    pin_required_reason.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_pin_wrong));
                } else {
                    pin_required_reason.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_pin_missing));
                }

                return true;
            } else {
                mPinRequiredWrapper.setVisibility(View.GONE);
            }
        }
        return false;
    }

    private void setPinRequiredListeners() {
        if (btn_enter_pin != null) {
            btn_enter_pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes its own button so the dialog can disable it once a PIN is submitted.
                    requestBlePin(getContext(), btn_enter_pin);

                }
            });
        }
    }

    /**
     * Static so other screens can open the same dialog; btn_enter_pin may be null, and then
     * nothing is disabled after sending.
     */
    public static void requestBlePin(final Context context, final Button btn_enter_pin) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag);
            builder.setTitle(context.getResources().getString(com.solmetor.lib_string_res.R.string.gw_pro_enter_pin));
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.view_outlined_text_input, null);

            // The field is built from the inflated outlined input layout; if none is returned, no
            // dialog is shown at all.
            final EditText input = Common.buildEditTextFromInputLayout(v, "", InputType.TYPE_TEXT_VARIATION_PASSWORD, context, null);
            if (input != null) {
                // Caps the entry at 20 characters.
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
                builder.setView(v);

                // Add action buttons
                builder.setNegativeButton(context.getResources().getString(com.solmetor.lib_string_res.R.string.cfc_change_pin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Open the PIN change screen
                        ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.container, BlePINChangeFragment.newInstance((AppCompatActivity) context), BlePINChangeFragment.LABEL).addToBackStack(BlePINChangeFragment.LABEL).commit();
                    }
                });
                builder.setPositiveButton(context.getResources().getString(com.solmetor.lib_string_res.R.string.dialog_accept_changes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String pinText = input.getText().toString();
                        // Empty input sends nothing and shows a wrong-PIN toast; the dialog closes
                        // in either case.
                        if (!StringUtils.isEmpty(pinText)) {
                            // The command name is BLE_DATA_ENTER_PIN with the PIN text as its
                            // payload, wrapped by MessageHelper and sent through the activity's
                            // service connection.
                            DriverAction da = new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_ENTER_PIN.toString(), pinText, null);
                            ((ServiceConnectedActivity) context).sendMessage(MessageHelper.createMessage(da));
                            if (btn_enter_pin != null) {
                                // Disabled so the PIN cannot be sent again while the result is
                                // pending.
                                btn_enter_pin.setEnabled(false);
                            }
                        } else {
                            Toast.makeText(context, context.getResources().getString(com.solmetor.lib_string_res.R.string.gw_pro_wrong_pin), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.show();
            }
        }
    }
}
