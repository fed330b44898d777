package eu.ralvara.app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Renders temperature log entries into an A4 PDF. Each page is a layout view that is filled,
 * measured and drawn onto a PdfDocument page, and the result is saved under
 * Documents/idem_temperature.
 */
public class TempLogBlePDFReportHelper {

    /**
     * Sizes are applied with COMPLEX_UNIT_PX, so they are units of the PDF canvas and do not
     * depend on the device display density.
     */
    private static final int TEXTSIZE_OF_VIEWS = 9;
    private static final int TEXTSIZE_FOOTER = 6;

    // Table cell padding in dip
    private static final int TABLE_COL_PADDING_DIP = 4;

    // maximum number of table lines on first and later pages
    private static final int MAX_LINES_1ST_PAGE = 37;
    /**
     * Later pages allow more lines because the header is shown only on the first page.
     */
    private static final int MAX_LINES_OTHER_PAGES = 50;

    // number of table lines to account for if the signature images and name labels are present
    private static final int LINES_USED_FOR_SIGNATURE = 8;

    /**
     * Uses the default locale and appends the time zone name. It is used for the log duration and
     * the creation timestamp.
     */
    static final SimpleDateFormat sdfDateAndTime = new SimpleDateFormat("dd.MM.yyyy HH:mm z", Locale.getDefault());
    /**
     * Day and month only. It is used to detect a day change between entries, both when splitting
     * pages and when drawing date rows.
     */
    static final SimpleDateFormat sdfDateShort = new SimpleDateFormat("dd.MM.");
    static final SimpleDateFormat sdfTimeShort = new SimpleDateFormat("HH:mm");
    static final SimpleDateFormat sdfDateAndTimeFileName = new SimpleDateFormat("yyyyMMdd-HHmmss");
    /**
     * The pattern always prints a sign and one decimal. Example: 25.0 becomes "+25.0" and -34.7
     * becomes "-34.7".
     */
    private static final DecimalFormat decf = new DecimalFormat("+0.0;-0.0");
    static {
        decf.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Shared between createPDFReport and showPDFContent. showPDFContent opens whichever report was
     * created last in this process.
     */
    private static String mPdfFileName;


    /** Create a PDF file containing the temperature values that are selected via the boolean array.
     *
     * @param context Application context to retrieve layout and resources from
     * @param data list of temperature entries to retrieve the data from; data for temperature sensors is ignored if the related element in the selectedSensors boolean array is false
     * @param selectedSensors a boolean array defining which temperature sensor values (T1..T4 for indices 0..3) to transfer into the PDF
     * @param tempLogConfigs a list of temperature configurations read from Connect; the first entry is used if the config ID is undefined until a change in the config ID occurs
     * @param vehicle a FleetDev object containing data of the Trailer connected to the tablet/handheld
     * @param serialNumber Device serial number; if empty, the serial number of the vehicle is used
     * @param receiverName Name of the person receiving the temperature data
     * @param receiverSigName Name of the file with the signature of the person receiving the temperature data
     * @param supplierName Name of the person supplying the temperature data
     * @param supplierSigName Name of the file with the signature of the person supplying the temperature data
     * @param from start timestamp in milliseconds, used for the log duration if no data is given
     * @param to end timestamp in milliseconds, used for the log duration if no data is given
     * @return the name of the PDF file or null if writing the file failed
     */
    public static String createPDFReport(Context context, ArrayList<TempLogEntry> data, boolean[] selectedSensors, ArrayList<TempLogConfig> tempLogConfigs, FleetDev vehicle, String serialNumber, String receiverName, String receiverSigName, String supplierName, String supplierSigName, Long from, Long to) {

        PdfDocument document = new PdfDocument();

        // List of positions where to start each page. Each page will show the data starting from the page number's index up to the entry before the next index (or to the last element in the data list).
        ArrayList<Integer> pageStartIndices;

        // The split is computed before any page is drawn because every footer shows the total page
        // count.
        pageStartIndices = calcPages(data, selectedSensors, receiverName, receiverSigName, supplierName, supplierSigName);
        // Starts as null, so the first entry of the report never produces a config-change block.
        // Each page returns the last ID it saw, so a change exactly at a page boundary is still
        // marked.
        Integer lastConfigId = null;    // Config ID of the last table entry, carried over to the next page
        int numPages = pageStartIndices.size();
        for (int i = 0; i < pageStartIndices.size(); i++) {
            boolean lastPage = (i == pageStartIndices.size() - 1);
            int fromIndex = pageStartIndices.get(i);
            // Each page ends one entry before the next page's start. The last page passes -1,
            // which setTableContent reads as "up to the last entry".
            int toIndex = lastPage ? -1 : pageStartIndices.get(i + 1) - 1;
            // lastPage requires values of receiverName, receiverSigName, supplierName, supplierSigName
            // !lastPage does not require them as they may be null
            lastConfigId = lastPage ? setPDFContent(context, document, data, selectedSensors, tempLogConfigs, vehicle, serialNumber, i, fromIndex, toIndex, true, lastConfigId, receiverName, receiverSigName, supplierName, supplierSigName, numPages, from, to)
                                    : setPDFContent(context, document, data, selectedSensors, tempLogConfigs, vehicle, serialNumber, i, fromIndex, toIndex, false, lastConfigId, null, null, null, null, numPages, from, to);
        }

        // getSerialNumber returns "--" when no serial is known. In that case the serial part is
        // left out of the file name.
        String serialNumberFromDevice = getSerialNumber(vehicle, serialNumber);
        if (serialNumberFromDevice == null || serialNumberFromDevice.equals("--")) {
            // The timestamp pattern changes only once per second. Two reports created in the same
            // second for the same serial therefore get the same name.
            mPdfFileName = StringUtils.cleanFilenameFromString(context.getResources().getString(R.string.connect_temperature_report) + "-" + sdfDateAndTimeFileName.format(new Date()) + ".pdf");
        } else {
            mPdfFileName = StringUtils.cleanFilenameFromString(context.getResources().getString(R.string.connect_temperature_report) + "-" + sdfDateAndTimeFileName.format(new Date()) + "-" + serialNumberFromDevice + ".pdf");
        }

        //create the file in /Documents/idem_temperature
        if (isExternalStorageWritable()) {
            // From API level 30 the runtime check for WRITE_EXTERNAL_STORAGE is skipped and
            // writing is attempted directly.
            boolean writePermissionSet = Build.VERSION.SDK_INT >= 30 || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!writePermissionSet) {
                // Permissions were not granted to write to external storage. Notify the user.
                Log.e("CreatePDF", "No permission for writing external storage set");
                Toast.makeText(context, R.string.no_permission_external_storage, Toast.LENGTH_LONG).show();
                document.close();
            } else {
                Log.e("CreatePDF", "Permission for writing external storage set");

                try {
                    // showPDFContent rebuilds this same Documents/idem_temperature path from
                    // mPdfFileName, so both places must change together.
                    File path = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
                    File dir = FileAccessHelper.getFile(path, "idem_temperature");
                    if (!dir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    }

                    File file = FileAccessHelper.getFile(dir, mPdfFileName);
                    FileOutputStream fos = FileAccessHelper.getFileOutputStream(file);

                    try {
                        //write content into output stream
                        document.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.e("CreatePDF", "Error generating file", e);
                    // Only an I/O error makes this method return null.
                    return null;
                } finally {
                    // The document is written before it is closed, because a closed PdfDocument
                    // can no longer be written.
                    document.close();
                }
            }
        } else {
            Log.e("CreatePDF", "No external storage available to read and write");
            document.close();
        }

        // The name is also returned, and stored for showPDFContent, when the permission or storage
        // checks above prevented writing.
        return mPdfFileName;
    }

    /** Calculates PDF page start indexes depending on the content of the received data.
     * The starting indexes returned will always contain the number "0" as the first page starts at data index zero.
     * If the names and signatures do not fit on the last table page, an additional page start index (the number of entries) is added.
     * @param data Temperature data that needs to be stored in the PDF
     * @param selectedSensors boolean array identifying which temperature sensors contain data to include in the PDF file
     * @param receiverName name of the person receiving the data
     * @param receiverSigFilename file name of the signature of the person receiving the data
     * @param supplierName name of the person supplying the data
     * @param supplierSigFilename file name of the signature of the person supplying the data
     * @return an array with indices in the data list that denote the first entry of the data page to fill. The list includes a starting index zero for the first page.
     */
    public static ArrayList<Integer> calcPages(ArrayList<TempLogEntry> data, boolean[] selectedSensors, String receiverName, String receiverSigFilename, String supplierName, String supplierSigFilename) {
        int elemCount = 0;      // index of temperature entry; after the loop the number of entries
        int tableLines;         // current number of lines in the table of the current page
        int maxTableLines;      // maximum number of lines in the table of the current page

        ArrayList<Integer> pageStartIndices = new ArrayList<>();
        pageStartIndices.add(0); // create first page always

        // calculate starting indexes of the data list for each one of the subsequent pages
        if ((selectedSensors != null) && (data != null)) {
            // The number of selected sensors sizes both the first-page header and the label rows
            // of each config change. Example: 3 of 4 sensors selected leaves 37 - 3 = 34 table
            // lines on the first page.
            int numSensorsOn = 0;
            for (boolean sensorSelected : selectedSensors) {
                if (sensorSelected) {
                    numSensorsOn++;
                }
            }
            // the header of the 1st page lists the selected sensors, one line each
            maxTableLines = MAX_LINES_1ST_PAGE - numSensorsOn;
            tableLines = 0;
            Integer lastConfigId = null; // current tempLogConfig used by the temp sensors from which the data values are collected
            String lastDate2 = "";  // date of the previous entry (or empty if it is the first one)
            for (TempLogEntry curTempEntry : data) {
                // Timestamps are in seconds. The long multiplier keeps the product from
                // overflowing int. This must use the same date format as setTableContent so that
                // date rows are counted where they are drawn.
                String curDate2 = sdfDateShort.format(new Date(curTempEntry.getTimestamp() * 1000L)); // date of the current entry
                boolean newDate = !curDate2.equals(lastDate2);
                // addLines = increase of lines in the table from this element; a new date is shown on a separate line
                int addLines = newDate ? 2 : 1;
                if ((curTempEntry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC) || (curTempEntry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC_V2)) {
                    // Counts the rows setTableContent writes for a config change: the entry row
                    // with the change text, a config ID row, a vehicle row, one label row per
                    // selected sensor and then a new values row. Label rows appear only when a
                    // label exists, so this count is an upper bound. Example: 2 sensors on a new
                    // day gives 2 + 3 + 2 = 7 lines.
                    if ((lastConfigId != null) && (lastConfigId != curTempEntry.getConfigId())) {
                        // Need to add 3 info lines and one line per selected sensor to mark the configuration ID change
                        addLines += 3;
                        addLines += numSensorsOn;
                    }
                    lastConfigId = curTempEntry.getConfigId();
                } else if (curTempEntry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {
                    // Nothing to be done for event entries except making sure that the addLines count takes the entry line into account
                }
                // Check now if this entry would fit on the page by adding the lines needed for displaying it
                tableLines += addLines;
                // When the running count passes the page limit, this entry opens the next page.
                // The count there restarts from this entry alone, plus one line if the date did
                // not change. setTableContent resets its remembered date for every page, so each
                // page always starts with a date row. Example: a same-day entry with no config
                // change restarts the count at 1 + 1 = 2.
                if (tableLines > maxTableLines) {
                    // start a new page with the current element
                    pageStartIndices.add(elemCount);
                    maxTableLines = MAX_LINES_OTHER_PAGES;  // All table pages except for the first one
                    // the new page starts with a date line also if the date did not change
                    tableLines = newDate ? addLines : addLines + 1;
                }
                elemCount++;
                lastDate2 = curDate2;
            }
        } else {
            // Without data or sensor selection there is nothing to split, so there is a single
            // page. When data is null, the signature check below is skipped as well.
            maxTableLines = 0;
            tableLines = 0;
        }

        // add lines for names and signatures
        if ((data != null) && (!StringUtils.isEmpty(receiverName) || !StringUtils.isEmpty(receiverSigFilename) || !StringUtils.isEmpty(supplierName) || !StringUtils.isEmpty(supplierSigFilename))) {
            // Names and signatures take a fixed block of lines after the last table row. If that
            // block overflows, a page start equal to data.size() is added. That last page then
            // gets no table rows and shows only the names and signatures.
            tableLines += LINES_USED_FOR_SIGNATURE;
            if (tableLines > maxTableLines) {
                // names and signatures go on a page of their own
                pageStartIndices.add(elemCount);
            }
        }

        // Example with 100 entries: [0, 30, 78] gives pages 0..29, 30..77 and 78..99. An added
        // signature-only page would make it [0, 30, 78, 100].
        return pageStartIndices;
    }

    /** Create a PDF page for temperature entries, respecting start and end offsets into the data.
     *
     * @param c Application context to retrieve layout and resources from
     * @param pdfDocument The document to get the page from
     * @param data list of temperature entries to retrieve the data from; data for temperature sensors is ignored if the related element in the selectedSensors boolean array is false
     * @param selectedSensors a boolean array defining which temperature sensor values (T1..T4 for indices 0..3) to transfer into the PDF
     * @param tempLogConfigs a list of temperature configurations read from Connect; the first entry is used if the config ID is undefined until a change in the config ID occurs
     * @param vehicle a FleetDev object containing data of the Trailer connected to the tablet/handheld
     * @param serialNumberData Device serial number; if empty, the serial number of the vehicle is used
     * @param nrPage index of the current page to be generated (starts with zero)
     * @param startIndexCurPage Index in the data array from where to read the entries for display in the current page; if less than zero, nothing is entered into the table
     * @param endIndexCurPage Index in the data array of the last table entry to be viewed on the page; if less than zero, the table is filled up to the last entry
     * @param lastPage TRUE if this is the very last page, makes sure that the names/signatures of the persons generating the receipt are included in the page
     * @param lastConfigId Config ID of the last page that was filled with config data or null if no table page has been filled before
     * @param nameReceiver Name of the person receiving the temperature data
     * @param nameReceiverSigFilename Name of the file with the signature of the person receiving the temperature data
     * @param nameSupplier Name of the person supplying the temperature data
     * @param nameSupplierSigFilename Name of the file with the signature of the person supplying the temperature data
     * @param nrOfTotalPages Number of pages of the document
     * @param from start timestamp in milliseconds, used for the log duration if no data is given
     * @param to end timestamp in milliseconds, used for the log duration if no data is given
     * @return Config ID from the last entry or null
     */
    private static Integer setPDFContent(Context c, PdfDocument pdfDocument, ArrayList<TempLogEntry> data, boolean[] selectedSensors, ArrayList<TempLogConfig> tempLogConfigs, FleetDev vehicle, String serialNumberData, int nrPage, int startIndexCurPage, int endIndexCurPage, boolean lastPage, Integer lastConfigId, String nameReceiver, String nameReceiverSigFilename, String nameSupplier, String nameSupplierSigFilename, int nrOfTotalPages, Long from, Long to) {
        //create a page description
        // default height and width of A4 is 595, 842 in points
        PdfDocument.PageInfo pdfPageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();

        //start a page
        PdfDocument.Page pdfPage = pdfDocument.startPage(pdfPageInfo);

        // Create a view with the temp values
        int widthSpec = View.MeasureSpec.makeMeasureSpec(pdfPage.getCanvas().getWidth(), View.MeasureSpec.EXACTLY);
        // Both specs are EXACTLY the canvas size, so the view fills the 595 x 842 point page
        // whatever the layout requests.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(pdfPage.getCanvas().getHeight(), View.MeasureSpec.EXACTLY);
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the page layout
        View pdfView = null;
        int resourceId = getResourceLayout();
        if (resourceId != 0) {
            // Inflated without a parent, so the layout params of the root element are not applied;
            // the measure specs below define its size.
            pdfView = layoutInflater.inflate(resourceId, null);
        }
        // Content is filled before measuring so that the added rows and visibility changes take
        // part in the layout. With no view it only passes lastConfigId through.
        lastConfigId = initPages(c, pdfView, data, selectedSensors, tempLogConfigs, vehicle, serialNumberData, nrPage, nrOfTotalPages, startIndexCurPage, endIndexCurPage, lastPage, lastConfigId, nameReceiver, nameReceiverSigFilename, nameSupplier, nameSupplierSigFilename, from, to);

        if (pdfView != null) {
            //measure & layout our original view
            pdfView.measure(widthSpec, heightSpec);
            // A view must be measured and laid out before draw; otherwise it has no size and
            // nothing is rendered.
            pdfView.layout(0, 0, pdfPage.getCanvas().getWidth(), pdfPage.getCanvas().getHeight());
            //render the view to the page.
            pdfView.draw(pdfPage.getCanvas());
        }

        //finally close the page
        pdfDocument.finishPage(pdfPage);

        return lastConfigId;
    }

    private static int getResourceLayout() {
        return eu.ralvara.app.R.layout.templog_ble_report_pdf;
    }

    /** Initialize page with content; If we have no data for the current page, nothing is transferred into the table
     *
     * @param context Application context
     * @param pdf view with the layout of the pdf page
     * @param data list of temperature entries to retrieve the data from; data for temperature sensors is ignored if the related element in the selectedSensors boolean array is false
     * @param selectedSensors a boolean array defining which temperature sensor values (T1..T4 for indices 0..3) to transfer into the PDF
     * @param tempLogConfigs a list of temperature configurations read from Connect; the first entry is used if the config ID is undefined until a change in the config ID occurs
     * @param vehicle a FleetDev object containing data of the Trailer connected to the tablet/handheld
     * @param serialNumberData Device serial number; if empty, the serial number of the vehicle is used
     * @param nrPage index of the current page to be generated (starts with zero)
     * @param nrOfTotalPages Number of pages that will be needed for the full logged data set
     * @param startIndexCurPage Index in the data array from where to read the entries for display in the current page; if less than zero, nothing is entered into the table
     * @param endIndexCurPage Index in the data array of the last table entry to be viewed on the page; if less than zero, the table is filled up to the last entry
     * @param lastPage TRUE if this is the very last page, makes sure that the names/signatures of the persons generating the receipt are included in the page
     * @param lastConfigId Config ID of the last page that was filled with config data or null if no table page has been filled before
     * @param receiverName Name of the person receiving the temperature data
     * @param receiverSigFilename Name of the file with the signature of the person receiving the temperature data
     * @param supplierName Name of the person supplying the temperature data
     * @param supplierSigFilename Name of the file with the signature of the person supplying the temperature data
     * @param from start timestamp in milliseconds, used for the log duration if no data is given
     * @param to end timestamp in milliseconds, used for the log duration if no data is given
     * @return Config ID from the last entry or null
     */
    private static Integer initPages(Context context, View pdf, ArrayList<TempLogEntry> data, boolean[] selectedSensors, ArrayList<TempLogConfig> tempLogConfigs, FleetDev vehicle, String serialNumberData, int nrPage, int nrOfTotalPages, int startIndexCurPage, int endIndexCurPage, boolean lastPage, Integer lastConfigId, String receiverName, String receiverSigFilename, String supplierName, String supplierSigFilename, Long from, Long to) {

        // Without a context or view nothing is filled, and lastConfigId is returned unchanged.
        if ((context != null) && (pdf != null)) {
            // The header appears only on the first page. This is why calcPages uses a smaller line
            // limit there, reduced by the sensor lines.
            if (nrPage == 0) {
                pdf.findViewById(eu.ralvara.app.R.id.header_temp_log_pdf).setVisibility(View.VISIBLE);

                // Set text sizes in the header

                TextView tvHeader = pdf.findViewById(eu.ralvara.app.R.id.header_title);
                // The title is 5 units larger than the other header fields, giving 14 instead of
                // 9.
                tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS + 5);

                TextView headerSerialNr = pdf.findViewById(eu.ralvara.app.R.id.header_serial_number);
                headerSerialNr.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                // Serial number of the device
                TextView serialNrData = pdf.findViewById(eu.ralvara.app.R.id.serial_number_data);
                serialNrData.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                TextView headerConfig = pdf.findViewById(eu.ralvara.app.R.id.header_config_id);
                headerConfig.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                // Adjust config ID to the initial config ID of the current values set
                TextView ID = pdf.findViewById(eu.ralvara.app.R.id.config_id);
                ID.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                TextView headerVehicle = pdf.findViewById(eu.ralvara.app.R.id.header_vehicle);
                headerVehicle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                // Adjust vehicle field to the selected vehicle
                TextView vehicleField = pdf.findViewById(eu.ralvara.app.R.id.vehicle);
                vehicleField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                TextView headerDate = pdf.findViewById(eu.ralvara.app.R.id.header_date);
                headerDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                // Adjust duration field to the selected time values
                TextView durationField = pdf.findViewById(eu.ralvara.app.R.id.date);
                durationField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                TextView headerSensors = pdf.findViewById(eu.ralvara.app.R.id.header_temp_sensors);
                headerSensors.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                // Adjust the temperature sensors field with the selected entries
                TextView sensorFields = pdf.findViewById(eu.ralvara.app.R.id.temp_sensors);
                sensorFields.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                serialNrData.setText(getSerialNumber(vehicle, serialNumberData));
                ID.setText(getInitialConfigIDText(tempLogConfigs));
                durationField.setText(getLogDuration(data, from, to));
                // A null config ID selects the first config, matching the initial config ID shown
                // in the header.
                sensorFields.setText(getSensorIDs(null, selectedSensors, tempLogConfigs));
                vehicleField.setText((vehicle != null) ? vehicle.getLicplate() : "");
            } else {
                // Remove header in pdf from 2nd page
                 pdf.findViewById(eu.ralvara.app.R.id.header_temp_log_pdf).setVisibility(View.GONE);
            }

            // Page numbers in the footer
            TextView pageNr = pdf.findViewById(eu.ralvara.app.R.id.nr_page);
            pageNr.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
            TextView pageNrTotal = pdf.findViewById(eu.ralvara.app.R.id.nr_page_total);
            pageNrTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
            TextView pageNrText = pdf.findViewById(eu.ralvara.app.R.id.footer_page);
            pageNrText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
            TextView ofText = pdf.findViewById(eu.ralvara.app.R.id.footer_page_of);
            ofText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

            // Set textsize for the hints below table and signatures
            TextView legend = pdf.findViewById(eu.ralvara.app.R.id.footer_legend);
            legend.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
            TextView notice = pdf.findViewById(eu.ralvara.app.R.id.footer_notice);
            notice.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);
            TextView hint = pdf.findViewById(eu.ralvara.app.R.id.footer_hint);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

            // Page numbers count from 1. Example: nrPage 0 of 3 shows " 1 " and " 3".
            pageNr.setText(" " + (nrPage + 1) + " ");
            pageNrTotal.setText(" " + nrOfTotalPages);

            // Show the error string in cases where no temperature values are available
            TextView tvNoTempData = pdf.findViewById(eu.ralvara.app.R.id.no_tempData);
            TableLayout tableLayout = pdf.findViewById(eu.ralvara.app.R.id.temp_entries);

            // Only a null data list shows the no-data text. An empty list keeps the table visible
            // but adds no header row, because the check below fails.
            if (tvNoTempData != null) {
                tvNoTempData.setVisibility((data == null) ? View.VISIBLE : View.GONE);
                tableLayout.setVisibility((data == null) ? View.GONE : View.VISIBLE);
            }

            // Initialize table with column headers and the values that are represented by the given entries
            if (startIndexCurPage >= 0) {
                // A start equal to data.size() marks the signature-only page added by calcPages,
                // which has no table.
                if ((data != null) && (startIndexCurPage < data.size())) {
                    setTableFirstRow(selectedSensors, context, tableLayout);
                    lastConfigId = setTableContent(selectedSensors, data, startIndexCurPage, endIndexCurPage, tempLogConfigs, lastConfigId, context, tableLayout, vehicle);
                }
            }

            // Only the last page gets the names, signatures and creation timestamp. Earlier pages
            // hide that section.
            if (lastPage) {
                addNamesAndSignatures(pdf, receiverName, receiverSigFilename, supplierName, supplierSigFilename);

                // Set timestamp for creation of the pdf file on the last page
                pdf.findViewById(eu.ralvara.app.R.id.timestamp_creation_wrapper).setVisibility(View.VISIBLE);
                TextView tvHintTimestampOfCreation = pdf.findViewById(eu.ralvara.app.R.id.hint_timestamp_of_creation);
                tvHintTimestampOfCreation.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                TextView timestampOfCreation = pdf.findViewById(eu.ralvara.app.R.id.timestamp_of_creation);
                timestampOfCreation.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                timestampOfCreation.setText(" " + getDateAndTime());

                // Set the font size like for text fields
                TextView tvSigReceiver = pdf.findViewById(eu.ralvara.app.R.id.sig_receiver);
                tvSigReceiver.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                TextView tvNameReceiver = pdf.findViewById(eu.ralvara.app.R.id.name_receiver);
                tvNameReceiver.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                TextView tvSigSupplier = pdf.findViewById(eu.ralvara.app.R.id.sig_supplier);
                tvSigSupplier.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                TextView tvNameSupplier = pdf.findViewById(eu.ralvara.app.R.id.name_supplier);
                tvNameSupplier.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
            } else {
                // No content needed, just "hide" it to avoid seeing empty receiver/supplier sections
                pdf.findViewById(eu.ralvara.app.R.id.content_names_sigs).setVisibility(View.GONE);
            }

        }

        return lastConfigId;
    }

