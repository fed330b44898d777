/*
 * Renders a temperature log as a multi-page PDF report, writes it to shared external storage and
 * offers to open it in a PDF viewer. createPDFReport turns the filter flags into per-channel
 * column switches, asks calcPages for the start offset of every page, then inflates one fresh
 * layout per page, fills it through createPage and draws it onto that PdfDocument page. calcPages
 * and createPage both rely on ROWS_PER_PAGE and must agree on it, otherwise page breaks and table
 * contents drift apart. The file name built at save time is handed to showPDFContent, which
 * rebuilds the same path to create a content URI for the viewer. The one piece of shared state is
 * the static temperature formatter.
 */
package eu.ralvara.app.helper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds no instance state; every member is static and takes the Context it needs as a parameter.
 */
public class TemperatureLogReportHelper {

    // number of lines used for receiver / supplier signature part
    private static final int LINES_USED_FOR_SIGNATURE = 10;

    // text size of views on the pdf page
    private static final int TEXTSIZE_OF_VIEWS = 9;

    // footer text size on the pdf page
    private static final int TEXTSIZE_FOOTER = 6;

    // rows of temperature history on one page
    private static final int ROWS_PER_PAGE = 25;

    /**
     * Formats values with one decimal and an explicit sign, e.g. 3.25 becomes "+3.3" with HALF_UP
     * and -4.04 becomes "-4.0"; it is shared static state whose rounding mode is set at the start
     * of each createPDFReport call.
     */
    private static final DecimalFormat decfTemperatures = new DecimalFormat("+0.0;-0.0");


