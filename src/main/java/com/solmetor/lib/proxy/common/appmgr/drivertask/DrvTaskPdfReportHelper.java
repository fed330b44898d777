/*
 * Renders a driver task's checklist and photo attachments into a multi-page PDF and, when storage
 * allows, writes it under the app's external files directory. createPDFReport drops picture-type
 * items from the checklist, uses calcPages to count checklist pages followed by photo pages, and
 * calls setPDFContent once per page in order. Each of those calls inflates a fresh report layout,
 * has initPages fill the header, table and footer, and draws the measured view onto the page
 * canvas. buildTableWithChecklistItems picks the slice of items or pictures for a page, and
 * handleValueType turns each item's stored value into display text.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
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

import androidx.core.content.ContextCompat;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverTask.DriverTaskResult;
import eu.ralvara.common.model.DriverTask.DriverTaskType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrvTaskPdfReportHelper {

    private static final String TAG = "DrvTaskPDFReportHelper";
    /**
     * Checklist rows per page used by the shorter createPDFReport overload; the longer one takes
     * its own value, which must be above zero because calcPages divides by it.
     */
    private static final int MAX_ITEMS_PER_PAGE_DEFAULT = 21;
    /**
     * Photos per picture page; buildTableWithChecklistItems steps through pictures with a literal
     * 2 that matches this value, so changing one means changing the other.
     */
    private static final int MAX_PICTURES_PER_PAGE = 2;

    /**
     * These sizes are applied with COMPLEX_UNIT_PX, and a PdfDocument canvas is measured in
     * PostScript points, so they come out as point sizes in the PDF.
     */
    private static final int TEXTSIZE_OF_VIEWS = 9;

    private static final int TEXTSIZE_OF_HEADER = 15;

    private static final int TEXTSIZE_FOOTER = 6;

    /**
     * Horizontal padding in dip for rows and cells; it is converted with the device display
     * metrics, so its size on the page varies with screen density.
     */
    private static final int TABLE_COL_PADDING_DIP = 4;

    /**
     * Shared formatter for the creation timestamp and the start time; its pattern includes the
     * time zone and it uses the default locale captured when the class is loaded.
     */
    final static SimpleDateFormat sdfDateAndTime = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm z", Locale.getDefault());

    public DrvTaskPdfReportHelper() {
    }

    /**
     * Creates a PDF report. The filename will be: "&lt;truckname&gt;&lt;taskname&gt;_&lt;formatted timestamp&gt;.pdf"
     *
     * ATTENTION: For API Level < 30 the permission android.permission.WRITE_EXTERNAL_STORAGE must
     * be set in the manifest and before calling this method the permission must be granted by the
     * user.
     */
    public static String createPDFReport(Context context,
                                         ArrayList<ChecklistItem> checklistItems,
                                         DriverTaskType driverTaskType, String truckname,
                                         List<Attachment> attachments,
                                         String licenceName, String trailername,
                                         String remoteUsername, String category_obu,
                                         String special_check,
                                         DriverTaskResult taskResult) {
        // Delegates with no start or stop time, so the last page shows no start timestamp or
        // duration, and with the default of 21 items per page.
        return createPDFReport(
                context, checklistItems, driverTaskType, truckname, attachments, licenceName,
                trailername, remoteUsername, null, null, category_obu, special_check,
                taskResult, MAX_ITEMS_PER_PAGE_DEFAULT);
    }

    /**
     * Creates a PDF report. The filename will be: "&lt;truckname&gt;&lt;taskname&gt;_&lt;formatted timestamp&gt;.pdf"
     *
     * ATTENTION: For API Level < 30 the permission android.permission.WRITE_EXTERNAL_STORAGE must
     * be set in the manifest and before calling this method the permission must be granted by the
     * user.
     */
    public static String createPDFReport(Context context,
                                         ArrayList<ChecklistItem> checklistItems,
                                         DriverTaskType driverTaskType, String truckname,
                                         List<Attachment> attachments,
                                         String licenceName, String trailername,
                                         String remoteUsername, Long start, Long stop,
                                         String category_obu, String special_check,
                                         DriverTaskResult taskResult, int maxItemsPerPage) {

        // A null checklist yields null before any document is created; an empty one is allowed and
        // still produces photo pages for any attachments.
        if (checklistItems == null) {
            return null;
        }

        PdfDocument document = new PdfDocument();

        final String driverTaskName = translateDriverTaskName(context, driverTaskType);

        // Null attachments count as zero, which keeps numberOfPicturePages at 0 so no picture page
        // ever reads the list.
        int nrOfAttachments = attachments != null ? attachments.size() : 0;

        // Picture-type checklist items are dropped here; photos are rendered only from the
        // attachments list.
        ArrayList<ChecklistItem> cleanedChecklistItems = createCleanedChecklist(checklistItems);

        // Example: 30 items at 21 per page and 3 attachments give 2 checklist pages plus 2 photo
        // pages, 4 in total.
        int pages = calcPages(cleanedChecklistItems, nrOfAttachments, maxItemsPerPage);
        int numberOfPicturePages = 0;

        if (nrOfAttachments > 0) {
            // Ceiling division: 3 attachments give 3 / 2 = 1 plus 1 for the remainder, so 2
            // picture pages, matching what calcPages added.
            numberOfPicturePages = nrOfAttachments / MAX_PICTURES_PER_PAGE;
            if (nrOfAttachments % MAX_PICTURES_PER_PAGE != 0) {
                numberOfPicturePages++;
            }
        }
        // create a pdf page for each row/item or image
        for (int page = 1; page <= pages; page++) {

            // The first pages - numberOfPicturePages pages hold checklist rows and the rest hold
            // photos; pages are started and finished in order because PdfDocument allows only one
            // open page at a time.
            if (page <= pages - numberOfPicturePages) {
                setPDFContent(context, document, cleanedChecklistItems, attachments, page, pages,
                        numberOfPicturePages, driverTaskName, licenceName, trailername, remoteUsername, category_obu,
                        special_check, start, stop, false /*showImages*/, taskResult , maxItemsPerPage);
            } else {
                setPDFContent(context, document, cleanedChecklistItems, attachments, page, pages,
                        numberOfPicturePages, driverTaskName, licenceName, trailername, remoteUsername, category_obu,
                        special_check, start, stop, true /*showImages*/, taskResult, maxItemsPerPage);
            }
        }

        // write the file
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());

        // The task name comes from translateDriverTaskName, so a null task type contributes
        // nothing, while a null truckname is concatenated as the text null; the whole name then
        // goes through StringUtils.cleanFilenameFromString.
        String filename = StringUtils.cleanFilenameFromString(truckname + driverTaskName + "_" + timestamp + ".pdf");

        // When external storage is not mounted the document is closed and the filename is still
        // returned, although nothing is written.
        if (isExternalStorageWritable()) {

            // Below API 30 the WRITE_EXTERNAL_STORAGE grant is checked at run time; without it a
            // toast is shown, the document closed and the filename returned with no file written.
            // From API 30 on the check is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                Log.e("CreatePDF", "No permission for writing external storage set");
                Toast.makeText(context, R.string.no_permission_external_storage, Toast.LENGTH_LONG).show();
                document.close();
                return filename;
            } else {
                Log.e("CreatePDF", "Permission for writing external storage set");
            }

            try {
                // Output goes to the files_cap subfolder of the app-specific external files
                // directory, created together with its parents on first use.
                File dir = new File(context.getExternalFilesDir(null), "files_cap/");
                if(!dir.exists()){
                    dir.mkdirs();
                }
                // The inner finally closes the stream even when writeTo fails, before the
                // IOException reaches the outer catch.
                FileOutputStream fos = FileAccessHelper.getFileOutputStream(FileAccessHelper.getFile(dir, filename));
                try {
                    document.writeTo(fos);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                // An IOException while opening the stream or writing makes the method return null
                // instead of the filename.
                Log.e("CreatePDF", "Error generating file", e);
                return null;
            } finally {
                // The outer finally closes the document on both the success path and the
                // IOException path, releasing the rendered pages.
                document.close();
            }
        } else {
            Log.e("CreatePDF", "No external storage available to read and write");
            document.close();
            return filename;
        }
        // Reached only after a successful write.
        return filename;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the same layout for every page; setPDFContent treats 0 as no layout, in which case
     * it only starts and finishes an empty page.
     */
    private static int getResourceLayout() {
        return eu.ralvara.app.R.layout.drv_task_report_pdf;
    }

    /**
     * Counts checklist pages by ceiling division and adds one page per two attachments, rounding
     * up; maxItemsPerPage must be above zero or the division throws ArithmeticException. Example:
     * 0 items and 0 attachments give 0 pages, while 0 items and 1 attachment give 1.
     */
    public static int calcPages(
            ArrayList<ChecklistItem> cleanedChecklistItems,
            int nrOfAttachments,
            int maxItemsPerPage) {
        int pages;
        pages = cleanedChecklistItems.size() / maxItemsPerPage;
        if (cleanedChecklistItems.size() % maxItemsPerPage != 0) {
            pages++;
        }
        if (nrOfAttachments > 0) {
            pages += nrOfAttachments / MAX_PICTURES_PER_PAGE;
        }
        // Runs whether or not there are attachments; with 0 the remainder is 0, so nothing is
        // added.
        if (nrOfAttachments % MAX_PICTURES_PER_PAGE != 0) {
            pages++;
        }
        return pages;
    }

    private static void setPDFContent(Context context, PdfDocument document,
                                      ArrayList<ChecklistItem> checklistItems,
                                      List<Attachment> pictures, int page, int pages,
                                      int numberOfPicturePages, String driverTaskName,
                                      String licenseName, String trailerName, String username, String category_obu,
                                      String special_check, Long start, Long stop, boolean showImages, DriverTaskResult taskResult,
                                      int maxItemsPerPage) {
        // Each page is 595 by 842 points, an A4 sheet in PostScript points.
        PdfDocument.PageInfo pageInfo =
                new PdfDocument.PageInfo.Builder(
                        595, 842, 1).create();

        PdfDocument.Page document_page = document.startPage(pageInfo);
        // Exact measure specs force the inflated layout to the full canvas size instead of its own
        // preferred size.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(
                document_page.getCanvas().getWidth(),
                View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(
                document_page.getCanvas().getHeight(),
                View.MeasureSpec.EXACTLY);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mContentView;
        // Inflate layout
        int layoutRes = getResourceLayout();
        if (layoutRes != 0) {
            // A fresh view per page means the tables start empty, so rows added for an earlier
            // page never show up on a later one.
            mContentView = layoutInflater.inflate(layoutRes, null);
        } else {
            mContentView = null;
        }

        // Must run before measure and layout, since it sets texts, visibility and table rows that
        // change the measured sizes.
        initPages(context, mContentView, page, pages, numberOfPicturePages,
                checklistItems, pictures, driverTaskName, licenseName, trailerName,
                username, category_obu, special_check, start, stop, showImages, taskResult, maxItemsPerPage);

        if (mContentView != null) {
            // Measure, layout and draw run in this order because a view can only draw after layout
            // has given it a size; when no layout was inflated the page is finished blank.
            mContentView.measure(measuredWidth, measuredHeight);

            mContentView.layout(
                    0, 0, document_page.getCanvas().getWidth(),
                    document_page.getCanvas().getHeight());

            mContentView.draw(document_page.getCanvas());
        }
        // Each started page is finished here, before createPDFReport starts the next one.
        document.finishPage(document_page);
    }

    private static void initPages(Context context, View mContentView,
                                  int page, int pages, int numberPicturePages,
                                  ArrayList<ChecklistItem> checklistItems,
                                  List<Attachment> pictures,
                                  String driverTaskName, String licenseName,
                                  String trailerName, String remoteUsername, String category_obu,
                                  String special_check, Long start, Long stop,
                                  boolean showImages, DriverTaskResult taskResult,
                                  int maxItemsPerPage) {
        // With no context, view or checklist nothing is filled in and the page keeps the layout's
        // defaults.
        if (context == null || mContentView == null || checklistItems == null) {
            return;
        }
        // createPDFReport numbers pages from 1, so for its calls this block always runs; a page of
        // 0 would only get the footer.
        if (page != 0) {

            TextView taskname_tv = mContentView.findViewById(eu.ralvara.app.R.id.pdf_title);
            // The title is the translated task name, followed by the special check in parentheses
            // when one is given; a null name becomes empty.
            taskname_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);

            // set the taskname. If it is a special check the taskname will be
            // extendet with "(<specialcheck>)".
            taskname_tv.setText((driverTaskName != null ? driverTaskName : "") + (special_check != null ? (" (" + special_check + ")") : ""));

            final LinearLayout truckLayoutRow =
                    mContentView.findViewById(eu.ralvara.app.R.id.truck_wrapper);
            final LinearLayout trailerLayoutRow =
                    mContentView.findViewById(eu.ralvara.app.R.id.trailer_wrapper);
            final LinearLayout driverLayoutRow =
                    mContentView.findViewById(eu.ralvara.app.R.id.driver_wrapper);
            final TextView driverName =
                    mContentView.findViewById(eu.ralvara.app.R.id.driver_name);
            // Each optional header row (driver, truck, trailer, vehicle) is shown only when its
            // value is non-null and non-empty, and is otherwise set to GONE so it takes no space.
            driverName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);



            // set the username of the User who started the check
            if (remoteUsername != null && !remoteUsername.isEmpty()) {
                driverLayoutRow.setVisibility(View.VISIBLE);
                driverName.setText(remoteUsername);
            } else {
                driverLayoutRow.setVisibility(View.GONE);
            }

            // set the truck name
            TextView hint_truckname = mContentView.findViewById(eu.ralvara.app.R.id.headline_truck);
            hint_truckname.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);
            TextView truckname = mContentView.findViewById(eu.ralvara.app.R.id.truck_name);
            truckname.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);
            // The truck row shows licenseName, not the truckname argument of createPDFReport,
            // which only goes into the filename.
            if (licenseName != null && !licenseName.isEmpty()) {
                truckLayoutRow.setVisibility(View.VISIBLE);
                truckname.setText(licenseName);
            } else {
                truckLayoutRow.setVisibility(View.GONE);
            }

            TextView hint_trailername = mContentView.findViewById(eu.ralvara.app.R.id.headline_trailer);
            hint_trailername.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);
            TextView trailername = mContentView.findViewById(eu.ralvara.app.R.id.trailer_name);
            trailername.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);
            if (trailerName != null && !trailerName.isEmpty()) {
                trailerLayoutRow.setVisibility(View.VISIBLE);
                trailername.setText(trailerName);
            } else {
                trailerLayoutRow.setVisibility(View.GONE);
            }

            final LinearLayout obuLayoutRow =
                    mContentView.findViewById(eu.ralvara.app.R.id.vehicle_wrapper);
            final TextView hint_obu =
                    mContentView.findViewById(eu.ralvara.app.R.id.headline_vehicle);
            hint_obu.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);
            final TextView category_obu_tv =
                    mContentView.findViewById(eu.ralvara.app.R.id.vehicle_name);
            category_obu_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);
            if (category_obu != null && !category_obu.isEmpty()) {
                obuLayoutRow.setVisibility(View.VISIBLE);
                category_obu_tv.setText(category_obu);
            } else {
                obuLayoutRow.setVisibility(View.GONE);
            }

            final TextView hint_task_state = mContentView.findViewById(eu.ralvara.app.R.id.title_task_state);

            hint_task_state.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);

            final LinearLayout task_state_wrapper =
                    mContentView.findViewById(eu.ralvara.app.R.id.task_state_wrapper);

            final TextView task_state = mContentView.findViewById(eu.ralvara.app.R.id.task_state);

            task_state.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_HEADER);

            // The task result appears only on page 1; later pages hide that row.
            if (page == 1) {
                task_state_wrapper.setVisibility(View.VISIBLE);
                // A null result prints just a leading space, since translateDriverTaskResult
                // returns an empty string for it.
                task_state.setText(" " + translateDriverTaskResult(context, taskResult));
            } else {
                task_state_wrapper.setVisibility(View.GONE);
            }

            // Checklist Head and Checklist items will only be shown if Checklistitems are available.
            // Picture pages are always built.
            if (!checklistItems.isEmpty() || showImages) {
                // The table is built when there are checklist items or this is a photo page, so
                // photo pages appear even when the checklist is empty.
                buildTableWithChecklistItems(context, mContentView, checklistItems, pictures, page,
                        pages, numberPicturePages, showImages, maxItemsPerPage);
            }

            // Start time, duration and creation time appear only on the last page, which is a
            // photo page whenever attachments exist.
            if (page == pages) {
                if (start != null && stop != null) {

                    String formatedStart = null;

                    try{
                        // The Date is built from the epoch milliseconds in start; if formatting
                        // throws, the error is logged and the start and duration rows stay as laid
                        // out.
                        formatedStart = sdfDateAndTime.format(new Date(start));
                    }catch (Exception e){
                        Log.e(TAG, "Ungültiger Start-Timestamp: " + start, e);
                    }

                    if(formatedStart != null && !formatedStart.isEmpty()) {
                        final LinearLayout timestamp_start_wrapper =
                                mContentView.findViewById(eu.ralvara.app.R.id.timestamp_start_wrapper);
                        timestamp_start_wrapper.setVisibility(View.VISIBLE);

                        final TextView timestamp_start_hint =
                                mContentView.findViewById(eu.ralvara.app.R.id.hint_timestamp_start);
                        timestamp_start_hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                        final TextView timestamp_start_tv =
                                mContentView.findViewById(eu.ralvara.app.R.id.timestamp_start);
                        timestamp_start_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                        timestamp_start_tv.setText(" " + formatedStart);

                        final TextView duration_hint =
                                mContentView.findViewById(eu.ralvara.app.R.id.hint_duration);
                        duration_hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                        final LinearLayout duration_wrapper =
                                mContentView.findViewById(eu.ralvara.app.R.id.duration_wrapper);
                        duration_wrapper.setVisibility(View.VISIBLE);

                        final TextView duration_tv =
                                mContentView.findViewById(eu.ralvara.app.R.id.duration);
                        duration_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                        // duration in minutes
                        Long duration = calculateRoundedDuration(stop, start);
                        // Minutes between start and stop, rounded half up; when stop is before
                        // start this is null and the duration row stays visible with no value.
                        if (duration != null) {
                            duration_tv.setText(" " + duration + " " + context.getResources().getString(R.string.rlz_label_unit_minute));
                        }
                    }
                }

                final TextView timestamp_of_creation_hint =
                        mContentView.findViewById(eu.ralvara.app.R.id.hint_timestamp_of_creation);
                timestamp_of_creation_hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);

                final LinearLayout timestamp_creation_wrapper =
                        mContentView.findViewById(eu.ralvara.app.R.id.timestamp_creation_wrapper);
                timestamp_creation_wrapper.setVisibility(View.VISIBLE);

                final TextView timestamp_of_creation_tv =
                        mContentView.findViewById(eu.ralvara.app.R.id.timestamp_of_creation);
                timestamp_of_creation_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
                // The creation time is taken when this last page is filled, not from any argument.
                timestamp_of_creation_tv.setText(" " + getDateAndTime());
            }
        }
        // Footer sizes and the page number with the total are set on every page, outside the page
        // check above.
        final TextView number_of_page =
                mContentView.findViewById(eu.ralvara.app.R.id.nr_page);
        number_of_page.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        final TextView page_of =
                mContentView.findViewById(eu.ralvara.app.R.id.nr_page_total);
        page_of.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        final TextView text_last_page =
                mContentView.findViewById(eu.ralvara.app.R.id.footer_page);
        text_last_page.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        final TextView text_page_of =
                mContentView.findViewById(eu.ralvara.app.R.id.footer_page_of);
        text_page_of.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_FOOTER);

        // set the page number and the total number of pages
        number_of_page.setText(" " + page + " ");
        page_of.setText(" " + pages);
    }

    /**
     * Formats the current time with the shared formatter; initPages uses it for the last page's
     * creation stamp.
     */
    public static String getDateAndTime() {
        return sdfDateAndTime .format(new Date());
    }

    private static void buildTableWithChecklistItems(Context context,
                                                     View mContentView,
                                                     ArrayList<ChecklistItem> ciListAllTypes,
                                                     List<Attachment> pictures,
                                                     int page, int lastPage, int numberPicturePages,
                                                     boolean showImages, int maxItemsPerPage) {
        // Holds the number of the last checklist page, so picture pages are numbered from this
        // value plus one. Example: 4 pages with 2 picture pages give 2.
        int firstPicturePage = lastPage - numberPicturePages;
        if (!showImages) {
            // The last checklist page takes every remaining item, while earlier ones end at
            // maxItemsPerPage * page. Example with 30 items at 21 per page: page 1 covers indexes
            // 0 to 20, and page 2, the last checklist page, covers 21 to 29.
            int lastItem = (page == lastPage || page == firstPicturePage ||
                    ciListAllTypes.size() < maxItemsPerPage ?
                    ciListAllTypes.size() :
                    maxItemsPerPage * page);
            int startItem = (page == 1 ? 0 : maxItemsPerPage * (page - 1));

            // assemble the Checklistitems per page
            for (int i = startItem; i < lastItem; i++) {
                ChecklistItem currentCI = ciListAllTypes.get(i);
                // Rows go into the checklist_items table; if the layout lacks it, the rows are
                // built but never added.
                TableLayout checklist_TabLayout = mContentView.findViewById(eu.ralvara.app.R.id.checklist_items);
                TableRow checklist_TabRow = buildNewRow(context);
                // set the height of the row
                checklist_TabRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                // create first cell with the name of the checklist item
                TextView checklist_cellText_ciName = buildTextView(context, 1);

                // Item names are parsed as HTML, so markup in a name is rendered, and a null name
                // becomes empty.
                checklist_cellText_ciName.setText(Html.fromHtml(currentCI.getName() != null ? currentCI.getName() : ""));

                // Items with unique id mw_name or anh_name are drawn as section heads, with a bold
                // name and the table-head background colour.
                if (currentCI.getName() != null &&
                        (currentCI.getUniqueId().equals("mw_name") || currentCI.getUniqueId().equals("anh_name"))) {
                    checklist_cellText_ciName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    checklist_TabRow.setBackgroundColor(context.getResources()
                            .getColor(eu.ralvara.app.R.color.bg_table_head));
                }
                checklist_TabRow.addView(checklist_cellText_ciName);

                // create second cell with the value of the checklist item
                TextView checklist_cellText_cellVal = buildTextView(context, 2);
                // The text of the value cell depends on the item's value type.
                handleValueType(context, currentCI, checklist_cellText_cellVal);
                checklist_TabRow.addView(checklist_cellText_cellVal);

                // An empty spacer row after each item separates the entries in the table.
                TableRow checklist_TabRow_Space = buildNewRow(context);
                checklist_TabRow_Space.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                TextView checklist_cellSpace_cellVal = buildTextView(context, 0);
                checklist_TabRow_Space.addView(checklist_cellSpace_cellVal);

                if(checklist_TabLayout != null) {
                    // merge created row with the table
                    checklist_TabLayout.addView(checklist_TabRow);
                    // create space line
                    checklist_TabLayout.addView(checklist_TabRow_Space);
                }
            }
        } else {
            // Photo pages take two attachments each, counted from the first page after the
            // checklist. Example: with 2 as the last checklist page, page 3 gets indexes 0 and 1
            // and page 4 gets index 2.
            int startItem = (page == firstPicturePage + 1 ? 0 : (page - (firstPicturePage + 1)) * 2);
            // assemble the picuters
            if (pictures.size() > startItem) {
                // Stops at the end of the list, so the last photo page may hold a single photo.
                for (int i = startItem; i < pictures.size() &&
                        i < startItem + MAX_PICTURES_PER_PAGE; i++) {
                    Attachment currentPicture = pictures.get(i);
                    // Photo rows go into the pictures table; each photo adds a bold label row, an
                    // image row and a spacer row.
                    TableLayout checklist_TabLayout = mContentView.findViewById(eu.ralvara.app.R.id.pictures);
                    TableRow picture_TabRow = buildNewRow(context);
                    // set the height of the row
                    picture_TabRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                    // create first cell "photo text"
                    TextView picture_cellText_ciName = buildTextView(context, 1);
                    picture_cellText_ciName.setText(context.getResources().getString(R.string.photo));
                    picture_cellText_ciName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    picture_TabRow.addView(picture_cellText_ciName);

                    // create second row with the value of the picture item
                    TableRow picture_TabRow_pic = buildNewRow(context);
                    ImageView picture_imageView = new ImageView(context);

                    // Images are fixed at 250 by 250 canvas units, whatever their own size.
                    picture_imageView.setLayoutParams(new TableRow.LayoutParams(250, 250));
                    addPhotoContentToReport(picture_imageView, currentPicture);
                    picture_TabRow_pic.addView(picture_imageView);

                    TableRow checklist_TabRow_Space = buildNewRow(context);
                    checklist_TabRow_Space.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                    TextView checklist_cellSpace_cellVal = buildTextView(context, 0);
                    checklist_TabRow_Space.addView(checklist_cellSpace_cellVal);

                    if (checklist_TabLayout != null) {
                        checklist_TabLayout.addView(picture_TabRow);
                        checklist_TabLayout.addView(picture_TabRow_pic);
                        // create space line
                        checklist_TabLayout.addView(checklist_TabRow_Space);
                    }
                }
            }
        }
    }

    /**
     * Creates a list that contains all checklist items that are not pictures.
     *
     * @param checklistItems The list that can include some or all kind of checklist items
     *
     * @return List that only contains checklist items that are not pictures.
     */
    private static ArrayList<ChecklistItem> createCleanedChecklist(ArrayList<ChecklistItem> checklistItems) {
        ArrayList<ChecklistItem> cleanedChecklistItems = new ArrayList<>();
        for (ChecklistItem checklistItem : checklistItems) {
            // Order is kept, so page slicing follows the caller's item order.
            if (checklistItem.getValueType() != ChecklistItem.ValueType.PICTURE) {
                cleanedChecklistItems.add(checklistItem);
            }
        }
        return cleanedChecklistItems;
    }

    private static void handleValueType(Context context,
                                        ChecklistItem currentCI,
                                        TextView valueView) {
        if (currentCI != null) {
            final ChecklistItem.ValueType valueType = currentCI.getValueType();
            final String checklist_value = currentCI.getValue();
            // Dropdown values hold the options separated by commas, with the chosen one marked by
            // an asterisk; other types are shown as stored, as yes or no, or not at all.
            switch (valueType) {
                case DROPDOWN:
                case DROPDOWN_ADVANCED:
                    if (checklist_value != null) {
                        final String[] singleVals =
                                checklist_value.split(",");
                        for (int i = 0; i < singleVals.length; i++) {
                            // Each starred option overwrites the text, so the last one wins; for
                            // example "A,B*,C" shows B. The value is made bold when it equals the
                            // localized spinner_nok string.
                            if (singleVals[i].contains("*")) {
                                final String tmp = singleVals[i].replace("*", "");
                                valueView.setText(tmp);
                                if (tmp.equals(context.getString(R.string.spinner_nok))) {
                                    valueView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                }
                            }
                        }
                    }
                    break;
                case QUANTITY_ACTUAL:
                case INTEGER:
                case STRING:
                case STRING_ML:
                case DOUBLE:
                case DATE_TIME_PICKER:
                case DATE_PICKER_FUTURE:
                case DATE_PICKER:
                case DATE_TIME:
                case LECLERC_VEHICLE_NR:
                    // Plain types show the stored text, or a dash when no value is stored.
                    if (checklist_value != null) {
                        valueView.setText(checklist_value);
                    } else {
                        valueView.setText("-");
                    }
                    break;
                case BOOLEAN:
                    // Only the exact text true shows yes; any other non-null text shows no, and
                    // null leaves the cell empty.
                    if (checklist_value != null) {
                        final boolean isTrue =
                                checklist_value.equals("true") ? true : false;
                        valueView.setText(context.getResources().getString(isTrue ?
                                R.string.yes : R.string.no));
                    }
                    break;
                // Types not listed leave the cell empty.
                default:
            }
        }

    }

    private static TableRow buildNewRow(Context context) {
        // Rows get the dip padding on the left and right only.
        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        // space between cells in a row
        int colPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABLE_COL_PADDING_DIP, context.getResources().getDisplayMetrics())+0.5f);
        // The dip value is converted to pixels and rounded by adding 0.5 before truncation: 4 dip
        // at density 2.0 gives (int)(8 + 0.5) = 8.
        row.setPadding(colPadding,0,colPadding,0);
        return row;
    }

    /**
     * Builds a wrapping text cell in the body text size and colour; type picks its width as in
     * setTextViewWidth.
     */
    private static TextView buildTextView(Context context, int type) {
        TextView cellText = new TextView(context);
        cellText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXTSIZE_OF_VIEWS);
        cellText.setTextColor(context.getResources().getColor(eu.ralvara.app.R.color.text_dark_1));
        setTextViewWidth(cellText, type);
        // Multi-line with no line limit, so long names and values wrap instead of being cut off.
        cellText.setSingleLine(false);
        cellText.setMaxLines(Integer.MAX_VALUE);
        // space between cells in a cell
        int colPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABLE_COL_PADDING_DIP, context.getResources().getDisplayMetrics())+0.5f);
        cellText.setPadding(colPadding,0,colPadding,0);

        cellText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        return cellText;
    }

    private static void setTextViewWidth(TextView cellText, int type) {
        // Widths in pixels: type 0 for spacer cells gives 50, 1 for names 350, 2 for values 150,
        // and any other value falls back to 50. Name and value together take 500 of the 595-point
        // page width.
        switch (type) {
            case 0:
                cellText.setWidth(50);
                break;
            case 1:
                cellText.setWidth(350);
                break;
            case 2:
                cellText.setWidth(150);
                break;
            default:
                cellText.setWidth(50);
                break;
        }
    }

    private static void addPhotoContentToReport(ImageView imageView,
                                         Attachment attachment) {
        drawImage(attachment, imageView);
    }

    private static void drawImage(final Attachment img,
                                  final ImageView iView) {
        // The attachment's refId is used as a file name inside the files_cap folder, resolved from
        // the application instance rather than from a passed context.
        File fImg = FileAccessHelper.getFile(FileAccessHelper.getExternalFile(Application.getInstance(), null, "files_cap/"), img.getRefId());

        // A missing file is logged and the image cell stays empty, so the report still renders.
        if (fImg.exists()) {
            iView.setImageURI(Uri.parse(fImg.getAbsolutePath()));
        } else {
            Log.e(TAG, "Image file does not exist: " + img.getRefId());
        }
    }

    private static String translateDriverTaskResult(
            Context context,
            DriverTaskResult result) {
        // A null result gives an empty string, and any value outside the four listed cases gives
        // the localized unknown text.
        if (result == null) {
            return "";
        } else {
            switch (result) {
                case OK:
                    return context.getResources()
                            .getString(R.string.drvtask_task_state_ok);
                case NOK:
                    return context.getResources()
                            .getString(R.string.drvtask_task_state_nok);
                case WARNING:
                    return context.getResources()
                            .getString(R.string.drvtask_task_state_warning);
                case ALARM:
                    return context.getResources()
                            .getString(R.string.drvtask_task_state_alarm);
                default:
                    return context.getResources()
                            .getString(R.string.unknown);
            }
        }
    }

    private static String translateDriverTaskName(
            Context context,
            DriverTaskType type) {
        // Null gives an empty string, which also drops the name from the report filename; unlisted
        // types give the localized unknown text.
        if (type == null) {
            return "";
        } else {
            switch (type) {
                case DEPARTURE_CHECK:
                    return context.getResources()
                            .getString(R.string.departurecheck);
                case ARRIVAL_CHECK:
                    return context.getResources()
                            .getString(R.string.arrivalcheck);
                case REFUELING:
                    return context.getResources()
                            .getString(R.string.refuel);
                case DAMAGE_REPORT:
                    return context.getResources()
                            .getString(R.string.sl_app_tour_damage_report);
                case WASHING:
                    return context.getResources()
                            .getString(R.string.drvtask_lc_wp);
                default:
                    return context.getResources()
                            .getString(R.string.unknown);
            }
        }
    }

    /**
     * Returns the minutes from start to stop rounded half up, or null when either is null or stop
     * is earlier than start. Example: 90,000 ms is 1.5 minutes and rounds to 2; 89,000 ms is about
     * 1.48 and rounds to 1.
     */
    public static Long calculateRoundedDuration(Long stop, Long start){
        if (start != null && stop != null) {
            long diff = stop - start;
            if (diff < 0) {
                return null;
            } else {
                double diff_min = diff / 60000d;

                BigDecimal decimal = new BigDecimal(diff_min);
                decimal = decimal.setScale(0, RoundingMode.HALF_UP);
                return Long.valueOf(decimal.longValue());
            }
        } else {
            return null;
        }
    }
}
