/*
 * Shows one cloud temperature log as a filter panel with a summary of the filtered entries, and
 * hands the results to a listener when a report is requested. updateData is the entry point: it
 * stores the log, builds a filter from the channels that actually carry values, turns that filter
 * into an interval spinner and checkbox grids, thins the entries by the chosen interval and then
 * shows the entry count, the first and last timestamps and warnings when the data misses the
 * requested range. The spinner and checkbox handlers change the shared filter object. Each change
 * clears the listener's results, and only a spinner change re-runs the filtering. Three fields
 * hold the state in order: the raw log, the filter built from it and the filtered copy made from
 * both, and invalidateData clears all three together.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TempLogCloudFilterView extends LinearLayout  {

    /**
     * Spinner positions 0 to 6 stand for intervals of none, 5, 10, 15, 20, 30 and 60 minutes, in
     * the order of the values array built in init.
     */
    public Spinner mFilterInterval;

    /**
     * Each grid gets one checkbox per channel present in the log and is hidden, with its paired
     * "no data" text shown, when there are none.
     */
    public ViewGroup mFilterGridViewTemperatures;
    private TextView mFilterNoTemperatures;

    public ViewGroup mFilterGridViewSetpoints;
    private TextView mFilterNoSetpoints;

    public ViewGroup mFilterGridViewDoorOpenStates;
    private TextView mFilterNoDoorOpenStates;
    /**
     * The wrappers are shown only when the first or last filtered entry lies more than
     * TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS from the requested interval edge, and the paired time
     * views then show that requested edge.
     */
    public View start_deviation_wrapper, end_deviation_wrapper;
    private TextView start_deviation_time, end_deviation_time;


    public Button mCreateReport;

    public LinearLayout mDataWrapper;
    private TextView mTempLogEntries;
    private TextView mTempLogStart;
    private TextView mTempLogEnd;
    /**
     * Assigned nowhere in this class, so every use is null-checked; updateUIData enables it only
     * when the filtered log for the asset has entries.
     */
    public Button mBtnShowLog;

    public View viewTemperatureLog;

    /**
     * Raw cloud log taken from TempLog in updateData; it is null while no valid data or asset
     * index was given, and every UI method then does nothing.
     */
    private TemperatureLog mTemperaturelog = null;
    TempLogResultsListener mTempLogResultsListener = null;
    TempLogFocusReqHandler mFocusReqHandler = null;

    /**
     * Per-channel Boolean arrays use null for a channel with no values, TRUE for a channel that is
     * shown and FALSE for one the user unchecked, plus the thinning interval in milliseconds.
     */
    private TemperatureLogFilter mTemperaturelogFilter = null;

    /**
     * Rebuilt from mTemperaturelog by applyFilterOptions for both asset logs (indexes 0 and 1),
     * and passed to the listener together with the raw log and the filter.
     */
    private TemperatureLog mTemperaturelogFiltered = null;

    /**
     * 1000 * 60 * 15 = 900,000 ms; an edge timestamp further than this from the requested start or
     * end counts as a deviation.
     */
    private final static long TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS = (1000L * 60 * 15); // 15 minutes

    public TempLogCloudFilterView(Context context) {
        super(context);
        init (context);
    }

    public TempLogCloudFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (context);
    }

    public TempLogCloudFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init (context);
    }

    public void setTempLogResultsListener(TempLogResultsListener listener)
    {
        mTempLogResultsListener = listener;
    }

    public void init(Context context) {

        // With a non-null root the inflater attaches the layout to this LinearLayout and returns
        // the root, so viewTemperatureLog is this view and every lookup below searches the
        // inflated children.
        viewTemperatureLog = LayoutInflater.from(context).inflate(R.layout.view_temperature_log, this);

        mFilterGridViewTemperatures = viewTemperatureLog.findViewById(R.id.filter_grid_temperatures);
        mFilterNoTemperatures = viewTemperatureLog.findViewById(R.id.filter_temperatures_na);

        mFilterGridViewSetpoints = viewTemperatureLog.findViewById(R.id.filter_grid_setpoints);
        mFilterNoSetpoints = viewTemperatureLog.findViewById(R.id.filter_setpoints_na);

        mFilterGridViewDoorOpenStates = viewTemperatureLog.findViewById(R.id.filter_grid_doorstates);
        mFilterNoDoorOpenStates = viewTemperatureLog.findViewById(R.id.filter_doorstates_na);

        start_deviation_wrapper = viewTemperatureLog.findViewById(R.id.start_deviation_wrapper);
        start_deviation_time = viewTemperatureLog.findViewById(R.id.start_deviation_time);

        end_deviation_wrapper = viewTemperatureLog.findViewById(R.id.end_deviation_wrapper);
        end_deviation_time = viewTemperatureLog.findViewById(R.id.end_deviation_time);

        mFilterInterval = viewTemperatureLog.findViewById(R.id.spinner_filter_intveral);
        // The order here must match the millisecond cases in updateUIFilterOptions and the
        // position mapping in its listener, or the spinner would show a different interval from
        // the one applied.
        String[] values = new String[] {
            getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_interval_none),
            "5 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes),
            "10 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes),
            "15 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes),
            "20 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes),
            "30 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes),
            "60 " + getResources().getString(com.solmetor.lib_string_res.R.string.minutes)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, values);
        adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
        mFilterInterval.setAdapter(adapter);
        mFilterInterval.setSelection(0); // If you want to indicate none has been selected.

        mDataWrapper = viewTemperatureLog.findViewById(R.id.temp_log_data_wrapper);

        mTempLogEntries = viewTemperatureLog.findViewById(R.id.temp_log_num_entries);
        mTempLogStart = viewTemperatureLog.findViewById(R.id.temp_log_start);
        mTempLogEnd = viewTemperatureLog.findViewById(R.id.temp_log_end);

        // report button
        mCreateReport = viewTemperatureLog.findViewById( R.id.btn_report);
    }

    /**
     * The display always reflects the current filter, because it re-runs applyFilterOptions before
     * reading mTemperaturelogFiltered for the given asset index.
     */
    private void updateUIData(final int idxAsset)
    {
        if (this.mTemperaturelog != null) {

            this.applyFilterOptions();

            if (mCreateReport != null) {
                // The listener is replaced on every update so the lambda holds the latest
                // idxAsset; pressing the button is the only place filtered results are delivered,
                // after which focus moves to the result view for asset 0 or 1.
                mCreateReport.setOnClickListener(button -> {
                    if (TempLogCloudFilterView.this.mTempLogResultsListener != null) {
                        TempLogCloudFilterView.this.mTempLogResultsListener.OnUpdateFilteredResultsCloud(TempLogCloudFilterView.this.mTemperaturelog, idxAsset, TempLogCloudFilterView.this.mTemperaturelogFilter, TempLogCloudFilterView.this.mTemperaturelogFiltered);

                        if (TempLogCloudFilterView.this.mFocusReqHandler != null) {
                            if (idxAsset == 0) {
                                TempLogCloudFilterView.this.mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.RESULT, 0);
                            } else if (idxAsset == 1) {
                                TempLogCloudFilterView.this.mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.RESULT, 1);
                            }
                        }
                    }
                });
            }

            // Stays 0 when there is no filtered log or no entry list for this asset, which leads
            // to the empty branch that shows the requested interval instead of entry times.
            int numEntries = 0;

            if (this.mTemperaturelogFiltered != null && this.mTemperaturelogFiltered.getLogEntries(idxAsset) != null) {
                numEntries = this.mTemperaturelogFiltered.getLogEntries(idxAsset).size();
            }
            if (mTempLogEntries != null) {
                mTempLogEntries.setText(Integer.toString(numEntries));
            }

            // A fixed day.month.year - hour:minute pattern with a German locale, so the output
            // does not follow the device language.
            DateFormat dateformat = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.GERMANY);

            // The entries are taken as ordered by time: index 0 gives the first timestamp and the
            // last index gives the last one. This branch also needs non-null interval start and
            // end on the raw log.
            if (numEntries > 0) {
                Date tempLogFirstEntry = this.mTemperaturelogFiltered.getLogEntries(idxAsset).get(0).getTimestamp();
                Date tempLogLastEntry = this.mTemperaturelogFiltered.getLogEntries(idxAsset).get(this.mTemperaturelogFiltered.getLogEntries(idxAsset).size() - 1).getTimestamp();

                Date intervalStart = this.mTemperaturelog.getIntervalStart();
                Date intervalEnd = this.mTemperaturelog.getIntervalEnd();

                // Example: requested start 08:00 and first filtered entry 08:20 gives a gap of
                // 1,200,000 ms, which is more than 900,000, so the wrapper appears with 08:00; a
                // first entry at 08:10 keeps it hidden.
                if (Math.abs(tempLogFirstEntry.getTime() - intervalStart.getTime()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
                    // Request did not return correct data -> show delta
                    start_deviation_time.setText(dateformat.format(intervalStart));
                    start_deviation_wrapper.setVisibility(View.VISIBLE);
                } else {
                    // Data ok -> Normal behaviour
                    start_deviation_wrapper.setVisibility(View.GONE);
    }

                if (Math.abs(tempLogLastEntry.getTime() - intervalEnd.getTime()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
                    // Request did not return correct data -> show delta
                    end_deviation_time.setText(dateformat.format(intervalEnd));
                    end_deviation_wrapper.setVisibility(View.VISIBLE);
                } else {
                    // Data ok -> Normal behaviour
                    end_deviation_wrapper.setVisibility(View.GONE);
                }

                if (this.mTempLogStart != null) {
                    mTempLogStart.setText(dateformat.format(this.mTemperaturelogFiltered.getLogEntries(idxAsset).get(0).getTimestamp()));
                }

                if (this.mTempLogEnd != null) {
                    mTempLogEnd.setText(dateformat.format(this.mTemperaturelogFiltered.getLogEntries(idxAsset).get(numEntries - 1).getTimestamp()));
                }
                if(this.mBtnShowLog != null) this.mBtnShowLog.setEnabled(true);
            } else {

                // With no entries there is nothing to compare against, so both deviation notes are
                // hidden and the requested interval edges, or "-" when they are null, stand in for
                // the first and last times.
                start_deviation_wrapper.setVisibility(View.GONE);
                end_deviation_wrapper.setVisibility(View.GONE);


                if (this.mTempLogStart != null) {
                    mTempLogStart.setText(this.mTemperaturelog.getIntervalStart() != null ? dateformat.format(this.mTemperaturelog.getIntervalStart()) : "-");
                }
                if (this.mTempLogEnd != null) {
                    mTempLogEnd.setText(this.mTemperaturelog.getIntervalEnd() != null ? dateformat.format(this.mTemperaturelog.getIntervalEnd()) : "-");
                }
                if (this.mBtnShowLog != null) {
                    this.mBtnShowLog.setEnabled(false);
                }
            }
        }
    }

    /**
     * Only asset indexes 0 and 1 are accepted; any other index, or null data, clears the stored
     * log and hides the data wrapper.
     */
    public void updateData(TempLog data, int idxAsset) {

        // read out cloud data
        if (data != null && idxAsset >= 0 && idxAsset <= 1) {
            this.mTemperaturelog = data.getCloudData();
        }
        else {
            this.mTemperaturelog = null;
        }

        if (this.mTemperaturelog != null) {
            this.mDataWrapper.setVisibility(View.VISIBLE);
        }
        else {
            this.mDataWrapper.setVisibility(View.GONE);
        }

        // The order matters: the filter must be built before the checkboxes and spinner are drawn
        // from it, and before updateUIData filters the entries with its interval.
        this.configureAvailableFilterOptions(idxAsset);
        this.updateUIFilterOptions(idxAsset);
        this.updateUIData(idxAsset); // calls applyFilterOptions

        // Focus always goes to the filter section of asset 0, whatever idxAsset was passed.
        if (this.mFocusReqHandler != null) {
            this.mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.FILTERS, 0);
        }
    }

    /**
     * Each call replaces any interval or checkbox choice made earlier, because a new filter with
     * interval 0 is created from the current log. When there is no log at all, the existing filter
     * is left as it was.
     */
    private void configureAvailableFilterOptions(int idxAsset)
    {
        if (this.mTemperaturelog != null) {

            int numEntries = 0;

            if (this.mTemperaturelog.getLogEntries(idxAsset) != null) {
                numEntries = this.mTemperaturelog.getLogEntries(idxAsset).size();
            }

            if (numEntries > 0) {
                this.mTemperaturelogFilter = new TemperatureLogFilter();
                this.mTemperaturelogFilter.setIntervalMS(0);

                // Array elements start as null and are set to TRUE only when some entry has a
                // value in that slot, so a channel with no values in any entry stays null and gets
                // no checkbox.
                Boolean[] temperatureEnabled = new Boolean[6];
                Boolean[] setpointEnabled = new Boolean[6];
                Boolean[] doorOpenStateEnabled = new Boolean[3];

                for (TemperatureLogEntry logEntry : this.mTemperaturelog.getLogEntries(idxAsset)) {
                    Double[] logEntryTemperatures = logEntry.getTemperatures();
                    Double[] logEntrySetpoints = logEntry.getSetpoints();
                    Boolean[] logEntryDoorOpenStates = logEntry.getDoorOpenStates();

                    // Every entry's temperature and setpoint arrays must have at least 6 slots,
                    // and its door state array at least 3, or this indexing throws.
                    for (int i = 0; i < 6; i++) {

                        if (logEntryTemperatures != null) {
                            if (logEntryTemperatures[i] != null) {
                                temperatureEnabled[i] = true;
                            }
                        }

                        if (logEntrySetpoints != null) {
                            if (logEntrySetpoints[i] != null) {
                                setpointEnabled[i] = true;
                            }
                        }

                        if (i < 3) {
                            if (logEntryDoorOpenStates != null) {
                                if (logEntryDoorOpenStates[i] != null) {
                                    doorOpenStateEnabled[i] = true;
                                }
                            }
                        }
                    }
                }

                this.mTemperaturelogFilter.setTemperatureEnabled(temperatureEnabled);
                this.mTemperaturelogFilter.setSetpointEnabled(setpointEnabled);
                this.mTemperaturelogFilter.setDoorOpenStateEnabled(doorOpenStateEnabled);
            }
            else {
                this.mTemperaturelogFilter = null;
            }
        }
    }

    private void updateUIFilterOptions(final int idxAsset)
    {

        // Rebuilds all filter controls from scratch. The spinner listener calls this method again,
        // so the listener and checkboxes are bound anew after every interval change.
        if (this.mTemperaturelog != null && this.mTemperaturelogFilter != null) {
            int intervalIdx = 0;

            // The interval is matched by its millisecond value, for example 1000 * 60 * 15 =
            // 900,000 maps to position 3; any value not listed leaves position 0 (no interval).
            switch (this.mTemperaturelogFilter.getIntervalMS()) {
                case 0:
                    intervalIdx = 0;
                    break;
                case (1000 * 60 * 5):
                    intervalIdx = 1;
                    break;
                case (1000 * 60 * 10):
                    intervalIdx = 2;
                    break;
                case (1000 * 60 * 15):
                    intervalIdx = 3;
                    break;
                case (1000 * 60 * 20):
                    intervalIdx = 4;
                    break;
                case (1000 * 60 * 30):
                    intervalIdx = 5;
                    break;
                case (1000 * 60 * 60):
                    intervalIdx = 6;
                    break;
            }

            this.mFilterInterval.setSelection(intervalIdx);
            this.mFilterInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Positions 0 to 5 map to 0, 5, 10, 15, 20 and 30 minutes, and any other
                    // position maps to 60 minutes, so position 6 gives 3,600,000 ms.
                    int selectedInterval = 0;

                    if (position == 0) {
                        selectedInterval = 0;
                    } else if (position == 1) {
                        selectedInterval = (1000 * 60 * 5);
                    } else if (position == 2) {
                        selectedInterval = (1000 * 60 * 10);
                    } else if (position == 3) {
                        selectedInterval = (1000 * 60 * 15);
                    } else if (position == 4) {
                        selectedInterval = (1000 * 60 * 20);
                    } else if (position == 5) {
                        selectedInterval = (1000 * 60 * 30);
                    } else {
                        selectedInterval = (1000 * 60 * 60);
                    }

                    // The order is: store the interval, clear stale results, redraw the filter
                    // controls, then re-filter and redraw the summary. Nothing happens when no
                    // filter exists, for example after an empty log.
                    if (TempLogCloudFilterView.this.mTemperaturelogFilter != null) {
                        TempLogCloudFilterView.this.mTemperaturelogFilter.setIntervalMS(selectedInterval);
                        TempLogCloudFilterView.this.callResultListener();
                        TempLogCloudFilterView.this.updateUIFilterOptions(idxAsset);
                        TempLogCloudFilterView.this.updateUIData(idxAsset);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            int numEntries = 0;

            if (this.mTemperaturelog.getLogEntries(idxAsset) != null) {
                numEntries = this.mTemperaturelog.getLogEntries(idxAsset).size();
            }

            if (numEntries > 0) {
                // Checkboxes color
                final int[][] checkboxStates = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };

                final int[] checkboxColors = new int[]{
                        getResources().getColor(R.color.text_primary_light),
                        getResources().getColor(R.color.text_primary_light)
                };

                boolean gotTemps = false;

                // Old checkboxes are removed first, because this method runs again after every
                // interval change and would otherwise add duplicates.
                this.mFilterGridViewTemperatures.removeAllViews();

                final Boolean[] temperatureEnabled =  this.mTemperaturelogFilter.getTemperatureEnabled();

                if (temperatureEnabled != null) {
                    for (int i = 0; i < 6; i++) {
                        if (temperatureEnabled[i] != null) {

                            gotTemps = true;

                            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, this.mFilterGridViewTemperatures, false);
                            CheckBox cbox = item.findViewById(R.id.checkbox);

                            cbox.setText("Temp " + Integer.toString(i + 1));
                            cbox.setTextColor(getResources().getColor(R.color.text_default));

                            // A slot that is FALSE, meaning unchecked by the user, still gets a
                            // checkbox because only null slots are skipped; it is shown unchecked.
                            cbox.setChecked(temperatureEnabled[i] == Boolean.TRUE);

                            final int checkboxIdx = i;

                            // The lambda writes into the captured array and passes it back through
                            // the setter, so the filter holds the change whether or not the getter
                            // returned its own array. A toggle only clears the results and does
                            // not re-run applyFilterOptions.
                            cbox.setOnCheckedChangeListener((v, isChecked) -> {

                                temperatureEnabled[checkboxIdx] = (isChecked ? Boolean.TRUE : Boolean.FALSE);

                                if (TempLogCloudFilterView.this.mTemperaturelogFilter != null) {
                                    TempLogCloudFilterView.this.mTemperaturelogFilter.setTemperatureEnabled(temperatureEnabled);
                                }

                                callResultListener();
                            });

                            CompoundButtonCompat.setButtonTintList(cbox, new ColorStateList(checkboxStates, checkboxColors));

                            this.mFilterGridViewTemperatures.addView(item);
                        }
                    }
                }

                if (gotTemps == true) {
                    this.mFilterNoTemperatures.setVisibility(View.GONE);
                    this.mFilterGridViewTemperatures.setVisibility(View.VISIBLE);
                }
                else {
                    this.mFilterNoTemperatures.setVisibility(View.VISIBLE);
                    this.mFilterGridViewTemperatures.setVisibility(View.GONE);
                }

                boolean gotSetpoints = false;

                this.mFilterGridViewSetpoints.removeAllViews();

                // Same scheme as the temperatures: one checkbox per non-null slot, with the grid
                // hidden when there are none.
                final Boolean[] setpointEnabled = this.mTemperaturelogFilter.getSetpointEnabled();

                if (setpointEnabled != null) {
                    for (int i = 0; i < 6; i++) {
                        if (setpointEnabled[i] != null) {

                            gotSetpoints = true;

                            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, this.mFilterGridViewSetpoints, false);
                            CheckBox cbox = item.findViewById(R.id.checkbox);

                            cbox.setText("Setpoint " + Integer.toString(i + 1));

                            cbox.setChecked(setpointEnabled[i] == Boolean.TRUE);

                            final int checkboxIdx = i;

                            cbox.setOnCheckedChangeListener((v, isChecked) -> {

                                setpointEnabled[checkboxIdx] = (isChecked ? Boolean.TRUE : Boolean.FALSE);

                                if (TempLogCloudFilterView.this.mTemperaturelogFilter != null) {
                                    TempLogCloudFilterView.this.mTemperaturelogFilter.setSetpointEnabled(setpointEnabled);
                                }

                                callResultListener();
                            });

                            CompoundButtonCompat.setButtonTintList(cbox, new ColorStateList(checkboxStates, checkboxColors));

                            this.mFilterGridViewSetpoints.addView(item);
                        }
                    }
                }

                if (gotSetpoints == true) {
                    this.mFilterNoSetpoints.setVisibility(View.GONE);
                    this.mFilterGridViewSetpoints.setVisibility(View.VISIBLE);
                }
                else {
                    this.mFilterNoSetpoints.setVisibility(View.VISIBLE);
                    this.mFilterGridViewSetpoints.setVisibility(View.GONE);
                }

                boolean gotDoorOpenStates = false;

                this.mFilterGridViewDoorOpenStates.removeAllViews();

                // Door states have only three slots, matching the three checked in
                // configureAvailableFilterOptions.
                final Boolean[] doorOpenStateEnabled = this.mTemperaturelogFilter.getDoorOpenStateEnabled();

                if (doorOpenStateEnabled != null) {
                    for (int i = 0; i < 3; i++) {
                        if (doorOpenStateEnabled[i] != null) {

                            gotDoorOpenStates = true;

                            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, this.mFilterGridViewDoorOpenStates, false);
                            CheckBox cbox = item.findViewById(R.id.checkbox);

                            cbox.setText("T\u00fcrstatus " + Integer.toString(i + 1));
                            cbox.setChecked(doorOpenStateEnabled[i] == Boolean.TRUE);

                            final int checkboxIdx = i;

                            cbox.setOnCheckedChangeListener((v, isChecked) -> {

                                doorOpenStateEnabled[checkboxIdx] = (isChecked ? Boolean.TRUE : Boolean.FALSE);

                                if (TempLogCloudFilterView.this.mTemperaturelogFilter != null) {
                                    TempLogCloudFilterView.this.mTemperaturelogFilter.setDoorOpenStateEnabled(doorOpenStateEnabled);
                                }

                                callResultListener();
                            });

                            this.mFilterGridViewDoorOpenStates.addView(item);
                        }
                    }
                }

                if (gotDoorOpenStates == true) {
                    this.mFilterNoDoorOpenStates.setVisibility(View.GONE);
                    this.mFilterGridViewDoorOpenStates.setVisibility(View.VISIBLE);
                }
                else {
                    this.mFilterNoDoorOpenStates.setVisibility(View.VISIBLE);
                    this.mFilterGridViewDoorOpenStates.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Thins each asset log by the filter interval and uses the filter for nothing else. The
     * checkbox choices reach the listener only through the filter object. It needs mTemperaturelog
     * to be non-null, which updateUIData checks before calling it.
     */
    private void applyFilterOptions()
    {
        int numEntries = 0;

        // Entries from both asset logs are counted, so a filtered log is built as long as either
        // one has data, even if the displayed asset is empty.
        for (int idxLog = 0; idxLog < 2; idxLog++) {
            if (this.mTemperaturelog.getLogEntries(idxLog) != null) {
                numEntries = numEntries + this.mTemperaturelog.getLogEntries(idxLog).size();
            }
        }

        // If both logs are empty, mTemperaturelogFiltered is cleared.
        if (numEntries > 0) {
            // update the data for display / report
            this.mTemperaturelogFiltered = TemperatureLog.createInstance(
                    this.mTemperaturelog.getAssetId(),
                this.mTemperaturelog.getIntervalStart(),
                this.mTemperaturelog.getIntervalEnd(), TemperatureLog.ResponseType.DATA_RECEIVED);

            for (int idxLog = 0; idxLog < 2; idxLog++) {

                int entries = 0;

                if (this.mTemperaturelog.getLogEntries(idxLog) != null) {
                    entries = this.mTemperaturelog.getLogEntries(idxLog).size();
                }

                if (entries > 0) {

                    // With no filter, for example when the displayed asset has no entries, the
                    // interval stays 0 and every entry is copied unchanged.
                    int selectedInterval = 0;

                    if (this.mTemperaturelogFilter != null) {
                        selectedInterval = this.mTemperaturelogFilter.getIntervalMS();
                    }

                    // idx counts raw entries so the next raw entry can be looked up, while
                    // timestamp and lastAddedEntry track the last entry kept. Because timestamp
                    // starts at 0, the first entry's gap is its full epoch time, which is far
                    // beyond every offered interval, so it is kept.
                    int idx = 0;
                    long timestamp = 0L;
                    TemperatureLogEntry lastAddedEntry = null;

                    ArrayList<TemperatureLogEntry> filteredLoggEntries = new ArrayList<>();

                    for (TemperatureLogEntry newEntry : this.mTemperaturelog.getLogEntries(idxLog)) {

                        boolean addNewEntry = true;

                        if (selectedInterval != 0) {
                            // If filter is set and new timestamps delta to the last stored timestamp is smaller than the INTERVAL then check if entry should be added.
                            if ((newEntry.getTimestamp().getTime() - timestamp) < (long) selectedInterval) {
                                // Difference is smaller than interval -> only add if at least 75% and the next entry is beyond 125%
                                addNewEntry = false;

                                // Example with a 10-minute interval and last kept 10:00: a
                                // candidate at 10:08 (80%) is kept only if the next raw entry lies
                                // beyond 10:12:30 (125%), such as 10:13. If the next one is at
                                // 10:11, the 10:08 entry is dropped and 10:11 is kept later as a
                                // full interval.
                                if ((double) (newEntry.getTimestamp().getTime() - timestamp) >= 0.75 * selectedInterval) {
                                    int nextIdx = idx + 1;
                                    if (nextIdx < this.mTemperaturelog.getLogEntries(idxLog).size()) {

                                        TemperatureLogEntry nextEntry = this.mTemperaturelog.getLogEntries(idxLog).get(nextIdx);
                                        if ((nextEntry.getTimestamp().getTime() - timestamp) > 1.25 * selectedInterval) {
                                            addNewEntry = true;
                                        }
                                    }
                                }
                            } else {
                                // New timestamp is equal or more than interval -> fill gaps beyond 125% with empty entries
                                if (idx > 0) {
                                    // Example with a 5-minute interval, last kept 10:00 and next
                                    // entry 10:17: empty entries are added at 10:05, 10:10 and
                                    // 10:15, and the loop stops at a 2-minute gap before 10:17 is
                                    // added. The first raw entry never gets fill entries because
                                    // of the idx > 0 check.
                                    while ((newEntry.getTimestamp().getTime() - timestamp) > 1.25 * selectedInterval) {
                                        timestamp = timestamp + selectedInterval;

                                        TemperatureLogEntry fakeEntry = new TemperatureLogEntry();
                                        fakeEntry.setTimestamp(new Date(timestamp));
                                        // write fake entry right now
                                        filteredLoggEntries.add(fakeEntry);
                                    }
                                }
                            }


                            // Check if coolunit status is same
                            if (addNewEntry == false && lastAddedEntry != null) {
                                // An entry dropped for timing is still kept when its cool unit
                                // state differs from the last kept entry. This check only runs
                                // when an interval is set.
                                if (lastAddedEntry.getCoolunitActive() != newEntry.getCoolunitActive()) {
                                    addNewEntry = true;
                                } else {
                                    // Check doorstatus
                                    Boolean[] newEntryStatus = newEntry.getDoorOpenStates();
                                    Boolean[] lastEntryStatus = lastAddedEntry.getDoorOpenStates();
                                    // Otherwise the door states decide: if only one of the two
                                    // entries has a door state array, the entry is kept; if both
                                    // have one, it is kept as soon as any of the three slots
                                    // compares unequal.
                                    if (newEntryStatus != null || lastEntryStatus != null) {
                                        if (newEntryStatus != null && lastEntryStatus != null) {
                                            for (int i = 0; i < 3; i++) {
                                                if (newEntryStatus[i] != lastEntryStatus[i]) {
                                                    addNewEntry = true;
                                                    break;
                                                }
                                            }
                                        } else {
                                            addNewEntry = true;
                                        }
                                    }
                                }
                            }
                        }

                        // Fill entries do not change lastAddedEntry, but they do move timestamp
                        // forward, so the next gap is measured from the last fill entry.
                        if (addNewEntry) {
                            // Add new Entry to list
                            filteredLoggEntries.add(newEntry);

                            lastAddedEntry = newEntry;
                            timestamp = newEntry.getTimestamp().getTime();

                        }
                        idx++;
                    }

                    // write resulting entries into target object
                    this.mTemperaturelogFiltered.setLogEntries(filteredLoggEntries, idxLog);
                } else {
                    // An asset log with no entries stays null in the filtered copy, which
                    // updateUIData reads as zero entries.
                    this.mTemperaturelogFiltered.setLogEntries(null, idxLog);
                }
            }
        } else {
            // With both logs empty the filtered log is dropped, so the report button passes null
            // as the filtered result.
            this.mTemperaturelogFiltered = null;
        }
    }

    public void setFocusReqHandler(TempLogFocusReqHandler handler)
    {
        mFocusReqHandler = handler;
    }

    /**
     * Only clears the listener's current results. Every filter change comes here so results made
     * with the old filter are dropped, and new ones arrive only through the report button.
     */
    public void callResultListener()
    {
        if (TempLogCloudFilterView.this.mTempLogResultsListener != null) {
            TempLogCloudFilterView.this.mTempLogResultsListener.clearResults();
        }
    }

    /**
     * Drops the raw log, the filter and the filtered copy together so none is left pointing at
     * older data. The spinner, checkbox grids and summary texts keep their last content and are
     * only hidden through the data wrapper.
     */
    public void invalidateData()
    {
        this.mTemperaturelog = null;
        this.mTemperaturelogFilter = null;
        this.mTemperaturelogFiltered = null;

        mDataWrapper.setVisibility(View.GONE);
    }
}
