/*
 * Keeps the data set that arrived last, from the cloud or over Bluetooth, and turns it into a PDF
 * when the button is clicked. OnUpdateDataCloud and OnUpdateData each null the other source, so
 * createReport sees at most one of them. Clear drops both sources, empties the name fields and
 * disables the button. ShowPDFData and HidePDFData only toggle visibility.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.TempLogBlePDFReportHelper;
import eu.ralvara.app.helper.TemperatureLogReportHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogPDFDataListener;

import java.util.ArrayList;

/**
 * Creates the PDF report of the shown temperature log: the result view hands over the filtered
 * data (from the cloud or from the OBU); the driver enters the receiver's and supplier's names and
 * creates the report with TemperatureLogReportHelper (cloud) or TempLogBlePDFReportHelper (OBU).
 * Hidden until the result view shows data.
 */
public class TempLogCreatePDFView extends LinearLayout implements TempLogPDFDataListener {
    private final EditText mReceiverName;
    private final EditText mSupplierName;
    private final Button mCreateButton;

    /**
     * Cloud source, set by OnUpdateDataCloud; it is null while Bluetooth data is held.
     */
    private TemperatureLog mCloudLog;
    private TemperatureLogFilter mCloudFilter;
    private String mSensorName;
    private String mDeviceSerial;
    private int mLogIndex;

    /**
     * Bluetooth source, set by OnUpdateData; it is null while cloud data is held.
     */
    private ArrayList<TempLogEntry> mBleEntries;
    private boolean[] mSelectedSensors;
    private ArrayList<TempLogConfig> mConfigs;
    private FleetDev mFleetDev;
    /**
     * Bluetooth range bounds, handed to the report helper unchanged.
     */
    private Long mFrom;
    private Long mTo;

    public TempLogCreatePDFView(Context context) {
        this(context, null);
    }

    public TempLogCreatePDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mReceiverName = new EditText(context);
        // With ids set, the EditTexts can be looked up with findViewById and can keep their text
        // across state restore.
        mReceiverName.setId(R.id.name_receiver);
        addView(mReceiverName);
        mSupplierName = new EditText(context);
        mSupplierName.setId(R.id.name_supplier);
        addView(mSupplierName);
        mCreateButton = new Button(context);
        mCreateButton.setId(R.id.btn_pdf_report);
        mCreateButton.setText(com.solmetor.lib_string_res.R.string.connect_pdf_report);
        mCreateButton.setOnClickListener(v -> createReport());
        addView(mCreateButton);
        // Starts hidden; only ShowPDFData makes it visible.
        setVisibility(GONE);
    }

    @Override
    public void OnUpdateDataCloud(boolean bBulkReqPrepInProgress, TemperatureLog result, TemperatureLogFilter filter, String sensorName, String deviceSerial, int nLogInterval) {
        // Dropping the Bluetooth list makes createReport take the cloud branch.
        mBleEntries = null;
        mCloudLog = result;
        mCloudFilter = filter;
        mSensorName = sensorName;
        mDeviceSerial = deviceSerial;
        mLogIndex = nLogInterval;
        // The button is enabled only when a cloud result was passed in.
        mCreateButton.setEnabled(result != null);
    }

    @Override
    public void OnUpdateData(boolean[] selectedSensors, ArrayList<TempLogEntry> logList, ArrayList<TempLogConfig> configList, FleetDev fleetDev, String sensorName, Long fromDate, Long toDate) {
        // Dropping the cloud log lets createReport reach the Bluetooth branch, which it checks
        // second.
        mCloudLog = null;
        mBleEntries = logList;
        mSelectedSensors = selectedSensors;
        mConfigs = configList;
        mFleetDev = fleetDev;
        // The sensorName argument is stored as the serial that the Bluetooth report receives.
        mDeviceSerial = sensorName;
        mFrom = fromDate;
        mTo = toDate;
        mCreateButton.setEnabled(logList != null);
    }

    @Override
    public void HidePDFData() {
        setVisibility(GONE);
    }

    @Override
    public void ShowPDFData() {
        setVisibility(VISIBLE);
    }

    @Override
    public void Clear() {
        mCloudLog = null;
        mBleEntries = null;
        mReceiverName.setText("");
        mSupplierName.setText("");
        // The button stays disabled until new data arrives through either update method.
        mCreateButton.setEnabled(false);
    }

    private void createReport() {
        String receiver = mReceiverName.getText().toString();
        String supplier = mSupplierName.getText().toString();
        // The cloud data is checked first; when neither source is set, a click does nothing.
        if (mCloudLog != null) {
            TemperatureLogReportHelper.createPDFReport(getContext(), mCloudLog, mCloudFilter, mSensorName, mDeviceSerial, mLogIndex, null, receiver, null, supplier);
        } else if (mBleEntries != null) {
            String fileName = TempLogBlePDFReportHelper.createPDFReport(getContext(), mBleEntries, mSelectedSensors, mConfigs, mFleetDev, mDeviceSerial, receiver, null, supplier, null, mFrom, mTo);
            // The PDF is shown only when the helper returned a file name.
            if (fileName != null)
                TempLogBlePDFReportHelper.showPDFContent(getContext());
        }
    }
}
