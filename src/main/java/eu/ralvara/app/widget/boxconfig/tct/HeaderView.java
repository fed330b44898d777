/*
 * Shows the header of a device's box configuration. It displays the box IMEI, a warning with a
 * confirm button when an OBU change is detected, the sending intervals (normal and roaming) and
 * the shutdown delay, all taken from a HeaderModel. Each constructor inflates the layout through
 * init, which caches the child views once. setData stores the model and redraws at once. The
 * listener is set on its own and is read only when the button is clicked, so it can be set before
 * or after setData.
 */
package eu.ralvara.app.widget.boxconfig.tct;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.boxconfig.tct.HeaderModel;

public class HeaderView extends FrameLayout {
    private DeviceConfig.State state;
    /**
     * Receives the request to confirm the OBU IMEI. It may be null, and the click handler checks
     * it at click time.
     */
    private IDeviceConfigChangeReqListener configChangeListener;
    /**
     * The model most recently passed to setData. While it is null, updateUI changes nothing.
     */
    private HeaderModel model;
    private View obu_change_warning;
    private Button confirm_imei;
    private TextView imei;
    private TextView interval, interval_roaming;
    private TextView shutdown_delay;


    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout and attaches it to this FrameLayout, then looks up each child view by
     * id. A view whose id is not found stays null, and updateUI skips most of those.
     */
    private void init(Context context) {
        View v = inflate(context, R.layout.view_boxconfig_tct_header, this);
        obu_change_warning = v.findViewById(R.id.obu_change_warning);
        confirm_imei = v.findViewById(R.id.confirm_imei);
        imei = v.findViewById(R.id.imei);
        interval = v.findViewById(R.id.sending_interval);
        interval_roaming = v.findViewById(R.id.sending_interval_roaming);
        shutdown_delay = v.findViewById(R.id.shutdown_delay);
    }

    /**
     * Copies the current model into the views. Every text is rebuilt on each call, so calling it
     * again with the same model gives the same display.
     */
    private void updateUI() {
        if (model != null) {
            if (obu_change_warning != null) {
                if (model.isObuChangeDetected()) {
                    obu_change_warning.setVisibility(View.VISIBLE);
                    if (confirm_imei != null) {
                        // The click handler is attached only while a change is detected. Calling
                        // this again replaces the previous handler rather than adding another.
                        confirm_imei.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (configChangeListener != null) {
                                    // The handler reads the model field when the click happens, so
                                    // it sends the IMEI of whatever model was last set, not the
                                    // one current when the handler was attached.
                                    configChangeListener.OnConfirmObuImeiReq(model.boxImei);
                                }
                            }
                        });
                    }
                } else {
                    obu_change_warning.setVisibility(View.GONE);
                }
            }
            if (imei != null) {
                // If StringUtils reports the IMEI as empty, a dash is shown instead of a blank
                // field.
                imei.setText(!StringUtils.isEmpty(model.boxImei) ? model.boxImei : "-");
            }
            //sending intervall
            if (interval != null) {
                // A value of -1 means the default and is shown as 5 minutes marked as default.
                // Values of 60 or more are shown in whole minutes by integer division, so 150
                // becomes "2 <minutes>" and the remainder is lost. Values from 0 to 59 are shown
                // in seconds, and any other negative value shows the format-error text.
                if (model.sending_interval_seconds == -1) {
                    interval.setText("5 " + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes) + " (" +  getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_default_value) + ")");
                } else if (model.sending_interval_seconds >= 60) {
                    interval.setText(String.format("%d ", model.sending_interval_seconds / 60) + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes));
                } else {
                    if (model.sending_interval_seconds >= 0) {
                        interval.setText(String.format("%d ", model.sending_interval_seconds) + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_seconds));
                    } else
                        interval.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_data_format_error));
                }
            }

            //sending intervall roaming
            if (interval_roaming != null) {
                // The roaming interval follows exactly the same rules as the normal interval,
                // including the 5-minute default for -1.
                if (model.sending_interval_seconds_roaming == -1) {
                    interval_roaming.setText("5 " + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes) + " (" +  getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_default_value) + ")");
                } else if (model.sending_interval_seconds_roaming >= 60) {
                    interval_roaming.setText(String.format("%d ", model.sending_interval_seconds_roaming / 60) + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes));
                } else {
                    if (model.sending_interval_seconds_roaming >= 0) {
                        interval_roaming.setText(String.format("%d ", model.sending_interval_seconds_roaming) + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_seconds));
                    } else
                        interval_roaming.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_data_format_error));
                }
            }
            //shutdown delay
            if (model.shutdown_delay_minutes == -1) {
                // The shutdown delay is already in minutes: -1 shows a default of 30 minutes, 0 or
                // more is shown as it is, and other negatives show the format-error text.
                shutdown_delay.setText("30 " + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes) + " (" + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_default_value) + ")");

            } else if (model.shutdown_delay_minutes >= 0) {
                shutdown_delay.setText(String.format("%d ", model.shutdown_delay_minutes) + getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes));
            } else
                shutdown_delay.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.devcfg_data_format_error));
        }
    }

    /**
     * Replaces the model and state and redraws at once. Because it updates views, it belongs on
     * the UI thread.
     */
    public void setData(HeaderModel model, DeviceConfig.State state) {
        this.state = state;
        this.model = model;
        updateUI();
    }

    /**
     * Only stores the listener. No redraw is needed, because the click handler looks the listener
     * up when the button is pressed.
     */
    public void setConfigChangeReqListener(IDeviceConfigChangeReqListener listener) {
        configChangeListener = listener;
    }
}
