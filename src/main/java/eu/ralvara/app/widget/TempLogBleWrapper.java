/*
 * Combines BLE status, PIN, missing-feature, service-activation, filter, result and PDF views into
 * one block. init wires filter results into the result view, and the result view into the PDF
 * view. updateData stores a TempLog and redraws: with no log or no BLE data the whole block is
 * hidden. Otherwise every child is updated, and when BleViewHelper reports no BLE state the PIN,
 * activation and filter views get nulls. getScrollOffset gives a section's top for scrolling, and
 * clearData resets filter, result and PDF views.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;

public class TempLogBleWrapper extends LinearLayout implements TempLogFocusReqHandler {

    public static final String TAG = "TempLogBleWrapper";

    private BleMissingFeatureView mBleMissingFeatureView;
    private BlePinView mBlePinView;
    private BleServiceActivationView mBleServiceActivationView;
    private BleStatusView mBleStatusView;
    private TempLogBleFilterView mTempLogBleFilterView;
    private TempLogBleResultView mTempLogBleResultView;
    private TempLogCreatePDFView mTempLogCreatePDFView;

    private View tempLogBleWrapper;
    private TempLog mTempLog = null;


    public TempLogBleWrapper(Context context) {
        super(context);
        init(context);
    }

    public TempLogBleWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogBleWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        tempLogBleWrapper = LayoutInflater.from(context).inflate(R.layout.temp_log_ble_wrapper, this);
        mBleStatusView = tempLogBleWrapper.findViewById(R.id.ble_state_view);
        mBlePinView = tempLogBleWrapper.findViewById(R.id.ble_pin_view);
        mBleMissingFeatureView = tempLogBleWrapper.findViewById(R.id.ble_missing_features_view);
        mBleServiceActivationView = tempLogBleWrapper.findViewById(R.id.ble_service_activation_view);
        mTempLogBleFilterView = tempLogBleWrapper.findViewById(R.id.temp_log_filter_options_view);
        mTempLogBleResultView = tempLogBleWrapper.findViewById(R.id.temp_log_result_view);
        mTempLogCreatePDFView = tempLogBleWrapper.findViewById(R.id.temp_log_create_pdf_view);

        // findViewById returns null when the layout lacks an id, so each link is made only when
        // both ends exist.
        if(mTempLogBleFilterView != null) {
            mTempLogBleFilterView.setTempLogResultsListener(mTempLogBleResultView);
        }
        if(mTempLogBleResultView != null) {
            mTempLogBleResultView.setPDFDataListener(mTempLogCreatePDFView);
        }
    }

    private void updateUi() {
        // mTempLog is set by updateData just before this. A null log hides the wrapper, like a log
        // without BLE data.
        if (mTempLog == null || mTempLog.getBleData() == null) {
            tempLogBleWrapper.setVisibility(GONE);
        } else {
            tempLogBleWrapper.setVisibility(VISIBLE);
            mBleMissingFeatureView.update(mTempLog.getBleData() != null ? mTempLog.getBleData().getConnectedDevice() : null);

            // Only with a BLE state do the PIN, activation and filter views get the error code,
            // auth and BLE data; otherwise they are reset with nulls.
            if(BleViewHelper.tempLogHasBleState(mTempLog)) {
                mBleStatusView.update(mTempLog);
                mBlePinView.update(mTempLog.getBleData() != null ? mTempLog.getBleData().getErrorCode() : null);
                mBleServiceActivationView.update(mTempLog.getBleData() != null ? mTempLog.getBleData().getErrorCode() : null,
                        mTempLog.getBleData() != null ? mTempLog.getBleData().getBleAuth() : null);

                mTempLogBleFilterView.updateData(mTempLog.getBleData());
            } else {
                mBleStatusView.update(mTempLog);
                mBlePinView.update(null);
                mBleServiceActivationView.update(null, null);
                mTempLogBleFilterView.updateData(null);
            }
        }
    }

    /**
     * Always returns true.
     */
    public boolean updateData(TempLog log) {
        mTempLog = log;
        updateUi();
        return true;
    }

    /**
     * Empty: this wrapper does not scroll itself.
     */
    @Override
    public void requestFocus(TempLogViews view, int offset) {

    }


    /**
     * Ignores offset and returns the section's top relative to its parent; a null view or an
     * unmatched value gives 0.
     */
    @Override
    public int getScrollOffset(TempLogViews view, int offset) {
        if(view != null) {
            switch(view) {
                case STATE:
                    return mBleStatusView.getTop();
                case FILTERS:
                    return mTempLogBleFilterView.getTop();
                case RESULT:
                    return mTempLogBleResultView.getTop();
                case PDF:
                    return mTempLogCreatePDFView.getTop();
            }

        }
        return 0;
    }



    /**
     * Hands the handler to the filter and result views only, so their focus requests go to the
     * caller's handler.
     */
    public void setFocusReqHandler(TempLogFocusReqHandler focusReqHandler) {
        if(mTempLogBleFilterView != null) {
            mTempLogBleFilterView.setFocusReqHandler(focusReqHandler);
        }
        if(mTempLogBleResultView != null) {
            mTempLogBleResultView.setFocusReqHandler(focusReqHandler);
        }
    }

    /**
     * Resets all three data views; the BLE status views keep their last state until the next
     * updateData.
     */
    public void clearData() {
        if(mTempLogBleFilterView != null) {
            mTempLogBleFilterView.invalidateData();
        }
        if(mTempLogBleResultView != null) {
            mTempLogBleResultView.clearResults();
        }
        if(mTempLogCreatePDFView != null) {
            mTempLogCreatePDFView.Clear();
        }
    }

}
