/*
 * Shows one asset's filtered temperature log as a preview table, with buttons to open a PDF view
 * and to print over Bluetooth. Filtered results arrive through OnUpdateFilteredResultsCloud, which
 * fills the table, caches the log, filter and asset index in fields, wires both buttons and passes
 * the data to the optional PDF listener. Printing runs in steps: onPrintClick checks Bluetooth and
 * may ask for confirmation, startPrinterSearch disables the print button, and the print helper's
 * callback onPrinterSelected prints the cached data and enables the button again. Asset name and
 * serial come from initAsset and are only read when results arrive or printing starts.
 */
package eu.ralvara.app.widget;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.TempLogPrintDocHelper;
import eu.ralvara.app.helper.TemperatureLogPreviewHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogPDFDataListener;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.util.ArrayList;

/**
 * Serves as the results listener for a filter view and as the callback target of the print
 * helper's printer search.
 */
public class TempLogCloudResultView extends LinearLayout implements TempLogResultsListener,
        GenericZebraPrintHelper.PrinterSelectedCallback
{
    View viewTemperatureLogResult;
    TableLayout previewTable;

    Button mCreateReport;
    Button mPrintReportWithZebra;
    View temp_log_result_content;
    TextView no_tempdata;
    LinearLayout resultContent;
    ImageView ic_expand;

    // data for printing / pdf creation
    TemperatureLog mTemperaturelogFiltered;
    TemperatureLogFilter mTemperatureLogFilter;
    /**
     * Selects which asset's entries are read from the cached log; stays 0 until the first results
     * callback sets it.
     */
    private int mAssetIdx;
    /**
     * Set only by initAsset and passed unchanged to the PDF listener and the printer; null if
     * initAsset was never called.
     */
    private String assetName;
    private String obuSN;


    /**
     * Both collaborators are optional and are null-checked before every use; they are assigned
     * only through the setters at the end of the class.
     */
    TempLogFocusReqHandler mFocusReqHandler = null;
    TempLogPDFDataListener mPDFDataListener = null;

    /**
     * All three constructors end in init, so the layout is inflated and the child views are looked
     * up once per instance.
     */
    public TempLogCloudResultView( Context context ) { super(context); init(context); }
    public TempLogCloudResultView( Context context, AttributeSet attributeSet ) { super(context, attributeSet); init(context); }
    public TempLogCloudResultView( Context context, AttributeSet attributeSet, int defStyleAttr )
    {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    /**
     * Stores only the two names. The results callback forwards them at the moment it runs, so a
     * later call reaches the PDF listener only with the next result.
     */
    public void initAsset(String assetId, String assetName, String obuSN)
    {
        this.assetName = assetName;
        this.obuSN = obuSN;
    }

    public void init(Context context)
    {
        // this view
        viewTemperatureLogResult = LayoutInflater.from(context).inflate(R.layout.view_temp_log_cloud_result, this);
        ic_expand = viewTemperatureLogResult.findViewById(R.id.ic_expand_result_view);
        // the table, filled with preview data
        previewTable = viewTemperatureLogResult.findViewById(R.id.table_preview_cloud);

        // the first row in the preview table shows the temperature range
        TextView header_temperature = viewTemperatureLogResult.findViewById(R.id.temp_hint);
        // Guarded, so a layout without this hint view is simply skipped.
        if( header_temperature != null )
            header_temperature.setText(getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_temp) + ": " + getResources().getString(com.solmetor.lib_string_res.R.string.templog_temp_unit_hint));

        // content of this preview, needed for toggle view
        temp_log_result_content = viewTemperatureLogResult.findViewById(R.id.content_result);
        // the set up the icon for toggle the view
        ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        // Passing false makes the click a real toggle: visible content is hidden and hidden
        // content is shown again.
        ic_expand.setOnClickListener(v -> setViewVisibilityExpandIcon(temp_log_result_content, ic_expand, false));
        resultContent = viewTemperatureLogResult.findViewById(R.id.result_content);

        no_tempdata = viewTemperatureLogResult.findViewById(R.id.no_tempdata);

        mCreateReport = viewTemperatureLogResult.findViewById(R.id.btn_export_pdf);
        mPrintReportWithZebra = viewTemperatureLogResult.findViewById(R.id.btn_print_report);
    }

    /**
     * Does nothing when the table view was not found. Otherwise it makes this view and the table
     * visible before the preview helper fills the table rows.
     */
    public void generateReportPreview( int assetIdx, TemperatureLogFilter tempLogFilter, TemperatureLog filtered )
    {
        if( previewTable != null )
        {
            viewTemperatureLogResult.setVisibility(VISIBLE);
            previewTable.setVisibility(View.VISIBLE);
            TemperatureLogPreviewHelper.generatePreview(getContext(), assetIdx, previewTable, tempLogFilter, filtered);
        }
    }

    private void onPrintClick() {
        // When the Bluetooth check fails, it has already shown a toast and no printing starts.
        if (checkBasicBTConditions())
        {
            // when a big data set is given we warn the user that printing can take a long time
            if (mTemperaturelogFiltered != null && mTemperaturelogFiltered.getLogEntries(mAssetIdx) != null &&
                    mTemperaturelogFiltered.getLogEntries(mAssetIdx).size() > 50 ) {
                // Asks for confirmation only above 50 entries. For example, 51 entries open the
                // dialog, while 50 go straight to the search; "no" dismisses the dialog without
                // printing.
                new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                        .setTitle(getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_label_print_log))
                        .setMessage(getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_hint_long_text))
                        .setCancelable(true)
                        .setPositiveButton(com.solmetor.lib_string_res.R.string.yes, (dialog, which) -> startPrinterSearch())
                        .setNegativeButton(com.solmetor.lib_string_res.R.string.no, null)
                        .show();
            } else {
                startPrinterSearch();
            }
        }

    }

    private void startPrinterSearch()
    {
        // Disabled so a second search cannot start while one is running; onPrinterSelected enables
        // it again.
        mPrintReportWithZebra.setEnabled(false);
        GenericZebraPrintHelper.findAndConnectPrinter(getContext(), this);
    }

    /**
     * Returns false with a long toast when the device has no default adapter or when the adapter
     * is switched off; otherwise returns true.
     */
    private Boolean checkBasicBTConditions()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            Toast.makeText( getContext(), getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_no_bt), Toast.LENGTH_LONG ).show();
            return false;
        }
        if (!mBluetoothAdapter.isEnabled())
        {
            Toast.makeText( getContext(), getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_bt_disabled), Toast.LENGTH_LONG ).show();
            return false;
        }

        return true;
    }

    @Override
    public void OnUpdateFilteredResultsCloud(TemperatureLog temperatureLog,
                                             Integer assetIdx,
                                             TemperatureLogFilter tempLogFilter,
                                             TemperatureLog filtered)
    {
        // update table of the previewer
        generateReportPreview( assetIdx, tempLogFilter, filtered );
        // make sure we see it
        resultContent.setVisibility(VISIBLE);
        // toggle the no-data hint depending on the filtered log
        no_tempdata.setVisibility(  filtered != null ? GONE : VISIBLE);
        // contend must be visible, otherwise all click was for nothing
        temp_log_result_content.setVisibility(VISIBLE);
        // the content is expanded again, so the icon shows the expanded state
        ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

        // we cache the filtered data / pdf open and print button action event
        mTemperaturelogFiltered = filtered != null ? filtered : temperatureLog;
        // The log cached on the line above falls back to the full log when filtered is null. PDF
        // and print then still receive data while the no-data hint is shown.
        mTemperatureLogFilter = tempLogFilter;
        mAssetIdx = assetIdx;

        // The listeners are set again on each callback, and the PDF lambda captures this call's
        // assetIdx for the focus request.
        if( mCreateReport != null )
            mCreateReport.setOnClickListener( view -> {  onPDFClicked(); if( mFocusReqHandler != null ){ mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.PDF, assetIdx); }});
        mPrintReportWithZebra.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrintClick();
            }
        });

        // set created data for the pdf data listener
        if( mPDFDataListener != null )
        {
            // enable the pdf view in the other components
            mPDFDataListener.OnUpdateDataCloud(
                    true,
                    mTemperaturelogFiltered,
                    mTemperatureLogFilter,
                    assetName,
                    obuSN,
                    assetIdx);
        }
    }

    /**
     * Shows the pdf data view
     */
    private void onPDFClicked()
    {
        // Without a PDF listener the button has no effect.
        if( mPDFDataListener != null )
        {
            mPDFDataListener.ShowPDFData();
        }
    }


    /**
     * Hides the view when hideChanges is true or the view is visible; otherwise it shows the view.
     * Hiding also swaps the icon to "expand down" and clears and hides any PDF view.
     */
    private void setViewVisibilityExpandIcon( View view, ImageView icon, boolean hideChanges )
    {
        if( hideChanges || view.getVisibility() == View.VISIBLE )
        {
            view.setVisibility(GONE);
            icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));
            // we make sure the optional pdf view is gone too
            if( mPDFDataListener != null )
            {
                // The PDF data is cleared before its view is hidden, so reopening it needs a fresh
                // results callback.
                mPDFDataListener.Clear();
                mPDFDataListener.HidePDFData();
            }

        }
        else
        {
            view.setVisibility(VISIBLE);
            icon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        }
    }

    /**
     * Left empty because this view reacts only to the cloud variant of the results callback.
     */
    @Override
    public void OnUpdateFilteredResults(long id,
                                        boolean[] isDiscarded,
                                        ArrayList<TempLogEntry> entries,
                                        ArrayList<TempLogConfig> configs,
                                        FleetDev fleetdev,
                                        String obu, Long minTs, Long maxTs ) {}

    /**
     * clean the preview table, hide the result content and the pdf view
     */
    @Override
    public void clearResults()
    {
        // remove all views when adapter changes / filter settings for new data
        previewTable.removeAllViews();
        // hide the hole content when there is any change
        resultContent.setVisibility(View.GONE);

        // then clear pdf view too
        if( mPDFDataListener != null )
        {
            // Clears the PDF view the same way collapsing does, so it cannot show data from before
            // the filter change.
            mPDFDataListener.Clear();
            mPDFDataListener.HidePDFData();
        }
    }

    /**
     * A null address means no printer was chosen, so nothing is printed. The button is enabled
     * again in both cases.
     */
    @Override
    public void onPrinterSelected(String printerMacAddress) {
        if (printerMacAddress != null) {
            // Prints the data cached by the last results callback, not the table currently shown.
            TempLogPrintDocHelper.print(
                    printerMacAddress,
                    getContext(),
                    mTemperaturelogFiltered,
                    mTemperatureLogFilter,
                    assetName,
                    obuSN,
                    mAssetIdx);
        }
        mPrintReportWithZebra.setEnabled(true);
    }

    /**
     * The listener receives the cached data on each results callback and is cleared and hidden on
     * collapse or clear.
     */
    public void setPDFDataListener( TempLogPDFDataListener listener ){ mPDFDataListener = listener; }

    /**
     * Used only by the PDF button, which reports its asset index after opening the PDF view.
     */
    public void setFocusReqHandler( TempLogFocusReqHandler focusReqHandler )
    {
        mFocusReqHandler = focusReqHandler;
    }

}
