/*
 * A compound view that inflates its own layout and keeps its wrapper hidden until update() reports
 * SERVICE_NOT_ENABLED. While shown, it switches its text and button between an activation in
 * progress and one not yet started.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.BleServiceActivationFragment;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleAuth;

/**
 * Tells that the device's BLE services are not activated (SERVICE_NOT_ENABLED), with the state of
 * a running activation and a button that opens the activation screen.
 */
public class BleServiceActivationView extends LinearLayout {
    private View mWrapper;
    private TextView mState;
    private Button mBtnActivate;

    public BleServiceActivationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout to this view, so v is the view itself
        // and the lookups find its children.
        View v = LayoutInflater.from(context).inflate(R.layout.view_ble_service_activation, this);
        mWrapper = v.findViewById(R.id.service_activation_wrapper);
        mState = v.findViewById(R.id.service_activation_state);
        mBtnActivate = v.findViewById(R.id.btn_activate_service);
        mBtnActivate.setOnClickListener(view -> {
            // The fragment opens only when the context is an AppCompatActivity; anywhere else the
            // click does nothing. Adding it to the back stack lets Back return here.
            if (getContext() instanceof AppCompatActivity) {
                ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, BleServiceActivationFragment.newInstance(), BleServiceActivationFragment.LABEL)
                        .addToBackStack(BleServiceActivationFragment.LABEL).commit();
            }
        });
        // Starts hidden until a caller reports an error code.
        update(null, null);
    }

    /**
     * Shown only for SERVICE_NOT_ENABLED; returns whether it is shown.
     */
    public boolean update(FleetDev.ble_error_code errorCode, BleAuth bleAuth) {
        if (errorCode != FleetDev.ble_error_code.SERVICE_NOT_ENABLED) {
            mWrapper.setVisibility(View.GONE);
            return false;
        }
        mWrapper.setVisibility(View.VISIBLE);
        boolean running = bleAuth != null && bleAuth.getActState() == BleAuth.activation_state.RUNNING;
        mState.setText(running ? com.solmetor.lib_string_res.R.string.gw_pro_activation_running
                : com.solmetor.lib_string_res.R.string.cfc_service_not_enabled);
        // Disabled while activation runs. A null bleAuth counts as not running, so the button is
        // then enabled.
        mBtnActivate.setEnabled(!running);
        return true;
    }
}
