/*
 * Shows filtered BLE temperature log entries as a table and offers Zebra printing and a PDF report
 * for them. OnUpdateFilteredResults stores the sensor selection, configs, device, serial number
 * and time range in fields, rebuilds the header and body rows, and passes the same data on to the
 * PDF listener. The print path later reads those stored fields when a printer is picked, so a
 * print always reflects the last update. clearResults and collapsing the content both hide the
 * results and clear the PDF listener. The PDF button and focus requests do nothing until
 * setPDFDataListener and setFocusReqHandler are called.
 */
package eu.ralvara.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.TemperatureLogBlePrinterHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogPDFDataListener;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TempLogBleResultView extends LinearLayout implements TempLogResultsListener, GenericZebraPrintHelper.PrinterSelectedCallback {
    public static String TAG = "TempLogResultView";
    /**
     * Always writes an explicit sign and exactly one decimal: a computed 21.5 becomes "+21.5" and
     * -3.04 becomes "-3.0".
     */
    private static final DecimalFormat decf = new DecimalFormat("+0.0;-0.0");

    static {
        // DecimalFormat rounds half-even by default, so this switches ties to round away from
        // zero, e.g. 0.25 becomes "+0.3" rather than "+0.2".
        decf.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Outer container that stays hidden until the first result update arrives or after
     * clearResults.
     */
    View temp_log_result_wrapper = null;

    TableLayout table;
    View temp_log_result_content;

    ImageView ic_expand;

    Button printWithBTZebra;
    Button pdfReport;

    TextView resultSerialNumber;
    TextView noTempData;
    // Members for print out:

    boolean[] mSensorsSelected;
    /**
     * Null when the last update had no entries; it drives both the large-print confirmation and
     * the data handed to the printer and PDF listener.
     */
    ArrayList<TempLogEntry> mFilteredEntries;
    ArrayList<TempLogConfig> mConfigs;
    FleetDev mConnectedDevice = null;
    String mConnectedSerialNumber = null;
    Long mReqStart = null;
    Long mReqEnd = null;
    TempLogPDFDataListener mPDFDataListener = null;

    TempLogFocusReqHandler mFocusReqHandler = null;



    public TempLogBleResultView(Context context) {
        super(context);
        init(context);
    }

    public TempLogBleResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogBleResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Inflates the layout into this view itself, so the findViewById calls below search this
     * view's own children.
     */
    private void init(Context context) {
        View workflowView = LayoutInflater.from(context).inflate(
                context.getResources().getLayout(R.layout.view_templog_ble_result),
                this);
        temp_log_result_wrapper = workflowView.findViewById(R.id.temp_log_result_wrapper);
        table = workflowView.findViewById(R.id.temp_entries);

        temp_log_result_content = workflowView.findViewById(R.id.content_result);

        noTempData =  workflowView.findViewById(R.id.no_tempdata);
        TextView tempHintView = workflowView.findViewById(R.id.temp_hint);
        if(tempHintView != null) {
            // Builds a label of the form "<temperature>: <unit hint>" from two string resources.
            tempHintView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_temp) + ": " + getResources().getString(com.solmetor.lib_string_res.R.string.templog_temp_unit_hint));
        }

        ic_expand = workflowView.findViewById(R.id.ic_expand_result_view);
        printWithBTZebra = workflowView.findViewById(R.id.btn_print_zebra);
        pdfReport = workflowView.findViewById(R.id.btn_pdf_report);

        resultSerialNumber = workflowView.findViewById(R.id.result_serial_number);

        ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

        // Passing false makes the icon toggle the content between shown and collapsed.
        ic_expand.setOnClickListener(v -> setViewVisibilityExpandIcon(temp_log_result_content, ic_expand, false));


        printWithBTZebra.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrintClicked();
            }
        });

        pdfReport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPDFClicked();
                // After the PDF data is shown, asks the focus handler to scroll to the PDF section
                // with an offset of zero.
                if(mFocusReqHandler != null) {
                    mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.PDF, 0);
                }
            }
        });

        // The whole result block starts hidden.
        temp_log_result_wrapper.setVisibility(GONE);
    }

    /**
     * Callback from the printer search; a null name means no printer was chosen, and then nothing
     * is printed.
     */
    @Override
    public void onPrinterSelected(String printerName) {
        if(printerName != null) {
            TemperatureLogBlePrinterHelper.print(printerName, getContext(),mFilteredEntries,mSensorsSelected, mConfigs, mConnectedDevice, mConnectedSerialNumber, mReqStart, mReqEnd);

        }
        // Re-enables the button that startPrinterSearch disabled, whether or not a print happened.
        printWithBTZebra.setEnabled(true);
    }

    private void onPrintClicked() {
        // With 50 or more entries the user must confirm first; the message wraps the count between
        // two strings, e.g. "... 73 ...". Choosing no leaves the button enabled and starts no
        // search.
        if(mFilteredEntries != null && mFilteredEntries.size() >= 50) {
            String hint = "";
            hint += getResources().getString(com.solmetor.lib_string_res.R.string.connect_hint_many_entries_part_one);
            hint += " " + mFilteredEntries.size() + " ";
            hint += getResources().getString(com.solmetor.lib_string_res.R.string.connect_hint_many_entries_part_two);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag);
            builder.setMessage(hint)
                    .setPositiveButton(getResources().getString(com.solmetor.lib_string_res.R.string.yes), (dialogInterface, i) -> {
                        startPrinterSearch();
                    })
                    .setNegativeButton(getResources().getString(com.solmetor.lib_string_res.R.string.no), null)
                    .show();
        } else {
            startPrinterSearch();
        }
    }

    private void startPrinterSearch() {
        // Disabled until onPrinterSelected runs, so a second tap cannot start another search
        // meanwhile.
        printWithBTZebra.setEnabled(false);
        GenericZebraPrintHelper.findAndConnectPrinter(getContext(), this);
    }

    private void onPDFClicked() {
        if(mPDFDataListener != null) {
            mPDFDataListener.ShowPDFData();
        }
    }


    /**
     * Cloud results are not shown by this view.
     */
    @Override
    public void OnUpdateFilteredResultsCloud(TemperatureLog cloudTemperatureLog, Integer errorRequest, TemperatureLogFilter filter, TemperatureLog previousTemperatureLog) {
        // nothing here
    }


    @Override
    public void OnUpdateFilteredResults(long logId, boolean[] sensorsSelected, ArrayList<TempLogEntry> filteredEntries, ArrayList<TempLogConfig> configs, FleetDev mConnectedDev, String mConnectedSerial, Long reqStart, Long reqEnd) {

        // Stored for the later print and PDF paths; the entry list itself is stored below,
        // depending on whether it is empty.
        this.mSensorsSelected = sensorsSelected;
        this.mConfigs = configs;
        this.mConnectedDevice = mConnectedDev;
        this.mConnectedSerialNumber = mConnectedSerial;
        this.mReqStart = reqStart;
        this.mReqEnd = reqEnd;

        // Serial shown in this order: the serial passed in, then the device's own serial, then
        // "--".
        if(!StringUtils.isEmpty(mConnectedSerialNumber)) {
            resultSerialNumber.setText(this.mConnectedSerialNumber);
        } else if(this.mConnectedDevice != null && !StringUtils.isEmpty(this.mConnectedDevice.getSerialno())) {
            resultSerialNumber.setText(this.mConnectedDevice.getSerialno());
        } else {
            resultSerialNumber.setText("--");
        }

        // A non-empty list rebuilds the header and expands the content. An empty or null list
        // clears the table without a header and leaves the content's visibility as it was.
        if(filteredEntries != null && filteredEntries.size() > 0) {
            mFilteredEntries = filteredEntries;
            table.removeAllViews();
            setTableFirstRow(sensorsSelected);
            temp_log_result_content.setVisibility(VISIBLE);
            ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

        } else {
            mFilteredEntries = null;
            table.removeAllViews();
        }
        // The wrapper is shown even when there are no entries, so the no-data message set by
        // setTableContent is visible.
        temp_log_result_wrapper.setVisibility(VISIBLE);
        // Must follow the header row, since it appends body rows after whatever is already in the
        // table.
        setTableContent(sensorsSelected, filteredEntries);

        if(mPDFDataListener != null) {
            // Passes mFilteredEntries, which is null for an empty list, rather than the raw
            // argument.
            mPDFDataListener.OnUpdateData(sensorsSelected, mFilteredEntries, mConfigs, mConnectedDevice,mConnectedSerialNumber, mReqStart, mReqEnd);
        }

    }

    /**
     * Hides the table and resets the PDF listener; the stored fields used for printing are left as
     * they were.
     */
    @Override
    public void clearResults() {
        table.removeAllViews();
        temp_log_result_wrapper.setVisibility(GONE);

        if(mPDFDataListener != null) {
            mPDFDataListener.Clear();
            mPDFDataListener.HidePDFData();
        }
    }

    /**
     * Header cells are ordered as the body rows: timestamp, one "T<n>" per selected sensor
     * numbered by index plus one, then the event column. With a selection of {true, false, true}
     * the header is timestamp, T1, T3, event.
     */
    private void setTableFirstRow(boolean[] sensorsSelected) {

        Context c = getContext();

        TableRow row = new TableRow(c);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);

        // Converts 8dp to pixels and rounds to nearest: at a density of 2.75, 8dp is 22.0 and
        // gives 22 px.
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()) + 0.5f);
        row.setPadding(padding, 0, padding, 0);

        TextView tView = new TextView(c);
        tView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.alarms_timestamp_label)+"    ");
        setTableCellPropertiesFirstRow(tView, c);
        row.addView(tView);

        for(int i = 0; i < sensorsSelected.length; i++) {
            if(sensorsSelected[i]) {
                tView = new TextView(c);
                tView.setText("T"+(i+1)+"    ");
                setTableCellPropertiesFirstRow(tView, c);
                row.addView(tView);
            }
        }

        tView = new TextView(c);
        tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_event)+"    ");
        setTableCellPropertiesFirstRow(tView, c);
        row.addView(tView);

        table.addView(row);
    }


    /**
     * shaded picks one of two backgrounds; callers flip it after each row so the rows alternate.
     */
    private static TableRow buildNewRow(Context c, boolean shaded) {
        TableRow row = new TableRow(c);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, c.getResources().getDisplayMetrics()) + 0.5f);
        row.setPadding(padding, 0, padding, 0);
        if(shaded) {
            row.setBackgroundColor(c.getResources().getColor(R.color.bg_level_3));
        } else {
            row.setBackgroundColor(c.getResources().getColor(R.color.bg_content));
        }
        return row;
    }


    /**
     * Emits one row per non-null entry, and an extra separator row when a temperature record's
     * config id differs from the previous one. Each row has the timestamp cell, one cell per
     * selected sensor, then an event cell.
     */
    private void setTableContent(boolean[] sensorsSelected, ArrayList<TempLogEntry> filteredEntries) {
        Context c = getContext();
        // Both formats use the device's default time zone; the German locale only fixes the
        // pattern output.
        SimpleDateFormat timeF = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        SimpleDateFormat dateF = new SimpleDateFormat("dd.MM.", Locale.GERMANY);

        if(filteredEntries != null && filteredEntries.size() > 0) {

            noTempData.setVisibility(GONE);

            // The date is printed only when it differs from the previous row's date; otherwise
            // only the time is shown.
            String lastSetDate = "";
            boolean shaded = true;
            // Config id of the last temperature record with values; null until the first such
            // record.
            Integer lastconfig = null;

            for(int i = 0; i < filteredEntries.size(); i++) {
                TempLogEntry entry = filteredEntries.get(i);

                if(entry != null) {
                    TableRow row = buildNewRow(c, shaded);

                    shaded = !shaded;

                    TextView tView = new TextView(c);

                    // A zero timestamp shows "--" and leaves lastSetDate untouched, so the next
                    // dated row still shows its date if it changed.
                    if(entry.getTimestamp() != 0) {
                        // Timestamps are in seconds; the long literal keeps the millisecond
                        // product in long arithmetic.
                        Date date = new Date(entry.getTimestamp() * 1000L);
                        String currentDate = dateF.format(date);
                        if(!currentDate.equals(lastSetDate)) {
                            tView.setText(currentDate + "\n" + timeF.format(date) + "    ");
                            lastSetDate = currentDate;
                        } else {
                            tView.setText(timeF.format(date) + "    ");
                        }
                    } else {
                        tView.setText("--");
                    }

                    row.addView(tView);

                    if (entry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC || entry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC_V2) {

                        if(entry.getValues() != null) {
                            int configId = entry.getConfigId();
                            // Integer compared with int unboxes, so this compares values; the
                            // first record only records its config id.
                            if(lastconfig == null || lastconfig == configId) {
                                lastconfig = configId;
                            } else {

                                // The row already holding this record's timestamp becomes the
                                // separator: blank sensor cells plus a new-config message in the
                                // event column.
                                for(int k = 0; k < sensorsSelected.length; k++) {
                                    if(sensorsSelected[k]) {
                                        tView = new TextView(c);
                                        tView.setText("");
                                        row.addView(tView);
                                    }
                                }
                                tView = new TextView(c);
                                tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.connect_new_config_id_app)+"    ");
                                row.addView(tView);

                                table.addView(row);

                                // A fresh row for the record itself, flipping the shading again so
                                // the alternation continues. Because lastSetDate was just set by
                                // the separator row, this row shows only the time.
                                row = buildNewRow(c, shaded);
                                shaded = !shaded;
                                tView = new TextView(c);

                                if(entry.getTimestamp() != 0) {
                                    Date date = new Date(entry.getTimestamp() * 1000L);
                                    String currentDate = dateF.format(date);
                                    if(!currentDate.equals(lastSetDate)) {
                                        tView.setText(currentDate + "\n" + timeF.format(date) + "    ");
                                        lastSetDate = currentDate;
                                    } else {
                                        tView.setText(timeF.format(date) + "    ");
                                    }
                                } else {
                                    tView.setText("--");
                                }

                                row.addView(tView);

                                lastconfig = configId;
                            }
                        }


                        // A sensor cell shows a value only when both arrays reach index k and its
                        // state is 1. The raw value is tenths offset by 60: a raw 815 gives 81.5 -
                        // 60 = 21.5, shown as "+21.5".
                        for(int k = 0; k < sensorsSelected.length; k++) {
                            if(sensorsSelected[k]) {
                                tView = new TextView(c);
                                String unit = "";
                                if(entry.getValues() != null && entry.getStates() != null && entry.getValues().length > k && entry.getStates().length > k) {
                                    if(entry.getStates()[k] == 1) {
                                        tView.setText(decf.format((double) entry.getValues()[k] / 10.0 - 60.0) + unit + "    ");
                                    } else  {
                                        tView.setText("--");
                                    }
                                } else {
                                    tView.setText("--");
                                }
                                row.addView(tView);
                            }
                        }
                    } else if(entry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {

                        // Event rows leave sensor cells blank; event code 2 picks one of three
                        // strings by event state (2, 3 or other), code 1 another, and any other
                        // code a general one.
                        for(int k = 0; k < sensorsSelected.length; k++) {
                            if(sensorsSelected[k]) {
                                tView = new TextView(c);
                                tView.setText("");
                                row.addView(tView);
                            }
                        }
                        tView = new TextView(c);

                        if(entry.getEventCode() == 2) {
                            if(entry.getEventState() == 2) {
                                tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_ignoff));
                            } else if(entry.getEventState() == 3) {
                                tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_ignon));
                            } else {
                                tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_ignerror));
                            }
                        } else if(entry.getEventCode() == 1) {
                            tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_timeerror));
                        } else {
                            tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.cfc_templog_generror));
                        }
                        row.addView(tView);
                    } else {

                        // Any other entry type gets blank sensor cells and a general data-error
                        // message.
                        for(int k = 0; k < sensorsSelected.length; k++) {
                            if(sensorsSelected[k]) {
                                tView = new TextView(c);
                                tView.setText("");
                                row.addView(tView);
                            }
                        }
                        tView = new TextView(c);
                        tView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.connect_gen_data_error));
                        row.addView(tView);
                    }

                    // Added only after all cells, so the row keeps the header's column order.
                    table.addView(row);
                }
            }
        } else{
            // No temperature data to show
            noTempData.setVisibility(VISIBLE);
        }
    }

    /**
     * Only styling applied to header cells; body cells keep the default text color.
     */
    private static void setTableCellPropertiesFirstRow(TextView cell, Context c) {
        cell.setTextColor(c.getResources().getColor(R.color.btn_color_idem_blue));
    }


    /**
     * With pathhandle false this toggles: hidden content is shown, visible content is collapsed.
     * With pathhandle true it always collapses. Every collapse also clears and hides the PDF data.
     */
    private void setViewVisibilityExpandIcon(View view, ImageView image, boolean pathhandle) {

        if(!pathhandle && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(VISIBLE);
            image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        } else {
            view.setVisibility(GONE);
            image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));
            if(mPDFDataListener != null) {
                mPDFDataListener.Clear();
                mPDFDataListener.HidePDFData();
            }
        }
    }

    /**
     * Receives each result update and the clear and hide calls; when null those calls are skipped.
     */
    public void setPDFDataListener(TempLogPDFDataListener pdfDataListener) {
        mPDFDataListener = pdfDataListener;
    }

    /**
     * Used only by the PDF button to request focus on the PDF section.
     */
    public void setFocusReqHandler(TempLogFocusReqHandler mFocusReqHandler) {
        this.mFocusReqHandler = mFocusReqHandler;
    }

}
