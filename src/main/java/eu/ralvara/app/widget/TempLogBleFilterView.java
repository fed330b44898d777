/*
 * A collapsible Android panel for filtering temperature-log entries received over BLE. The host
 * pushes each BleData update through updateData, or clears it with invalidateData. The view then
 * keeps the log and finds the serial number from the signals. It shows one checkbox per sensor the
 * log uses and builds filtered entries through BleTempLogUiHelper.applyFilter from the chosen
 * interval and sensor flags. Count, first and last time, and gaps to the requested range are shown
 * in the panel. The show button hands the filtered entries to the optional TempLogResultsListener
 * and asks the optional focus handler to move to the result, while an interval change only clears
 * earlier results.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BleTempLogUiHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.connect.TempLogData;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * All view fields are assigned in init from the inflated layout; selection, interval and filtered
 * entries live in fields shared by every handler.
 */
public class TempLogBleFilterView extends LinearLayout {

  /**
   * Tolerance for the deviation hints is 1000 * 60 * 15 = 900,000 ms; a first or last entry
   * further than this from the requested start or end shows the requested time beside it.
   */
  private static final long TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS = 1000 * 60 * 15;  // 15 minutes
  private View mFilterWrapper;

  /**
   * Set from each non-null BleData; kept when updateData gets null and cleared only by
   * invalidateData.
   */
  FleetDev mConnectedDevice = null;
  /**
   * Reset to null at the start of each updateData call, then set from the first VALID "imei"
   * signal.
   */
  String mConnectedSerialNumber = null;
  /**
   * Replaced only in checkAndUpdateData, or cleared by invalidateData.
   */
  TempLogBLE mTempLog = null;

  TextView cntEntries;
  private View mTemplogFilterContent;
  private ImageView mExpandFilterView;
  private View data_format_errors_wrapper;
  TextView data_format_errors;
  /**
   * Seconds picked in the spinner, with 0 for the first entry; passed unchanged to applyFilter.
   */
  long mIntervalSeconds = 0;
  /**
   * One flag per sensor, index 0 to 7 matching cb1 to cb8; replaced by a copy of the used-sensor
   * flags whenever a received log causes a rebuild.
   */
  boolean[] mSensorsSelected = new boolean[]{false, false, false, false, false, false, false, false};
  /**
   * Result of the last applyFilter call; updateFilterResult takes its first and last entries as
   * the displayed start and end.
   */
  ArrayList<TempLogEntry> mFilteredEntries = null;

  CheckBox cb1;
  CheckBox cb2;
  CheckBox cb3;
  CheckBox cb4;
  CheckBox cb5;
  CheckBox cb6;
  CheckBox cb7;
  CheckBox cb8;

  TextView startDate;
  TextView endDate;
  private View start_deviation_wrapper;
  TextView start_deviation_time;
  private View end_deviation_wrapper;
  TextView end_deviation_time;
  Spinner intervalSpinner;
  private View sensor_list_wrapper;
  Button showEntries;

  String[] intervalSpinnerValues;


  /**
   * Optional; every call to it is guarded against null.
   */
  TempLogResultsListener mTempLogResultsListener =null;

  /**
   * Optional; when set, it gets FILTERS after new data and RESULT after the show button.
   */
  TempLogFocusReqHandler mFocusReqHandler = null;

  public TempLogBleFilterView(Context context) {
    super(context);
    init(context);
  }

  public TempLogBleFilterView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public TempLogBleFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public void setTempLogResultsListener(TempLogResultsListener tempLogResultsListener) {
    mTempLogResultsListener = tempLogResultsListener;
  }