    /**
     * Runs on a thread that may show Toasts and dialogs, because it ends by showing a Toast or an
     * AlertDialog on the given Context; the dialog appears only after the file was written
     * successfully.
     */
    public static void createPDFReport(Context context, TemperatureLog tempLog, TemperatureLogFilter filter, String assetName, String obuSn, int logIndex, String recSignature, String recName, String suppSignatrure, String suppName){

        // Set before any page is built so every formatTemperatureValue call during this report
        // rounds half up.
        decfTemperatures.setRoundingMode(RoundingMode.HALF_UP);
        boolean showT1= false, showT2= false, showT3 = false, showT4 = false, showT5 = false, showT6 = false;
        boolean showSP1= false, showSP2= false, showSP3 = false;
        boolean showDoorState1 = false, showDoorState2 =false, showDoorState3 =false;

        // Expects the temperature flag array to hold at least six elements and the setpoint and
        // door arrays at least three; a null array or null element leaves that column switched
        // off.
        if(filter!=null && filter.getTemperatureEnabled()!=null){
            showT1 = (filter.getTemperatureEnabled()[0]!=null) ? filter.getTemperatureEnabled()[0] : false;
            showT2 = (filter.getTemperatureEnabled()[1]!=null) ? filter.getTemperatureEnabled()[1] : false;
            showT3 = (filter.getTemperatureEnabled()[2]!=null) ? filter.getTemperatureEnabled()[2] : false;
            showT4 = (filter.getTemperatureEnabled()[3]!=null) ? filter.getTemperatureEnabled()[3] : false;
            showT5 = (filter.getTemperatureEnabled()[4]!=null) ? filter.getTemperatureEnabled()[4] : false;
            showT6 = (filter.getTemperatureEnabled()[5]!=null) ? filter.getTemperatureEnabled()[5] : false;
        }

        if(filter!=null && filter.getSetpointEnabled()!=null){
            showSP1 = (filter.getSetpointEnabled()[0]!=null) ? filter.getSetpointEnabled()[0] : false;
            showSP2 = (filter.getSetpointEnabled()[1]!=null) ? filter.getSetpointEnabled()[1] : false;
            showSP3 = (filter.getSetpointEnabled()[2]!=null) ? filter.getSetpointEnabled()[2] : false;
        }

        if(filter!=null && filter.getDoorOpenStateEnabled()!=null){
            showDoorState1 = (filter.getDoorOpenStateEnabled()[0]!=null) ? filter.getDoorOpenStateEnabled()[0] : false;
            showDoorState2 = (filter.getDoorOpenStateEnabled()[1]!=null) ? filter.getDoorOpenStateEnabled()[1] : false;
            showDoorState3 = (filter.getDoorOpenStateEnabled()[2]!=null) ? filter.getDoorOpenStateEnabled()[2] : false;
        }

        // Array order defines column order: index i here becomes header "T(i+1)", "SP(i+1)" or
        // "D(i+1)" in setTableFirstRow.
        boolean showT[] = new boolean[]{showT1, showT2, showT3, showT4, showT5, showT6};
        boolean showSP[] = new boolean[]{showSP1, showSP2, showSP3};
        boolean showDoorState[] = new boolean[]{showDoorState1, showDoorState2, showDoorState3};

        ArrayList<TemperatureLogEntry> entries = null;
        if(tempLog != null){
            // A null log or null entry list is treated as zero entries, which still yields one
            // page showing the no-data text.
            entries = tempLog.getLogEntries(logIndex);
        }

        int lenOfEntries = (entries != null ? entries.size() : 0);

        PdfDocument document = new PdfDocument();

        // Each element is the index of the first entry shown on that page; the list always starts
        // with 0, so at least one page is produced.
        ArrayList<Integer> pages = calcPages(entries, recName, recSignature, suppName, suppSignatrure);

        int nrPages = pages.size();

        for(int i=0; i<nrPages; i++)
        {
            int curPage = i+1;
            // Page size is given in PostScript points, so 842 x 595 is an A4 sheet in landscape;
            // page numbers passed to the builder start at 1.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(842, 595, curPage).create();

            PdfDocument.Page page = document.startPage(pageInfo);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
            // Inflated again for every page so no rows, visibility changes or signature images
            // carry over from the previous page.
            View view = li.inflate(R.layout.templog_report_pdf_page, null);

            // Only the last page receives names and signatures, which matches calcPages reserving
            // signature space at the end.
            boolean isLastPage = (i == pages.size()-1 ? true : false);

            int offset = pages.get(i);

            createPage(context, view, i, isLastPage, nrPages, offset, tempLog, showT, showSP, showDoorState, assetName, obuSn, logIndex, recSignature, recName, suppSignatrure, suppName, lenOfEntries);

            // The view is never attached to a window, so it must be measured and laid out to the
            // exact canvas size by hand; without this it has zero size and draw paints nothing.
            view.measure(View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec
                    .makeMeasureSpec(page.getCanvas().getHeight(), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());

            view.draw(page.getCanvas());
            document.finishPage(page);
        }



        // write document content
        String fileName = "Temperaturverlauf" + new SimpleDateFormat("ddMMyyyyHHmmss").format(Calendar.getInstance().getTime()) + ".pdf";

        // Saving requires mounted external storage and the write permission; either failure closes
        // the document and returns without a file or dialog.
        if (isExternalStorageWritable()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e("CreatePDF", "No permission for writing external storage set");
                Toast.makeText(context, com.solmetor.lib_string_res.R.string.no_permission_external_storage, Toast.LENGTH_LONG).show();
                document.close();
                return;

            } else {
                Log.e("CreatePDF", "Permission for writing external storage set");
                File folder;
                FileOutputStream fos = null;
                try {
                    // separate directory for pdf Files
                    folder = new File(Environment.getExternalStorageDirectory(), "Documents/Temperaturberichte");

                    if(!folder.exists()){
                        folder.mkdirs();
                    }

                    File pdffile = new File(folder, fileName);
                    fos = new FileOutputStream(pdffile);
                    // The document is closed here and again in finally, and the stream likewise,
                    // so both are released whether or not writeTo throws.
                    document.writeTo(fos);  // write the PDF file out
                    document.close();
                    fos.close();

                } catch (IOException e) {
                    // An IOException aborts the whole call as an unchecked exception, so the
                    // open-file dialog is skipped.
                    throw new RuntimeException("Error generating file", e);
                } finally {
                    document.close();
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } else {
            Log.e("CreatePDF","No external storage available to read and write");
            document.close();
            return;
        }

        // The lambda captures fileName, so choosing yes opens exactly the file just written.
        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(com.solmetor.lib_string_res.R.string.temp_report_dialog_text))
                .setPositiveButton(com.solmetor.lib_string_res.R.string.yes, (dialog, id) -> {
                    showPDFContent(context, fileName);
                })
                .setNegativeButton(com.solmetor.lib_string_res.R.string.no, null)
                .show();
    }

    /**
     * Splits entries into pages of at most ROWS_PER_PAGE rows and returns each page's starting
     * entry index; when any name or signature is given, LINES_USED_FOR_SIGNATURE rows are reserved
     * after the last entry, which can add a trailing page.
     */
    public static ArrayList<Integer> calcPages(ArrayList<TemperatureLogEntry> entries, String recName, String recSignature, String suppName, String suppSignature){
        ArrayList<Integer> pages = new ArrayList<>();
        int curRecCnt = 0;
        int rec_cnt = 0;

        pages.add(0);

        if(entries != null){
            for(TemperatureLogEntry entry : entries){
                curRecCnt    += 1;
                // Trace with 60 entries: entries 26 and 51 overflow the counter and add offsets 25
                // and 50, leaving curRecCnt at 10 for the last page, so the result is [0, 25, 50].
                if(curRecCnt > ROWS_PER_PAGE){
                    pages.add(rec_cnt);
                    curRecCnt = 1;
                }
                rec_cnt += 1;
            }
        }

        // With 60 entries, 10 + 10 = 20 still fits and no page is added; with 20 entries, 20 + 10
        // = 30 exceeds 25, so offset 20 is added and the signatures move to a page with no table
        // rows.
        if(!StringUtils.isEmpty(recName) || !StringUtils.isEmpty(recSignature) ||  !StringUtils.isEmpty(suppName) || !StringUtils.isEmpty(suppSignature)){
            curRecCnt += LINES_USED_FOR_SIGNATURE;  // remaining space for text and signature

            if(curRecCnt > ROWS_PER_PAGE){
                pages.add(rec_cnt);
            }
        }

        return pages;
    }

    /**
     * Fills one inflated page: header and footer texts, page counter, names and signatures on the
     * last page, then a header row and up to ROWS_PER_PAGE data rows starting at offset. Text
     * sizes use pixel units, which on the PDF canvas map one to one onto points.
     */
    private static void createPage(Context context, View view, int page, boolean isLastPage, int nrOfPages, Integer offset, TemperatureLog tempLog, boolean[] showT, boolean[] showSP, boolean[] showDoorState, String assetName, String obuSn, int logIndex, String recSignature, String recName, String suppSignatrure, String suppName, int lenOfEntries)
    {
        View header = view.findViewById(R.id.header);
        TextView tvAssetName = view.findViewById(R.id.asset_name);
        tvAssetName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView tvObuSn = view.findViewById(R.id.obu_sn);
        tvObuSn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView tvTime = view.findViewById(R.id.time);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView tvHeadline = view.findViewById(R.id.headline);
        tvHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView tvHeadlineSn = view.findViewById(R.id.headline_sn);
        tvHeadlineSn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView tvNoTempData = view.findViewById(R.id.no_tempdata);

        TextView tvNrPage = view.findViewById(R.id.nr_page);
        // page is zero based, so it is shifted by one for display; the value is padded with spaces
        // to sit between the fixed footer labels.
        tvNrPage.setText(" " + String.valueOf(page+1) + " ");
        tvNrPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        TextView tvNrPageOf = view.findViewById(R.id.nr_page_total);
        tvNrPageOf.setText(" " + String.valueOf(nrOfPages));
        tvNrPageOf.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        TextView tvNrPageFooter = view.findViewById(R.id.footer_page);
        tvNrPageFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvNrPageOfFooter = view.findViewById(R.id.footer_page_of);
        tvNrPageOfFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        TextView tvFooterTemp = view.findViewById(R.id.footer_legend_temp);
        tvFooterTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterSp = view.findViewById(R.id.footer_legend_sp);
        tvFooterSp.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterDoor = view.findViewById(R.id.footer_legend_door);
        tvFooterDoor.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterLegendTitle = view.findViewById(R.id.footer_legend_title);
        tvFooterLegendTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterLegendDash0 = view.findViewById(R.id.footer_legend_dash0);
        tvFooterLegendDash0.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterLegendSeparator0 = view.findViewById(R.id.footer_legend_seperator0);
        tvFooterLegendSeparator0.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterLegendSeparator1 = view.findViewById(R.id.footer_legend_seperator1);
        tvFooterLegendSeparator1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterNoticeDash0 = view.findViewById(R.id.footer_notice_dash0);
        tvFooterNoticeDash0.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterNotice = view.findViewById(R.id.footer_notice);
        tvFooterNotice.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
        TextView tvFooterHint = view.findViewById(R.id.footer_hint);
        tvFooterHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        LinearLayout lContentNamesSigs = view.findViewById(R.id.content_names_sigs);
        TextView tvnNameReceiver = view.findViewById(R.id.name_receiver);
        tvnNameReceiver.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView tvSigReceiver = view.findViewById(R.id.sig_receiver);
        tvSigReceiver.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        ImageView imgReceiverSig = view.findViewById(R.id.signature_receiver);
        TextView tvNameSupplier = view.findViewById(R.id.name_supplier);
        tvNameSupplier.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        TextView tvSigSupplier = view.findViewById(R.id.sig_supplier);
        tvSigSupplier.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        ImageView imgSupplierSig = view.findViewById(R.id.signature_supplier);

        TableLayout table = view.findViewById(R.id.table);

        SimpleDateFormat dateFormatFull = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        SimpleDateFormat dateFormatShort = new SimpleDateFormat("dd.MM HH:mm");

        // show header always on each page
        header.setVisibility(View.VISIBLE);
        // The asset name is wrapped in parentheses even when it is null, which prints "(null)".
        tvAssetName.setText("(" + assetName + ")");          // always show asset name on pdf
        tvObuSn.setText(obuSn);

        // Shows "---" unless both interval bounds are present.
        String sInterval = "---";
        if(tempLog != null){
            if(tempLog.getIntervalStart()!= null && tempLog.getIntervalEnd() != null){
                sInterval = dateFormatFull.format(tempLog.getIntervalStart()) + " - " + dateFormatFull.format(tempLog.getIntervalEnd());
            }
        }
        tvTime.setText(sInterval);

        // show names and signatures only on last page
        if(isLastPage) {
            // Signature values are file names resolved against this directory; a name whose file
            // is missing leaves its image invisible but still occupying its space.
            final File myDir = FileAccessHelper.getExternalFile(Application.getInstance(), null, "files_cap/");

            if (!StringUtils.isEmpty(recSignature)) {
                File sigFileReceiver = FileAccessHelper.getFile(myDir, recSignature);

                // check if file exists
                if (sigFileReceiver.exists()) {
                    imgReceiverSig.setImageURI(Uri.parse(sigFileReceiver.getAbsolutePath()));
                    imgReceiverSig.setVisibility(View.VISIBLE);
                    lContentNamesSigs.setVisibility(View.VISIBLE);
                    tvSigReceiver.setVisibility(View.VISIBLE);
                } else {
                    imgReceiverSig.setVisibility(View.INVISIBLE);
                }

            }

            if (!StringUtils.isEmpty(suppSignatrure)) {
                File sigFileSupplier = FileAccessHelper.getFile(myDir, suppSignatrure);

                // check if file exists
                if (sigFileSupplier.exists()) {
                    imgSupplierSig.setImageURI(Uri.parse(sigFileSupplier.getAbsolutePath()));
                    lContentNamesSigs.setVisibility(View.VISIBLE);
                    imgSupplierSig.setVisibility(View.VISIBLE);
                    tvSigSupplier.setVisibility(View.VISIBLE);
                } else {
                    imgSupplierSig.setVisibility(View.INVISIBLE);
                }
            }

            // A receiver or supplier name alone is enough to make the names and signatures block
            // visible, even without a signature image.
            if (!StringUtils.isEmpty(recName)) {
                lContentNamesSigs.setVisibility(View.VISIBLE);
                tvSigReceiver.setVisibility(View.VISIBLE);
                tvnNameReceiver.setText(recName);
            }
            if (!StringUtils.isEmpty(suppName)) {
                lContentNamesSigs.setVisibility(View.VISIBLE);
                tvSigSupplier.setVisibility(View.VISIBLE);
                tvNameSupplier.setText(suppName);
            }
        }


        // With zero entries, the table is hidden on every page and only the no-data text appears.
        if(lenOfEntries==0){
            tvNoTempData.setVisibility(View.VISIBLE);
            table.setVisibility(View.GONE);
        }else{                                  // show data
            tvNoTempData.setVisibility(View.GONE);

            table.setVisibility(View.VISIBLE);

            table.setStretchAllColumns(true);

            table.bringToFront();

            // index of the first entry on this page
            int from = (offset != null ? offset: 0);
            // An offset at or beyond the entry count means a signature-only trailing page from
            // calcPages; the header and signatures are already set, so the table stays empty.
            if(from >= lenOfEntries){   // min one entry
                return;
            }
            
            if(tempLog!=null) {
                // The column header row is added on every page, so each printed page is readable
                // alone.
                setTableFirstRow(showT, showSP, showDoorState, context, table);

                // Reads at most ROWS_PER_PAGE entries from offset, stopping early at the end of
                // the list; a null entry is skipped without a row.
                for(int rNum=from; rNum<(from+ROWS_PER_PAGE); rNum++){
                    if(rNum >= lenOfEntries){   // no more entries
                        break;
                    }
                    if(tempLog.getLogEntries(logIndex).get(rNum) != null) {
                        TableRow row = new TableRow(context);
                        TextView cell = buildTextView(context);
                        cell.setText(tempLog.getLogEntries(logIndex).get(rNum).getTimestamp() != null ? dateFormatShort.format(tempLog.getLogEntries(logIndex).get(rNum).getTimestamp()) : "---");
                        // Striping uses the global entry index, so it continues across pages: page
                        // 2 starts at index 25, which is odd and therefore light grey.
                        setTableCellProperties(context, cell, rNum);
                        row.addView(cell);

                        // Data cells must be added in the same order as the header cells: time,
                        // enabled temperatures, setpoints, door states, cooling, position.
                        if (showT[0] || showT[1] || showT[2] || showT[3] || showT[4] || showT[5]) {
                            int idx = 0;
                            for (int i = 0; i < showT.length; i++) {
                                if (showT[i]) {
                                    TextView cell1 = buildTextView(context);
                                    // A null temperatures array prints "--" in each enabled
                                    // temperature column.
                                    cell1.setText(formatTemperatureValue(tempLog.getLogEntries(logIndex).get(rNum).getTemperatures() != null ? tempLog.getLogEntries(logIndex).get(rNum).getTemperatures()[idx] : null));
                                    setTableCellProperties(context, cell1, rNum);
                                    row.addView(cell1);
                                    idx++;
                                }
                            }
                        }

                        if (showSP[0] || showSP[1] || showSP[2]) {
                            int idx = 0;
                            for (int i = 0; i < showSP.length; i++) {
                                if (showSP[i]) {
                                    TextView cell1 = buildTextView(context);
                                    cell1.setText(formatTemperatureValue(tempLog.getLogEntries(logIndex).get(rNum).getSetpoints() != null ? tempLog.getLogEntries(logIndex).get(rNum).getSetpoints()[idx] : null));
                                    setTableCellProperties(context, cell1, rNum);
                                    row.addView(cell1);
                                    idx++;
                                }
                            }
                        }

                        // door state
                        if (showDoorState[0] || showDoorState[1] || showDoorState[2]) {
                            int idx = 0;
                            for (int i = 0; i < showDoorState.length; i++) {
                                if (showDoorState[i]) {
                                    TextView cell1 = buildTextView(context);
                                    cell1.setText(getDoorOpenTextFromBoolean(context, tempLog.getLogEntries(logIndex).get(rNum).getDoorOpenStates() != null ? tempLog.getLogEntries(logIndex).get(rNum).getDoorOpenStates()[idx] : null));
                                    setTableCellProperties(context, cell1, rNum);
                                    row.addView(cell1);
                                    idx++;
                                }
                            }
                        }

                        // cooling active
                        TextView cellCooling = buildTextView(context);
                        // A null cooling flag prints "---".
                        cellCooling.setText(getCoolingTextFromBoolean(context, tempLog.getLogEntries(logIndex).get(rNum).getCoolunitActive()));
                        setTableCellProperties(context, cellCooling, rNum);
                        row.addView(cellCooling);

                        // position
                        TextView cellPosition = buildTextView(context);
                        // A missing position description prints "---".
                        cellPosition.setText(tempLog.getLogEntries(logIndex).get(rNum).getPositionDescription() != null ? tempLog.getLogEntries(logIndex).get(rNum).getPositionDescription() : "---");
                        setTableCellProperties(context, cellPosition, rNum);
                        row.addView(cellPosition);

                        table.addView(row);
                    }
                }
            }
        }
    }

    /**
     * Null means no reading and prints "--"; other values go through the shared signed one-decimal
     * formatter.
     */
    private static String formatTemperatureValue(Double temperatureValue){
            if(temperatureValue != null){
                return decfTemperatures.format(temperatureValue);
            }else{
                return "--";
            }

    }

    /**
     * Returns the localized short open or closed text, and "---" when no door state was recorded.
     */
    private static String getDoorOpenTextFromBoolean(Context context, Boolean b){
            if(b == Boolean.TRUE){
                return context.getResources().getString(com.solmetor.lib_string_res.R.string.door_state_short_open);
            }else if(b == Boolean.FALSE) {
                return context.getResources().getString(com.solmetor.lib_string_res.R.string.door_state_short_closed);
            }
        return "---";
    }

    /**
     * Returns the localized cooling active or inactive text, and "---" when the flag is null.
     */
    private static String getCoolingTextFromBoolean(Context context, Boolean b){
            if(b == Boolean.TRUE){
                return context.getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_cooling_active);
            }else if(b == Boolean.FALSE){
                return context.getResources().getString(com.solmetor.lib_string_res.R.string.temp_log_cooling_inactive);
            }
        return "---";
    }