    /**
     * Priority: the given serial, then the vehicle's serial, then "--". createPDFReport checks for
     * "--" to leave the serial out of the file name.
     */
    public static String getSerialNumber(FleetDev vehicle, String serialNumberData) {
        if (!StringUtils.isEmpty(serialNumberData)) {
            return serialNumberData;
        } else if ((vehicle != null) && (!StringUtils.isEmpty(vehicle.getSerialno()))) {
            return vehicle.getSerialno();
        } else {
            return "--";
        }
    }

    public static String getDateAndTime() {
        Date d = new Date();
        return sdfDateAndTime.format(d);
    }

    /**
     * Shows the names and signatures section only if at least one name or signature file name is
     * given. The receiver and supplier blocks are shown independently.
     */
    private static void addNamesAndSignatures(View pdf, String receiverName, String receiverSigFilename, String supplierName, String supplierSigFilename) {
        // Add the names and signatures if they are present; as a result, do not show the "content_names_sigs" if both are not present
        File appStorageDir = FileAccessHelper.getExternalFile(Application.getInstance(), null, "files_cap/");
        boolean showNamesSignaturesWrapper = false, showSupplier = false, showReceiver = false;
        View contentNamesSigs = pdf.findViewById(eu.ralvara.app.R.id.content_names_sigs);
        View contentReceiver = pdf.findViewById(eu.ralvara.app.R.id.content_receiver);
        View contentSupplier = pdf.findViewById(eu.ralvara.app.R.id.content_supplier);
        ImageView supplierPic = pdf.findViewById(eu.ralvara.app.R.id.signature_view_supplier);
        ImageView receiverPic = pdf.findViewById(eu.ralvara.app.R.id.signature_view_receiver);
        TextView textReceiver = pdf.findViewById(eu.ralvara.app.R.id.name_receiver);
        TextView textSupplier = pdf.findViewById(eu.ralvara.app.R.id.name_supplier);
        // Everything is hidden first and made visible only for the parts that have content.
        contentNamesSigs.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps each block's space, so a present block stays in its
        // place when the other is missing.
        contentReceiver.setVisibility(View.INVISIBLE);
        contentSupplier.setVisibility(View.INVISIBLE);

        // Receiver name
        if (!StringUtils.isEmpty(receiverName)) {
            textReceiver.setText(receiverName);
            showReceiver = true;
        } else {
            textReceiver.setText("");
        }

        // Supplier name
        if (!StringUtils.isEmpty(supplierName)) {
            textSupplier.setText(supplierName);
            showSupplier = true;
        } else {
            textSupplier.setText("");
        }

        // Supplier signature
        if (!StringUtils.isEmpty(supplierSigFilename)) {
            File supplierSigFile = FileAccessHelper.getFile(appStorageDir, supplierSigFilename);
            if (supplierSigFile.exists()) {
                supplierPic.setImageURI(Uri.parse(supplierSigFile.getAbsolutePath()));
                supplierPic.setVisibility(View.VISIBLE);
            } else {
                // signature file does not exist - just do not show it
                supplierPic.setVisibility(View.INVISIBLE);
            }
            // A given file name shows the supplier block even when the file does not exist; only
            // the image stays invisible.
            showSupplier = true;
        } else {
            supplierPic.setVisibility(View.INVISIBLE);
        }

        // Receiver signature
        if (!StringUtils.isEmpty(receiverSigFilename)) {
            File receiverSigFile = FileAccessHelper.getFile(appStorageDir, receiverSigFilename);
            if (receiverSigFile.exists()) {
                receiverPic.setImageURI(Uri.parse(receiverSigFile.getAbsolutePath()));
                receiverPic.setVisibility(View.VISIBLE);
            } else {
                // signature file does not exist - just do not show it
                receiverPic.setVisibility(View.INVISIBLE);
            }
            // Same rule as for the supplier: a given file name shows the block even if the image
            // is missing.
            showReceiver = true;
        } else {
            receiverPic.setVisibility(View.INVISIBLE);
        }

        if (showReceiver || showSupplier) {
            showNamesSignaturesWrapper = true;
        }

        if (showNamesSignaturesWrapper) {
            contentNamesSigs.setVisibility(View.VISIBLE);
            if (showReceiver) {
                contentReceiver.setVisibility(View.VISIBLE);
            }
            if (showSupplier) {
                contentSupplier.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the ID of the first config, or "---" when there is none.
     */
    public static String getInitialConfigIDText(ArrayList<TempLogConfig> tempLogConfigs) {
        String initialConfigId;
        if ((tempLogConfigs != null) && (tempLogConfigs.size() > 0)) {
            initialConfigId = String.valueOf(tempLogConfigs.get(0).getId());
        } else {
            initialConfigId = "---";
        }
        return initialConfigId;
    }

    public static String getSensorIDs(Integer tempConfigId, boolean[] selectedSensors, ArrayList<TempLogConfig> tempLogConfigs) {
        int tempConfigIdx = getConfigIdxFromId(tempConfigId, tempLogConfigs);
        String sensorLabels = "";

        // An unknown ID yields an index equal to the list size, so this check fails and an empty
        // string is returned.
        if ((tempLogConfigs != null) && (tempLogConfigs.size() > tempConfigIdx)) {
            // selectedSensors must not be null once a matching config is found.
            for (int i = 0; i < selectedSensors.length; i++) {
                if (selectedSensors[i]) {
                    String sensorLabel = tempLogConfigs.get(tempConfigIdx).getSensorId(i);
                    if (sensorLabel != null) {
                        // One line per selected sensor that has a label. Example: "T1:
                        // <label>\r\nT3: <label>\r\n" when T1 and T3 are selected.
                        sensorLabels += ("T" + (i + 1) + ": " + sensorLabel + "\r\n");
                    }
                }
            }
        }

        return sensorLabels;
    }

    /** Returns the index in tempLogConfigs for which a TempLogConfig item has its ID set to the given tempConfigId
     *
     * @param tempConfigId Config ID to search for; null does not do any matching but will return the first index out of the list (=0)
     * @param tempLogConfigs List of configs to search in
     * @return The index for which tempConfigId matches the element in tempLogConfigs or the size of the list if none can be found
     */
    public static Integer getConfigIdxFromId(Integer tempConfigId, ArrayList<TempLogConfig> tempLogConfigs) {
        int idx = 0;    // return 0 if nothing works
        if ((tempLogConfigs != null) && (tempLogConfigs.size() > 0) && (tempConfigId != null)) {
            for (TempLogConfig curConfig : tempLogConfigs) {
                // Stops at the first match. Null entries never match but still advance the index.
                if ((curConfig != null) && (curConfig.getId() == tempConfigId)) {
                    break;
                }
                idx++;
            }
        }
        return idx;
    }

    public static String getLogDuration(List<TempLogEntry> data, Long startTS, Long endTS) {
        String startDateTime = "";
        String endDateTime = "";

        if ((data != null) && (data.size() > 0)) {
            // Entry timestamps are in seconds, while from and to are already in milliseconds.
            Date firstTimestampAsDate = new Date(data.get(0).getTimestamp() * 1000);
            startDateTime = sdfDateAndTime.format(firstTimestampAsDate);
            Date lastTimestampAsDate = new Date(data.get(data.size() - 1).getTimestamp() * 1000);
            endDateTime = sdfDateAndTime.format(lastTimestampAsDate);
        } else {
            // Use the given timestamps of selected temperature values if no data is given
            if (startTS != null) {
                startDateTime = sdfDateAndTime.format(new Date(startTS));
            }
            if (endTS != null) {
                endDateTime = sdfDateAndTime.format(new Date(endTS));
            }
        }

        // With no data and no timestamps the result is " - ".
        return startDateTime + " - " + endDateTime;
    }

    public static void showPDFContent(Context context) {
        File path = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
        File file = FileAccessHelper.getFile(path, "idem_temperature/" + mPdfFileName);
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // fails.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", file);

        if(!IntentHelper.startContentShareActivity(context, Intent.ACTION_VIEW, uri, "application/pdf")) {
            //nothing found to open pdf: user has no pdf reader installed
            Toast.makeText(context, context.getResources().getString(R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
        }
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. Read-only mounted storage is treated as not writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The column order must match every data row: time, one column per selected sensor, then the
     * event column.
     */
    private static void setTableFirstRow(boolean[] selectedSensors, Context context, TableLayout tl) {
        TableRow tRow = buildNewRow(context, false);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tRow.setLayoutParams(layoutParams);

        TextView textView = buildTextView(context, true);
        textView.setText(context.getResources().getString(R.string.alarm_list_time_label));
        Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
        textView.setTypeface(boldTypeface);
        setTableCellPropertiesFirstRow(textView, context);
        tRow.addView(textView);

        for (int column = 0; column < selectedSensors.length; column++) {
            if (selectedSensors[column]) {
                textView = buildTextView(context, true);
                textView.setText("T" + (column + 1));
                textView.setTypeface(boldTypeface);
                setTableCellPropertiesFirstRow(textView, context);
                tRow.addView(textView);
            }
        }

        textView = buildTextView(context, true);
        textView.setText(context.getResources().getString(R.string.cfc_templog_event));
        textView.setTypeface(boldTypeface);
        setTableCellPropertiesFirstRow(textView, context);
        tRow.addView(textView);

        if (tl != null) {
            tl.addView(tRow);
        }
    }

    // Build new row for the temperature table with alternating background
    private static TableRow buildNewRow(Context context, boolean oddEntry) {
        TableRow tRow;
        tRow = new TableRow(context);
        TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tRow.setLayoutParams(layoutParams2);
        // applying padding for the new table row
        int padding_in_px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABLE_COL_PADDING_DIP, context.getResources().getDisplayMetrics()) + 0.5f);
        tRow.setPadding(padding_in_px, 0, padding_in_px, 0);

        // Alternate light and dark shades
        int colorId = oddEntry ? eu.ralvara.app.R.color.bg_level_3 : eu.ralvara.app.R.color.bg_content;
        tRow.setBackgroundColor(context.getResources().getColor(colorId));

        return tRow;
    }

    /**
     * The flag only decides alignment; callers set the bold typeface themselves.
     */
    private static TextView buildTextView(Context context, boolean boldTypeface) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        int padding_in_px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABLE_COL_PADDING_DIP, context.getResources().getDisplayMetrics()) + 0.5f);
        textView.setPadding(padding_in_px, 0, padding_in_px, 0);
        if (!boldTypeface) {
            // align to the end except for the header row
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        }
        return textView;
    }

    // Write empty cells for the selected temperature sensors
    private static void addEmptySensorColumns(Context context, TableRow tRow, boolean[] selectedSensors) {
        TextView textView;
        if ((tRow != null) && (selectedSensors != null)) {
            for (int column = 0; column < selectedSensors.length; column++) {
                if (selectedSensors[column]) {
                    textView = buildTextView(context, false);
                    textView.setText("");
                    tRow.addView(textView);
                }
            }
        }
    }

    // Write content to the last cell in the table row
    private static void addEventEntry2Row(Context context, TableRow tRow, boolean[] selectedColumns, String msg) {
        TextView textView;
        addEmptySensorColumns(context, tRow, selectedColumns);
        textView = buildTextView(context, false);
        textView.setText(msg);
        tRow.addView(textView);
    }

    // Add new line to the table containing the given message; cells for the temperatures values of selected sensors are empty
    private static void addEventEntry2Table(Context context, TableLayout tl, boolean[] selectedSensors, String msg, boolean oddEntry) {
        TableRow tRow;
        TextView textView;
        tRow = buildNewRow(context, oddEntry);

        textView = buildTextView(context, false);
        textView.setText("");     // empty time column
        tRow.addView(textView);

        addEventEntry2Row(context, tRow, selectedSensors, msg);
        tl.addView(tRow);
    }

    /**
     * Writes the rows from the start index to the end index and returns the config ID of the last
     * temperature record. The row layout must stay in line with the line counting in calcPages.
     */
    private static Integer setTableContent(boolean[] selectedSensors, List<TempLogEntry> data, int startIndexCurPage, int endIndexCurPage, ArrayList<TempLogConfig> tempLogConfigs, Integer lastConfigId, Context context, TableLayout tlContent, FleetDev vehicle) {
        TableRow tRow;
        String curDate2; // date of the current entry
        // Reset for every page, so the first dated entry on each page gets a date row, as
        // calcPages assumes.
        String lastDate2 = "";  // date of the previous entry (or empty for the first entry of the page)

        // Write one row per entry, with an additional date row at the start of each day
        if ((data != null) && (data.size() > 0) && (startIndexCurPage >= 0) && (startIndexCurPage < data.size())) {
            // A negative or too large end index means "up to the last entry".
            if ((endIndexCurPage >= data.size()) || (endIndexCurPage < 0)) {
                // process up to the last entry
                endIndexCurPage = data.size()-1;
            }
            // The shade restarts on every page and alternates per entry, not per row.
            boolean oddEntry = true; // alternate background per entry
            for (int i = startIndexCurPage; i <= endIndexCurPage; i++) {
                TempLogEntry curTempEntry = data.get(i);
                if (curTempEntry != null) {
                    tRow = buildNewRow(context, oddEntry);
                    boolean nextOddEntry = !oddEntry; // background of the next entry
                    TextView textView = buildTextView(context, false);
                    // A zero timestamp writes no date row and leaves the remembered date
                    // unchanged.
                    if (curTempEntry.getTimestamp() != 0) { // time of the entry available => add date and/or time items to 1st column
                        Date curDate = new Date(curTempEntry.getTimestamp() * 1000);
                        // Create separate line with current date at the beginning of each day
                        curDate2 = sdfDateShort.format(curDate);
                        if (!curDate2.equals(lastDate2)) {
                            // store the most recent date in the 1st column
                            textView.setText(curDate2);
                            Typeface boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
                            textView.setTypeface(boldTypeface);
                            tRow.addView(textView);
                            if (tlContent != null) {
                                tlContent.addView(tRow);
                            }
                            // time of the entry on the next row
                            tRow = buildNewRow(context, oddEntry);
                            textView = buildTextView(context, false);
                            textView.setText(sdfTimeShort.format(curDate));
                            lastDate2 = curDate2;
                        } else {
                            // store only the time
                            textView.setText(sdfTimeShort.format(curDate));
                        }
                    } else {
                        // set "--" to represent invalid timestamp values
                        textView.setText("   --");
                    }
                    tRow.addView(textView);
                    if ((curTempEntry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC) || (curTempEntry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC_V2)) {
                        // A config change is only detected for records that carry values.
                        if (curTempEntry.getValues() != null) {
                            int newConfigId = curTempEntry.getConfigId();
                            // Add config event if the config ID changes
                            if ((lastConfigId != null) && (lastConfigId != newConfigId)) {
                                addEventEntry2Row(context, tRow, selectedSensors, context.getResources().getString(R.string.connect_new_config_id_app));
                                if (tlContent != null) {
                                    // send current row with the event text to the table
                                    tlContent.addView(tRow);
                                    // Add the config ID, the vehicle and the sensor labels on new lines
                                    addEventEntry2Table(context, tlContent, selectedSensors, context.getResources().getString(R.string.connect_temp_log_init_config_id) + ": " + newConfigId, oddEntry);
                                    addEventEntry2Table(context, tlContent, selectedSensors, context.getResources().getString(R.string.gw_pro_install_vehicle) + ": " + ((vehicle != null) ? vehicle.getLicplate() : ""), oddEntry);
                                    int tempConfigIdx = getConfigIdxFromId(newConfigId, tempLogConfigs);
                                    if ((tempLogConfigs != null) && (tempLogConfigs.size() > tempConfigIdx)) {
                                        for (int j = 0; j < selectedSensors.length; j++) {
                                            if (selectedSensors[j]) {
                                                String sensorLabel = tempLogConfigs.get(tempConfigIdx).getSensorId(j);
                                                if (sensorLabel != null) {
                                                    addEventEntry2Table(context, tlContent, selectedSensors, "T" + (j + 1) + ": " + sensorLabel, oddEntry);
                                                }
                                            }
                                        }
                                    }
                                }
                                // The values row after the config block takes the other shade.
                                tRow = buildNewRow(context, nextOddEntry);
                                textView = buildTextView(context, false);
                                if (curTempEntry.getTimestamp() != 0) { // time of the entry available => add time to 1st column
                                    Date curDate = new Date(curTempEntry.getTimestamp() * 1000);
                                    // Create time entry for this row no matter what date
                                    textView.setText(sdfTimeShort.format(curDate));
                                } else {
                                    // set "--" to represent unknown timestamps
                                    textView.setText("   --");
                                }
                                // Setting nextOddEntry back to oddEntry makes the entry after this
                                // one flip again from the values row's shade.
                                tRow.addView(textView);
                                // the next entry keeps the current background
                                nextOddEntry = oddEntry;
                            }
                            // Save current config ID as last config ID for the next entry
                            lastConfigId = newConfigId;

                        }
                        // Go through each temperature sensor in the entry
                        for (int j = 0; j < selectedSensors.length; j++) {
                            if (selectedSensors[j]) {
                                textView = buildTextView(context, false);
                                // A value is shown only when its state is 1 and both arrays are
                                // long enough for this sensor. Example: raw 253 gives 25.3 - 60 =
                                // "-34.7", and raw 850 gives "+25.0".
                                if ((curTempEntry.getValues() != null) && (curTempEntry.getStates() != null) && (curTempEntry.getValues().length > j) && (curTempEntry.getStates().length > j) && (curTempEntry.getStates()[j] == 1)) {
                                    // raw value in 1/10 degrees with an offset of 60 degrees
                                    textView.setText(decf.format(curTempEntry.getValues()[j] / 10.0 - 60.0));
                                } else {
                                    // set "--" to represent invalid or missing temperature values
                                    textView.setText("   --");
                                }
                                tRow.addView(textView);
                            }
                        }
                    } else if (curTempEntry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {
                        // Event text in the last column
                        addEmptySensorColumns(context, tRow, selectedSensors);
                        textView = buildTextView(context, false);
                        if (curTempEntry.getEventCode() == 2) {
                            // event code 2 = IGN event
                            if (curTempEntry.getEventState() == 2) {
                                // event state 2 = IGN Off
                                textView.setText(context.getResources().getString(R.string.cfc_templog_ignoff));
                            } else if (curTempEntry.getEventState() == 3) {
                                // event state 3 = IGN On
                                textView.setText(context.getResources().getString(R.string.cfc_templog_ignon));
                            } else {
                                // unknown IGN event state
                                textView.setText(context.getResources().getString(R.string.cfc_templog_ignerror));
                            }
                        } else if (curTempEntry.getEventCode() == 1) {
                            // event code 1 = time error
                            textView.setText(context.getResources().getString(R.string.cfc_templog_timeerror));
                        } else {
                            // unknown event code
                            textView.setText(context.getResources().getString(R.string.cfc_templog_generror));
                        }
                        tRow.addView(textView);
                    } else {
                        addEmptySensorColumns(context, tRow, selectedSensors);
                        // unknown entry type => write data error into table
                        textView = buildTextView(context, false);
                        textView.setText(context.getResources().getString(R.string.connect_gen_data_error));
                        tRow.addView(textView);
                    }
                    // Flips once per entry, so the date row, time row and any config rows of one
                    // entry share a shade.
                    oddEntry = nextOddEntry;
                    if (tlContent != null) {
                        tlContent.addView(tRow);
                    }
                }
            }
        }

        return lastConfigId;
    }

    private static void setTableCellPropertiesFirstRow(TextView textView, Context context) {
        textView.setTextColor(context.getResources().getColor(eu.ralvara.app.R.color.text_dark_1));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
    }

}