  /**
   * Inflates the layout into this view and wires each checkbox, the expand icon, the show button
   * and the spinner. It then resets the texts and hides all sensor checkboxes, since no log is
   * held yet, and hides the whole panel last.
   */
  private void init(Context context) {

    LayoutInflater inflater = LayoutInflater.from(context);

    View view = inflater.inflate(
        context.getResources().getLayout(R.layout.view_temp_log_filter_options), this, true);

    // NOTE: the complete filter options wrapper is initially not visible to the user
    mFilterWrapper = view.findViewById(R.id.temp_log_filter_wrapper);

    cntEntries = view.findViewById(R.id.cnt_entries);
    data_format_errors_wrapper = view.findViewById(R.id.data_format_errors_wrapper);
    data_format_errors = view.findViewById(R.id.data_format_errors);
    cb1 = view.findViewById(R.id.cb_sensor_1);
    cb1.setText("Temp 1");
    // Checkbox N writes index N-1. Only this first checkbox also clears earlier results through
    // callResultListener; the others just store the flag.
    cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        onSensorSelected(0, b);
        callResultListener();
      }
    });
    startDate = view.findViewById(R.id.text_start);
    endDate = view.findViewById(R.id.text_end);
    start_deviation_wrapper = view.findViewById(R.id.start_deviation_wrapper);
    start_deviation_time = view.findViewById(R.id.start_deviation_time);
    end_deviation_wrapper = view.findViewById(R.id.end_deviation_wrapper);
    end_deviation_time = view.findViewById(R.id.end_deviation_time);
    intervalSpinner = view.findViewById(R.id.spinner_interval);

    sensor_list_wrapper = view.findViewById(R.id.sensor_list_wrapper);

    cb2 = view.findViewById(R.id.cb_sensor_2);
    cb2.setText("Temp 2");
    cb2.setOnCheckedChangeListener((compoundButton, b) -> onSensorSelected(1, b));

    cb3 = view.findViewById(R.id.cb_sensor_3);
    cb3.setText("Temp 3");
    cb3.setOnCheckedChangeListener((compoundButton, b) -> onSensorSelected(2, b));

    cb4 = view.findViewById(R.id.cb_sensor_4);
    cb4.setText("Temp 4");
    cb4.setOnCheckedChangeListener((compoundButton, b) -> onSensorSelected(3, b));

    cb5 = view.findViewById(R.id.cb_sensor_5);
    cb5.setText("Temp 5");
    cb5.setOnCheckedChangeListener((compoundButton, b) -> onSensorSelected(4, b));

    cb6 = view.findViewById(R.id.cb_sensor_6);
    cb6.setText("Temp 6");
    cb6.setOnCheckedChangeListener((compoundButton, b) -> onSensorSelected(5, b));

    cb7 = view.findViewById(R.id.cb_sensor_7);
    cb7.setText("Temp 7");
    cb7.setOnCheckedChangeListener((compoundButton, b) -> onSensorSelected(6, b));

    cb8 = view.findViewById(R.id.cb_sensor_8);
    cb8.setText("Temp 8");
    cb8.setOnCheckedChangeListener((compoundButton, b) -> onSensorSelected(7, b));


    mTemplogFilterContent = view.findViewById(R.id.temp_log_filter_content);

    mExpandFilterView = view.findViewById(R.id.ic_expand_filter);
    mExpandFilterView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
    // The icon starts as ic_expand_up with the content shown; each tap passes false, so the
    // content toggles and the icon flips to match.
    mExpandFilterView.setOnClickListener(
        (View v) -> { setViewVisibilityExpandIcon(mTemplogFilterContent, mExpandFilterView, false); }
    );

    showEntries = view.findViewById(R.id.show_templog);
    showEntries.setText(getResources().getString(com.solmetor.lib_string_res.R.string.connect_label_show_result));

    // Filtering runs only when a listener is set and the log holds data in DATA_RECEIVED;
    // otherwise the press only changes the label.
    showEntries.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {

        // After the first press the button keeps this label, since nothing sets the show label
        // again.
        showEntries.setText(getResources().getString(com.solmetor.lib_string_res.R.string.connect_apply_filter_options));

        if (mTempLogResultsListener != null) {
          TempLogData tempLogData = mTempLog != null ? mTempLog.getData() : null;
          if (mTempLog != null && tempLogData != null &&
                  mTempLog.getState() == TempLogBLE.TempLogState.DATA_RECEIVED) {

            TempLogBLE.RequestParams requestParams = null;
            if (mTempLog != null) {
              requestParams = mTempLog.getRequestParams();
            }

            // Recomputed on each press, so checkbox changes made since the last filter are picked
            // up here.
            mFilteredEntries = BleTempLogUiHelper.applyFilter(mTempLog, mIntervalSeconds, mSensorsSelected);
            updateFilterResult();

            // Request start and end go out as null when the log has no request params.
            mTempLogResultsListener.OnUpdateFilteredResults(mIntervalSeconds,
                mSensorsSelected,
                mFilteredEntries,
                tempLogData.getConfigs(),
                mConnectedDevice,
                mConnectedSerialNumber,
                (requestParams != null) ? requestParams.getTimeStart() : null,
                (requestParams != null) ? requestParams.getTimeEnd() : null);

            if (mFocusReqHandler != null) {
              mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.RESULT, 0);
            }
          }
        }
      }
    });

    initIntervalSpinner();

    initTextViews();

    updateAvailableSensors();
    mFilterWrapper.setVisibility(View.GONE);

  }

  /**
   * Spinner entries and the cases in onItemSelected are matched by position, so adding an interval
   * needs both changed.
   */
  private void initIntervalSpinner() {
    intervalSpinnerValues = new String[7];
    intervalSpinnerValues[0] = getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_interval_none);
    intervalSpinnerValues[1] =  "5 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes);
    intervalSpinnerValues[2] = "10 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes);
    intervalSpinnerValues[3] = "15 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes);
    intervalSpinnerValues[4] = "20 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes);
    intervalSpinnerValues[5] = "30 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes);
    intervalSpinnerValues[6] = "60 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, intervalSpinnerValues);

    adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);

    intervalSpinner.setAdapter(adapter);
    intervalSpinner.setSelection(0);

    intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Example: position 3 gives 60 * 15 = 900 seconds; any position past 6 falls back to 0,
        // like position 0.
        long oldValue = mIntervalSeconds;
        if (position == 0)
          mIntervalSeconds = 0;
        else if (position == 1)
          mIntervalSeconds = 60 * 5;
        else if (position == 2)
          mIntervalSeconds = 60 * 10;
        else if (position == 3)
          mIntervalSeconds = 60 * 15;
        else if (position == 4)
          mIntervalSeconds = 60 * 20;
        else if (position == 5)
          mIntervalSeconds = 60 * 30;
        else if (position == 6)
          mIntervalSeconds = 60 * 60;
        else
          mIntervalSeconds = 0;
        // Refilters only on a real change, so selecting the entry already in effect does nothing.
        if (oldValue != mIntervalSeconds) {
          if (mTempLog != null && mTempLog.getData() != null && mTempLog.getState() == TempLogBLE.TempLogState.DATA_RECEIVED) {
            mFilteredEntries = BleTempLogUiHelper.applyFilter(mTempLog, mIntervalSeconds, mSensorsSelected);
            updateFilterResult();
            // After refiltering, earlier results are only cleared through the listener; new
            // results reach it only through the show button.
            callResultListener();
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {

      }
    });

  }

  /**
   * Placeholder state before any filtering: count 0, dashes for the dates, deviation and error
   * rows hidden.
   */
  private void initTextViews() {
    cntEntries.setText("0");
    startDate.setText("--");
    endDate.setText("--");
    start_deviation_time.setText("");
    end_deviation_time.setText("");
    start_deviation_wrapper.setVisibility(GONE);
    end_deviation_wrapper.setVisibility(GONE);
    data_format_errors_wrapper.setVisibility(View.GONE);
  }

  /**
   * Drops device, serial and log and hides the panel; sensor flags, interval and filtered entries
   * stay until the next rebuild.
   */
  public void invalidateData() {
    mConnectedDevice = null;
    mConnectedSerialNumber = null;
    mTempLog = null;
    mFilterWrapper.setVisibility(View.GONE);
  }

  /**
   * Called with each BLE update, null included. The serial number is found first.
   * checkAndUpdateData then decides whether sensors and filter must be rebuilt, and the panel's
   * visibility is set last from the log now held.
   */
  public void updateData(BleData bleData) {
    ArrayList<BtSignal> btSignals;
    TempLogBLE tempLog;
    mConnectedSerialNumber = null;

    // first: parse input values
    if (bleData != null) {
      btSignals = bleData.getSignals();
      mConnectedDevice = bleData.getConnectedDevice();
      tempLog = bleData.getTempLog();
    } else {
      btSignals = null;
      tempLog = null;
    }

    // find serial number (IMEI) from BLE-signals
    if (btSignals != null) {
      // Takes the first signal named "imei" in VALID state; with none, the serial stays null.
      for (BtSignal btSignal: btSignals) {
        if ("imei".equals(btSignal.getName()) && (btSignal.getState() == BtSignal.SignalState.VALID)) {
          mConnectedSerialNumber = btSignal.getValue();
          break;
        }
      }
    }

    // A rebuild happens only when a log appears or disappears, or enters or leaves DATA_RECEIVED;
    // later updates in the same state keep the previous log and selection.
    if (checkAndUpdateData(tempLog)) {
      if (mTempLog != null && mTempLog.getData() != null && mTempLog.getState() == TempLogBLE.TempLogState.DATA_RECEIVED) {

        // update selected sensors: by default all valid are selected
        boolean[] newSerSensors = updateAvailableSensors();
        // Copied so checkbox toggles write into this view's own array and not into the array
        // returned by getUsedSensors.
        mSensorsSelected = new boolean[newSerSensors.length];
        System.arraycopy(newSerSensors, 0, mSensorsSelected, 0, newSerSensors.length);
        // A checkbox listener fires only when setChecked changes its state; for cb1 that also
        // clears earlier results.
        updateSelectedSensors();

        mFilteredEntries = BleTempLogUiHelper.applyFilter(mTempLog, mIntervalSeconds, mSensorsSelected);

        // update filter section fields (start/end + count)
        updateFilterResult();

        if (mFocusReqHandler != null) {
          mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.FILTERS, 0);
        }
      }
    }

    if (mTempLog != null && mTempLog.getData() != null && mTempLog.getState() == TempLogBLE.TempLogState.DATA_RECEIVED) {
      mFilterWrapper.setVisibility(View.VISIBLE);
    } else {
      mFilterWrapper.setVisibility(View.GONE);
    }

  }

  /**
   * Returns whether the held log changed in a way that needs a rebuild. Example: held log in
   * another state and new log in DATA_RECEIVED gives a replacement and true. Both in DATA_RECEIVED
   * keeps the old object and gives false. Differing states where neither is DATA_RECEIVED give a
   * replacement but false.
   */
  private boolean checkAndUpdateData(TempLogBLE newTempLog) {
    // Covers null to non-null and non-null to null; both null falls through.
    if ((mTempLog == null && newTempLog != null) || (mTempLog != null && newTempLog == null)) {
      mTempLog = newTempLog;
      return true;
    }
    // Reached with a null new log only when the held log is null too, since the first check
    // handled a single null.
    if (newTempLog == null) {
      return false;
    }
    TempLogBLE.TempLogState prevState = mTempLog.getState();
    TempLogBLE.TempLogState newState = newTempLog.getState();
    if (newState != prevState ) {
      mTempLog = newTempLog;
      if (prevState == TempLogBLE.TempLogState.DATA_RECEIVED || newState == TempLogBLE.TempLogState.DATA_RECEIVED) {
        return true;
      }
      return false;
    }
    return false;

  }

  /**
   * Shows only checkboxes for sensors the received log uses, hides all eight otherwise, and
   * returns the flags it applied, read at indexes 0 to 7.
   */
  private boolean[] updateAvailableSensors() {
    boolean[] availableSensors;
    if (mTempLog != null && mTempLog.getData() != null && mTempLog.getState() == TempLogBLE.TempLogState.DATA_RECEIVED) {
      availableSensors = mTempLog.getData().getUsedSensors();
    } else {
      availableSensors = new boolean[] {false, false, false, false, false, false, false, false};
    }
    // An exception ends the updates at the failing checkbox, and the remaining ones keep their old
    // visibility.
    try {
      cb1.setVisibility(availableSensors[0] ? VISIBLE : GONE);
      cb2.setVisibility(availableSensors[1] ? VISIBLE : GONE);
      cb3.setVisibility(availableSensors[2] ? VISIBLE : GONE);
      cb4.setVisibility(availableSensors[3] ? VISIBLE : GONE);
      cb5.setVisibility(availableSensors[4] ? VISIBLE : GONE);
      cb6.setVisibility(availableSensors[5] ? VISIBLE : GONE);
      cb7.setVisibility(availableSensors[6] ? VISIBLE : GONE);
      cb8.setVisibility(availableSensors[7] ? VISIBLE : GONE);
    } catch (Exception e) { // might happen if the temp-log view is not completely initialized!
    }
    return availableSensors;
  }

  /**
   * Pushes mSensorsSelected into the eight checkboxes by index; a null array leaves them
   * unchanged.
   */
  private void updateSelectedSensors() {
    if (mSensorsSelected != null) {
      try {
        cb1.setChecked(mSensorsSelected[0]);
        cb2.setChecked(mSensorsSelected[1]);
        cb3.setChecked(mSensorsSelected[2]);
        cb4.setChecked(mSensorsSelected[3]);
        cb5.setChecked(mSensorsSelected[4]);
        cb6.setChecked(mSensorsSelected[5]);
        cb7.setChecked(mSensorsSelected[6]);
        cb8.setChecked(mSensorsSelected[7]);
      } catch (Exception e) { // might happen if the temp-log view is not completely initialized!
      }
    }

  }

  private void onSensorSelected(int idxSensor, boolean flag) {
    // Indexes outside 0 to 7 are ignored. The flag is stored only; filtering waits for the next
    // interval change, data update or show button press.
    if (mSensorsSelected != null && idxSensor >= 0 && idxSensor < 8) {
      mSensorsSelected[idxSensor] = flag ;
    }
  }

  /**
   * Refreshes error count, entry count, date range, deviation hints and sensor list from
   * mFilteredEntries and the log's request params; it does no filtering itself.
   */
  private void updateFilterResult() {
    // Uses the default locale and time zone, giving day.month.year hour:minute.
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    if (mTempLog != null && mTempLog.getData() != null && mTempLog.getData().getNumDataFormatErrors() > 0) {
      data_format_errors.setText(Integer.toString(mTempLog.getData().getNumDataFormatErrors()));
      data_format_errors_wrapper.setVisibility(View.VISIBLE);
    }
    else {
      data_format_errors_wrapper.setVisibility(View.GONE);
    }

    // update displayed filter results
    int cnt = (mFilteredEntries != null && mFilteredEntries.size() > 0) ? mFilteredEntries.size() : 0;

    TempLogBLE.RequestParams requestParams = null;
    if (mTempLog != null) {
      requestParams = mTempLog.getRequestParams();
    }

    if (cnt > 0) {
      cntEntries.setText(Integer.toString(cnt));
      // Entry timestamps are seconds and are turned into milliseconds; request times are used as
      // milliseconds.
      Date startDate = getDateFromTimestamp(mFilteredEntries.get(0).getTimestamp());
      Date endDate = getDateFromTimestamp(mFilteredEntries.get(mFilteredEntries.size() - 1).getTimestamp());

      this.startDate.setText(formatter.format(startDate));
      this.endDate.setText(formatter.format(endDate));

      // Without request params the deviation rows keep the visibility they had before.
      if (requestParams != null) {
        // Example: first entry at 1,000 s is 1,000,000 ms; with requested start 0 the gap exceeds
        // 900,000 ms, so the requested start is shown. A gap of exactly 900,000 ms keeps it
        // hidden.
        if (Math.abs(startDate.getTime() - requestParams.getTimeStart()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
          start_deviation_time.setText(formatter.format(new Date(requestParams.getTimeStart())));
          start_deviation_wrapper.setVisibility(View.VISIBLE);
        } else {
          start_deviation_wrapper.setVisibility(View.GONE);
        }
        if (Math.abs(endDate.getTime() - requestParams.getTimeEnd()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
          end_deviation_time.setText(formatter.format(new Date(requestParams.getTimeEnd())));
          end_deviation_wrapper.setVisibility(View.VISIBLE);
        } else {
          end_deviation_wrapper.setVisibility(View.GONE);
        }
      }

      sensor_list_wrapper.setVisibility(VISIBLE);
    }
    else  {
      // Without entries, the date fields show the requested range when it is known, else the
      // not-available text.
      cntEntries.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.gw_pro_diag_notavailable));
      startDate.setText(requestParams != null ?
              formatter.format(requestParams.getTimeStart()) : getContext().getResources().getString(com.solmetor.lib_string_res.R.string.gw_pro_diag_notavailable));
      endDate.setText(requestParams != null ?
              formatter.format(requestParams.getTimeEnd()) : getContext().getResources().getString(com.solmetor.lib_string_res.R.string.gw_pro_diag_notavailable));
      start_deviation_wrapper.setVisibility(GONE);
      end_deviation_wrapper.setVisibility(GONE);

      sensor_list_wrapper.setVisibility(GONE);
    }
  }

  /**
   * Multiplies seconds by 1000; a null timestamp throws while unboxing.
   */
  private Date getDateFromTimestamp(Long timestampSeconds) {
    long timestampMs = timestampSeconds * 1000;
    return new Date(timestampMs);
  }

  /**
   * With flag true the view is always hidden; with false its current visibility toggles. The icon
   * shows ic_expand_down while hidden and ic_expand_up while shown.
   */
  private void setViewVisibilityExpandIcon(View viewToHide, ImageView imageView, boolean flag) {
    if (flag || viewToHide.getVisibility() == VISIBLE) {
      viewToHide.setVisibility(GONE);
      imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));
    } else {
      viewToHide.setVisibility(VISIBLE);
      imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
    }
  }

  public void setFocusReqHandler(TempLogFocusReqHandler focusReqHandler) {
    mFocusReqHandler = focusReqHandler;
  }

  /**
   * Only asks the listener to clear its results; no data is sent.
   */
  public void callResultListener() {
    if (mTempLogResultsListener != null) {
      mTempLogResultsListener.clearResults();
    }
  }


}
