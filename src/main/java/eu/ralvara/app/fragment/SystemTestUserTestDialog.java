/*
 * Shows one system test in a dialog, lets the user run it, and records the outcome. The user can
 * then mark it OK or failed, and each outcome is sent to the hosting activity as a driver-action
 * message. Results come from running the test directly, or from SystemTestsEvent and
 * SystemTestPhotoTakenEvent posted on the EventBus. Every path ends in updateUI, which rebuilds
 * the view state from mTest, mResult and mImage2Display. Advanced tests branch by test id into a
 * scanner, a camera capture or a PDF report. The camera file is kept in a static field between the
 * capture intent and the photo event.
 */
package eu.ralvara.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.app.android.core.test.SystemTest;
import com.solmetor.app.android.core.test.SystemTestResult;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.SystemTestPhotoTakenEvent;
import eu.ralvara.app.event.SystemTestsEvent;
import eu.ralvara.app.helper.Base64RequestHandler;
import eu.ralvara.app.helper.CameraPermissionHelper;
import eu.ralvara.app.helper.PhotoCompressHelper;
import eu.ralvara.app.helper.ScanViewHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog showing results of a single systemtest
 */
public class SystemTestUserTestDialog extends DialogFragment implements ScanViewHelper.ScanViewCallback {

    public static final String TAG = "SystemTestDlg";
    /**
     * Appended on a new line to the result message when the user gives a verdict, so the sent
     * message shows the verdict came from the user.
     */
    private static final String USER_RESULT_OK_MSG     = "user set result:ok";
    private static final String USER_RESULT_NOK_MSG    = "user set result:failed";

    /**
     * Test on display; null when the no-argument constructor is used, in which case updateUI
     * disables all three action buttons.
     */
    private SystemTest mTest;
    /**
     * Sent as text with every result and compared with the index of incoming one-result events.
     * The value -1 from the no-argument constructor makes runAdvancedUiTest return early and
     * matches no event, since events need an index of at least 0.
     */
    private int mTestIndex;
    /**
     * Latest result; null until the test is run or a matching event arrives. While null, updateUI
     * hides the verdict buttons.
     */
    private SystemTestResult mResult;

    // Views
    private Button btn_run_test;
    private Button btn_test_ok;
    private Button btn_test_failed;
    TextView tv_test_name;
    TextView tv_test_description;
    TextView tv_test_precond;
    TextView tv_test_result_msg;
    private ImageView mImageView;

    /**
     * Absolute path of the captured photo to show; it is set only after background scaling
     * finishes.
     */
    private String  mImage2Display = null;

    /**
     * Target file for the camera capture, set just before the camera intent starts and read when
     * SystemTestPhotoTakenEvent arrives. Because it is static, every instance of the dialog sees
     * the same value.
     */
    private static File advancedTestRequestedFile;

    /**
     * Public no-argument constructor for the fragment framework; it leaves no test and index -1.
     */
    public SystemTestUserTestDialog() {
        this(null, -1);
    }

    public SystemTestUserTestDialog(SystemTest test, int idx) {
        mTest = test;
        mTestIndex = idx;
        mResult = null;
    }