    /**
     * Header cells use a grey background and dark text, unlike the white and light-grey striping
     * of data rows.
     */
    private static void setTableCellPropertiesFirstRow(TextView textViewCell, Context context){
        textViewCell.setBackgroundColor(context.getResources().getColor(R.color.backgrnd_2nd_level_grey));
        textViewCell.setTextColor(context.getResources().getColor(R.color.text_dark_1));
        textViewCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
    }

    /**
     * Builds the bold column header row; a column appears only if its show flag is set, and the
     * cooling and position headers are always present.
     */
    private static void setTableFirstRow(boolean[] showT, boolean[] showSP, boolean[] showDoorState, Context context, TableLayout table)
    {
        TableRow row = buildNewRow(context);

        TextView tv = buildTextView(context);
        tv.setText(context.getResources().getString(com.solmetor.lib_string_res.R.string.alarm_list_time_label));
        Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
        tv.setTypeface(tf);
        setTableCellPropertiesFirstRow(tv, context);
        row.addView(tv);

        for(int idx=0; idx<showT.length; idx++) {
            if (showT[idx]) {
                TextView vText = buildTextView(context);
                vText.setText("T" + (idx+1));
                vText.setTypeface(tf);
                setTableCellPropertiesFirstRow(vText, context);
                row.addView(vText);
            }
        }

        for(int idx=0; idx<showSP.length; idx++) {
            if (showSP[idx]) {
                TextView vText = buildTextView(context);
                vText.setText("SP" + (idx+1));
                vText.setTypeface(tf);
                setTableCellPropertiesFirstRow(vText, context);
                row.addView(vText);
            }
        }

        for(int idx=0; idx<showDoorState.length; idx++) {
            if (showDoorState[idx]) {
                TextView vText = buildTextView(context);
                vText.setText("D" + (idx+1));
                vText.setTypeface(tf);
                setTableCellPropertiesFirstRow(vText, context);
                row.addView(vText);
            }
        }
        // cooling
        TextView vCooling = buildTextView(context);
        vCooling.setText(context.getResources().getString(com.solmetor.lib_string_res.R.string.drvtask_cg_acdc_tz_2));
        vCooling.setTypeface(tf);
        setTableCellPropertiesFirstRow(vCooling, context);
        row.addView(vCooling);

        // position
        TextView vPosition = buildTextView(context);
        vPosition.setText(context.getResources().getString(com.solmetor.lib_string_res.R.string.drvtask_lc_dr_witness_address));
        vPosition.setTypeface(tf);
        setTableCellPropertiesFirstRow(vPosition, context);
        row.addView(vPosition);

        // A null table just skips adding the built row.
        if(table!=null) {
            table.addView(row);
        }
    }

