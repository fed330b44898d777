package eu.ralvara.app.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TemperatureAsset.AssetConnectionType;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogInterval;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.text.DateFormat;
import java.util.Date;

/**
 * The time range of a temperature log request and its state. The driver asks for the log of the
 * last 24 hours from the cloud (by asset id) or from the OBU over Bluetooth (by its address); the
 * request goes to the service as REQUEST_TEMP_LOG with the asset in value3 and begin and end (ms)
 * in value1 and value2. A new request clears the shown results first.
 */
public class TempLogIntervalView extends LinearLayout {
    static final long DEFAULT_RANGE_MS = 24L * 60 * 60 * 1000;

    private final TextView mStateView;
    private final Button mCloudButton;
    private final Button mBleButton;
    private String mAssetId;
    private String mBtAddress;
    private TempLogInterval mInterval;
    private TempLogResultsListener mResultsListener;

    public TempLogIntervalView(Context context) {
        this(context, null);
    }

    public TempLogIntervalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mStateView = new TextView(context);
        mStateView.setId(R.id.state);
        addView(mStateView);
        mCloudButton = new Button(context);
        mCloudButton.setId(R.id.templog_request_cloud);
        mCloudButton.setText(R.string.templog_request_cloud);
        mCloudButton.setOnClickListener(v -> request(TempLog.Cmd.TEMPLOG_CLOUD_REQ, mAssetId));
        addView(mCloudButton);
        mBleButton = new Button(context);
        mBleButton.setId(R.id.templog_request_ble);
        mBleButton.setText(R.string.templog_request_ble);
        mBleButton.setOnClickListener(v -> request(TempLog.Cmd.TEMPLOG_BLE_REQ, mBtAddress));
        addView(mBleButton);
    }

    public void initAsset(String assetId, String btAddress, AssetConnectionType connType, boolean enableCloud, boolean enableBle, boolean isConnectApp) {
        mAssetId = assetId;
        mBtAddress = btAddress;
        mCloudButton.setVisibility(enableCloud && assetId != null ? VISIBLE : GONE);
        mBleButton.setVisibility(enableBle && btAddress != null ? VISIBLE : GONE);
        updateData(mInterval);
    }

    public void setTempLogResultsListener(TempLogResultsListener listener) {
        mResultsListener = listener;
    }

    /** A null interval means no request yet. Buttons are enabled only while a request may start. */
    public void updateData(TempLogInterval interval) {
        mInterval = interval;
        boolean canRequest = interval == null || interval.canRequest();
        mCloudButton.setEnabled(canRequest);
        mBleButton.setEnabled(canRequest);
        if (interval == null || interval.getReqState() == null) {
            mStateView.setText("");
            return;
        }
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String range = interval.getStartTime() != null && interval.getEndTime() != null
                ? df.format(new Date(interval.getStartTime())) + " - " + df.format(new Date(interval.getEndTime())) + " " : "";
        mStateView.setText(range + interval.getReqState().name());
    }

    private void request(TempLog.Cmd cmd, String asset) {
        if (mResultsListener != null)
            mResultsListener.clearResults();
        long end = System.currentTimeMillis();
        DriverAction action = new DriverAction.Builder().type(DriverAction.Type.REQUEST_TEMP_LOG).id(cmd.toString())
                .value1(Long.toString(end - DEFAULT_RANGE_MS)).value2(Long.toString(end)).value3(asset).build();
        if (getContext() instanceof Activity)
            ServiceConnectedActivity.sendMessageFromActivity((Activity) getContext(), MessageHelper.createMessage(action));
    }
}