    public static SystemTestUserTestDialog newInstance(SystemTest test, int idx) {
        return new SystemTestUserTestDialog(test, idx);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the onEventMainThread handlers receive
        // events for the whole lifetime of the fragment.
        EventBus.getDefault().register(this);
        setCancelable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity container = getActivity();
        // Without an activity there is nothing to inflate into, so the default dialog is returned
        // with no content and no listeners.
        if (container == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        View content = View.inflate(container, R.layout.dialog_system_test, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(container, R.style.AlertDialogStyleDiag);
        // The inflated layout is the whole dialog view; its close button leads to onClose, which
        // also runs the cleanup for advanced tests.
        builder.setView(content).setCancelable(false);
        AlertDialog dialog = builder.create();

        // Views are cached in fields for updateUI, and each button is wired only if the layout
        // contains it.
        if (content != null) {
            tv_test_name = content.findViewById(R.id.test_name);
            tv_test_description = content.findViewById(R.id.test_description);
            tv_test_precond = content.findViewById(R.id.test_precond);
            tv_test_result_msg = content.findViewById(R.id.test_result_msg);
            mImageView = content.findViewById(R.id.image);

            btn_run_test = content.findViewById(R.id.btn_run_test);
            btn_test_ok = content.findViewById(R.id.btn_test_ok);
            btn_test_failed = content.findViewById(R.id.btn_test_failed);
            Button btn_close = content.findViewById(R.id.btn_close);

            if (btn_run_test != null) {
                btn_run_test.setOnClickListener(this::onRunTest);
            }
            if (btn_test_ok != null) {
                btn_test_ok.setOnClickListener(this::onTestOk);
            }
            if (btn_test_failed != null) {
                btn_test_failed.setOnClickListener(this::onTestFailed);
            }
            if (btn_close != null) {
                btn_close.setOnClickListener(this::onClose);
            }

            // First refresh after the views are bound, so the initial state reflects the test and
            // any existing result.
            updateUI();
        }

        return dialog;
    }

    /**
     * Recomputes all view state from mTest, mResult and mImage2Display, and is called after every
     * change. Without a UI test, the run, OK and failed buttons are disabled. Otherwise the text
     * is filled in and the verdict buttons follow the result state.
     */
    private void updateUI() {
        if ((mTest == null) || (!mTest.isUiTest())) {
            // no test specified for display or no UI-driven test requested
            if ((btn_run_test != null) && (btn_test_ok != null) && (btn_test_failed != null)) {
                btn_run_test.setEnabled(false);
                btn_test_ok.setEnabled(false);
                btn_test_failed.setEnabled(false);
            }
        } else {
            // hier actual UI handling for UI-driven test values...
            tv_test_name.setText(mTest.getId());
            tv_test_description.setText(mTest.getDescription());
            if (!StringUtils.isEmpty(mTest.getPreconditions())) {
                // The precondition line is shown with its prefix only when the text is not empty;
                // otherwise GONE removes it from the layout.
                tv_test_precond.setText("Vorbereitung: " + mTest.getPreconditions());
                tv_test_precond.setVisibility(View.VISIBLE);
            } else {
                tv_test_precond.setVisibility(View.GONE);
            }

            if (btn_run_test != null) {
                btn_run_test.setEnabled(true);
            }
            if ((btn_test_ok != null) && (btn_test_failed != null) && (tv_test_result_msg != null)) {
                if (mResult != null) {
                    // we have a previous result, what to do?
                    if (!StringUtils.isEmpty(mResult.getMessage())) {
                        // display any existing message
                        tv_test_result_msg.setText(mResult.getMessage());
                    }
                    if (mResult.getResultState() == SystemTestResult.resultstate.TODO) {
                        // actual state still TODO: the user decides on the result,
                        // so enable both buttons
                        btn_test_ok.setVisibility(View.VISIBLE);
                        btn_test_ok.setEnabled(true);
                        btn_test_failed.setVisibility(View.VISIBLE);
                        btn_test_failed.setEnabled(true);
                    } else {
                        // result is already OK or NOK
                        if (mResult.getResultState() == SystemTestResult.resultstate.OK) {
                            btn_test_ok.setVisibility(View.VISIBLE);
                            btn_test_failed.setVisibility(View.INVISIBLE);
                        } else {
                            btn_test_ok.setVisibility(View.INVISIBLE);
                            btn_test_failed.setVisibility(View.VISIBLE);
                        }
                        // no need to enable buttons anymore
                        btn_test_ok.setEnabled(false);
                        btn_test_failed.setEnabled(false);
                    }
                } else {
                    // no result yet, no buttons to display
                    btn_test_ok.setVisibility(View.INVISIBLE);
                    btn_test_failed.setVisibility(View.INVISIBLE);
                }
            }
            displayTestImage();
        }
    }

    private void updateTestResult() {
        // do not send results for test="ToDo"
        // always && advancedUItests
        if ((mResult.getResultState() != SystemTestResult.resultstate.TODO) || (mTest.isAdvancedUiTest())) {
            ServiceConnectedActivity act = (ServiceConnectedActivity) getActivity();
            if (act != null) {
                // The message carries the driver's unique id, the action type, a fixed string, the
                // test index as text, the state name and the result message.
                act.sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.SYSTEM_TESTS, "FINE_ILLDOITMYSELF", Integer.toString(mTestIndex), mResult.getResultState().toString(), null, mResult.getMessage())));
            }
        }
    }

    /**
     * Starts the extra step of an advanced test, chosen by test id. It returns early without a
     * test or with a negative index, and an unknown id does nothing.
     */
    private void runAdvancedUiTest() {
        if ((mTest == null) || (mTestIndex < 0)) {
            return;
        }
        if (mTest.isAdvancedUiTest()) {
            FragmentActivity container = getActivity();
            if (container == null) {
                return;
            }
            if ("ScanSensorId".equals(mTest.getId())) {
                // This dialog is the scan callback, so results come back through onScanResult with
                // the given scan id.
                ScanViewHelper.openScanView(getActivity(), this, "systest_scansensorid", ScanViewHelper.ScanMode.TEXT_TPMS_SENSOR_IDEM);
            } else if ("ScanCode".equals(mTest.getId())) {
                ScanViewHelper.openScanView(getActivity(), this, "systest_scancode", ScanViewHelper.ScanMode.CODE);
            } else if ("ScanOcr".equals(mTest.getId())) {
                ScanViewHelper.openScanView(getActivity(), this, "systest_scanocr", ScanViewHelper.ScanMode.TEXT);
            } else if ("CaptureImage".equals(mTest.getId())) {
                // take a picture if camera permission is granted, otherwise request it
                if (CameraPermissionHelper.isCameraPermissionGranted(getActivity())) {
                    // The photo directory sits under the app's external files directory and is
                    // created when it is missing.
                    File mDirectory = new File(Application.getInstance().getExternalFilesDir(null), "files_cap/");
                    if (!mDirectory.exists()) {
                        mDirectory.mkdirs();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                    // File names are built from the pattern year, month, day, hour, minute,
                    // second. The prefix SystemTestImage_ is the one onDismissAdvancedUiTest
                    // passes to deleteFiles.
                    advancedTestRequestedFile = new File(mDirectory, "SystemTestImage_" + sdf.format(new Date()) + ".jpg");

                    // The camera app writes to this FileProvider URI through EXTRA_OUTPUT. The
                    // activity receives the result; this dialog reacts to the photo only in its
                    // SystemTestPhotoTakenEvent handler.
                    Uri photoURI = FileProvider.getUriForFile(container, container.getApplicationContext().getPackageName() + ".fileProvider", advancedTestRequestedFile);
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    container.startActivityForResult(takePictureIntent, Application.Requests.TAKE_SYSTEMTEST_PICTURE);
                } else {
                    // Nothing here retries the capture after the permission request; the test has
                    // to be run again.
                    CameraPermissionHelper.grantMissingPermission(getActivity());
                }
            } else if ("CreatePdf".equals(mTest.getId())) {
                // createPDFReport must come first, because showPDFContent builds its path from the
                // file name it stores.
                TemperatureLogReportHelperTest helper = new TemperatureLogReportHelperTest();
                helper.createPDFReport(container);
                helper.showPDFContent(container);
            }
        }
    }

    /**
     * Asks the component registered as "FiSeMgr" to delete files by the captured-image prefix;
     * does nothing if that component is absent.
     */
    private void onDismissAdvancedUiTest() {
        // delete files for our FISEMGR...
        IFileSendMgr fisemgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        if (fisemgr != null) {
            fisemgr.deleteFiles("SystemTestImage_");
        }

    }

    private void runActualTest() {
        if ((mTest != null)) {
            // mResult has to be assigned before updateTestResult reads it; advanced tests then
            // start their extra step after the first result is sent.
            mResult = mTest.runUiTest(getActivity());

            // set new test result values
            updateTestResult();

            if (mTest.isAdvancedUiTest()) {
                runAdvancedUiTest();
            }
        }
    }

    // User interaction part
    private void onRunTest(View v) {
        runActualTest();
        updateUI();
    }

    /**
     * Overrides the state with OK and appends the user line to the message. For example, "x"
     * becomes "x\nuser set result:ok", and an empty message becomes just "user set result:ok".
     * Without a result, it only refreshes the view.
     */
    private void onTestOk(View v) {
        if (mResult != null) {
            mResult.setValue(SystemTestResult.resultstate.OK);
            String msg = mResult.getMessage();
            mResult.setMessage(((!StringUtils.isEmpty(msg)) ? (msg + "\n") : "") + USER_RESULT_OK_MSG);
            updateTestResult();
        }
        updateUI();
    }
    /**
     * Mirror of onTestOk for NOK, using the failed text.
     */
    private void onTestFailed(View v) {
        if (mResult != null) {
            mResult.setValue(SystemTestResult.resultstate.NOK);
            String msg = mResult.getMessage();
            mResult.setMessage(((!StringUtils.isEmpty(msg)) ? (msg + "\n") : "") + USER_RESULT_NOK_MSG);
            updateTestResult();
        }
        updateUI();
    }
    /**
     * Deletes the captured files for advanced tests, then closes the dialog.
     */
    private void onClose(View v) {
        if ((mTest != null) && (mTest.isAdvancedUiTest())) {
            onDismissAdvancedUiTest();
        }
        dismiss();
    }

    /**
     * Delivered on the main thread. A result is taken only when the event holds exactly one result
     * whose index equals mTestIndex. For example, index 3 with mTestIndex 3 replaces mResult,
     * while mTestIndex 2 ignores it. The view is refreshed in every case.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(SystemTestsEvent event) {
        // if there is just one result inside and its index equals mTestIndex: this is our new result!
        if ((event != null) && (event.getTestData() != null)) {
            ArrayList<SystemTestResult> list = event.getTestData().getResults();
            int idx = event.getTestData().getOneResultIndex();
            if ((list != null) && (list.size() == 1) && (idx >= 0)) {
                if (idx == mTestIndex) {
                    mResult = list.get(0);
                }

            }
        }
        updateUI();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(SystemTestPhotoTakenEvent event) {
        // scale image, if any
        if ((event != null) && (event.resultCode == Activity.RESULT_OK) && (advancedTestRequestedFile != null)) {
            final File  file2Display = advancedTestRequestedFile;
            // Cleared so the path is set only once scaling of this file finishes.
            mImage2Display = null;

            AsyncTask<File, Integer, String> imageScaler = new AsyncTask<File, Integer, String>() {

                @Override
                protected String doInBackground(File... file) {
                    // Scaling runs off the main thread; the returned string is not used, and
                    // onPostExecute, back on the main thread, shows the file's own path.
                    return PhotoCompressHelper.executePhotoScalingTask(file[0]);
                }

                @Override
                protected void onPostExecute(String result) {
                    mImage2Display = file2Display.getAbsolutePath();
                    updateUI();
                }
            };

            imageScaler.execute(file2Display);

        } else {
            updateUI();
        }
    }

    private void displayTestImage() {
        if (mImageView != null) {
            final Context ctx = getContext();
            if ((mImage2Display != null) && (mImage2Display.length() > 0) && (ctx != null)) {
                mImageView.setVisibility(View.VISIBLE);
                Picasso.Builder builder = new Picasso.Builder(ctx);
                builder.addRequestHandler(new Base64RequestHandler());
                Picasso pic = builder.build();
                pic.load("file://" + mImage2Display).placeholder(android.R.drawable.ic_menu_gallery).error(android.R.drawable.ic_menu_close_clear_cancel).into(mImageView);
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = FileAccessHelper.getFile(mImage2Display);
                        // The FileProvider URI with a read grant lets an external viewer open the
                        // private file.
                        Uri photoURI = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".fileProvider", file);
                        intent.setDataAndType(photoURI, "image/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The viewer starts only if some activity can handle the intent; otherwise
                        // the tap does nothing.
                        if (intent.resolveActivity(mImageView.getContext().getPackageManager()) != null) {
                            mImageView.getContext().startActivity(intent);
                        }
                    }
                });
            } else {
                mImageView.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onScanResult(String scanId, String result) {
        String msg = mResult.getMessage();
        mResult.setMessage(((!StringUtils.isEmpty(msg)) ? (msg + "\n") : "") + "Scan result: " + result);
        updateTestResult();
    }

    @Override
    public void onScanAborted(String scanId) {
        // no action here
    }

    /**
     * Renders a single-page PDF from a layout in its no-data form, writes it to a subfolder of the
     * public Documents directory, and opens it in a viewer.
     */
    public class TemperatureLogReportHelperTest {

        String mPdfFileName;
        Context mContext;

        /**
         * Returns null only when writing throws IOException; in every other branch it returns the
         * file name.
         */
        public String createPDFReport(Context context) {
            mContext = context;

            final PdfDocument pdfDocument = new PdfDocument();
            // The page is 842 wide and 595 high, numbered 1.
            final PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(842, 595, 1).create();
            final PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            final int pageWidth = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getWidth(), 1073741824);
            final int pageHeight = View.MeasureSpec.makeMeasureSpec(page.getCanvas().getHeight(), 1073741824);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService("layout_inflater");
            View pageView = inflater.inflate(R.layout.templog_report_pdf_page, (ViewGroup) null);

            // The layout must be prepared, then measured, laid out and drawn onto the page canvas,
            // all before finishPage.
            createEmptyPage(pageView);

            pageView.measure(pageWidth, pageHeight);
            pageView.layout(0, 0, page.getCanvas().getWidth(), page.getCanvas().getHeight());
            pageView.draw(page.getCanvas());
            pdfDocument.finishPage(page);

            mPdfFileName = "Temperaturverlauf_SYSTEMTEST.pdf";

            if (isExternalStorageWritable()) {
                // On SDK 30 and later the permission check is skipped; below that,
                // WRITE_EXTERNAL_STORAGE must be granted.
                if (Build.VERSION.SDK_INT >= 30 || ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("CreatePDF", "Permission for writing external storage set");
                    try {
                        File exportDir = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
                        exportDir = FileAccessHelper.getFile(exportDir, "idem_temperature");
                        if (!exportDir.exists()) {
                            exportDir.mkdirs();
                        }
                        File file = FileAccessHelper.getFile(exportDir, mPdfFileName);

                        if (file.exists()) {
                            // A failed delete is only logged; the stream below is opened with
                            // append false anyway.
                            boolean deleted = file.delete();

                            if (!deleted) {
                                Log.d("CreatePDF", "Error deleting existing file");
                            }
                        }

                        FileOutputStream outputStream = FileAccessHelper.getFileOutputStream(file.getPath(), false);
                        // The finally block closes the stream even if writeTo throws, and the
                        // document is closed on every branch.
                        try {
                            pdfDocument.writeTo(outputStream);
                        } finally {
                            outputStream.close();
                        }
                        pdfDocument.close();
                    } catch (IOException e) {
                        Log.e("CreatePDF", "Error generating file", e);
                        pdfDocument.close();
                        return null;
                    }

                } else {
                    Log.e("CreatePDF", "No permission for writing external storage set");
                    pdfDocument.close();

                }
            } else {
                Log.e("CreatePDF", "No external storage available to read and write");
                pdfDocument.close();
            }
            return mPdfFileName;
        }

        /**
         * Shows the no-data text and hides the table, so the report is rendered without rows.
         */
        private void createEmptyPage(View pageView) {
            TextView noTempData  = pageView.findViewById(R.id.no_tempdata);
            TableLayout table = pageView.findViewById(R.id.table);

            noTempData.setVisibility(View.VISIBLE);
            table.setVisibility(View.GONE);
        }

        private boolean isExternalStorageWritable() {
            // True only for the read-write mounted state, not for a read-only mount.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        public void showPDFContent(Context context) {
            File exportDir = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
            File file = FileAccessHelper.getFile(exportDir, "idem_temperature/" + mPdfFileName);

            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", file);

            boolean showPDFContentSuccessful = IntentHelper.startContentShareActivity(context, Intent.ACTION_VIEW, uri, "application/pdf");

            if (!showPDFContentSuccessful) {
                Toast.makeText(context, context.getResources().getString(com.solmetor.lib_string_res.R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
            }
        }
    }
}