    /**
     * Every dynamically created cell starts at the report text size in pixel units.
     */
    private static TextView buildTextView(Context context){
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        return tv;
    }

    /**
     * The row spans the table width and wraps its height.
     */
    private static TableRow buildNewRow(Context context){
        TableRow row = new TableRow(context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * step is the entry index: even indices get a white background and odd ones light grey.
     */
    private static void setTableCellProperties(Context context, TextView cell, int step){

        if(step % 2 == 0) {
            cell.setBackgroundColor(context.getResources().getColor(R.color.backgrnd_white));
        }
        else{
            cell.setBackgroundColor(context.getResources().getColor(R.color.backgrnd_2nd_level_grey_light));
        }
        cell.setTextColor(context.getResources().getColor(R.color.pdf_text_black));
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
    }

    /**
     * Checks only that external storage is mounted read-write; the permission check happens
     * separately in createPDFReport.
     */
    private static boolean isExternalStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Opens the saved report through a content URI from the app's FileProvider, so the authority
     * package name plus ".fileProvider" must belong to a declared provider covering this folder.
     */
    public static void showPDFContent(Context context, String fileName) {
        Intent target = new Intent(Intent.ACTION_VIEW);

        // Rebuilds the path used when saving; fileName must be the name returned by the save step.
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/Temperaturberichte/" + fileName);

        target.setDataAndType(FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".fileProvider", file), "application/pdf");

        // grant url read permission to target app (receiver)
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The read-URI grant lets the chosen viewer open the file, and NO_HISTORY keeps the viewer
        // off the back stack after it is left.
        PackageManager pm = context.getPackageManager();

        if (pm != null) {
            try {
                // check if a pdf viewer is available
                List<ResolveInfo> appList = pm.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY);
                // Shows a chooser only when at least one activity can handle the PDF intent;
                // otherwise a Toast asks the user to install a viewer, and a failed launch is
                // silently ignored.
                if(appList.size() > 0){
                    Intent intent = Intent.createChooser(target, "Open File");
                    context.startActivity(intent);
                }else{
                    Toast.makeText(context, context.getResources().getString(com.solmetor.lib_string_res.R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
                }
            } catch (ActivityNotFoundException e) {
            }
        }
    }
}
