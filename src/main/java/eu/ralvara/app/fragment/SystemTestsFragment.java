/*
 * Shows the available system tests in a spinner, lets the user start one test or all of them, and
 * logs their results in a scrolling list that can be saved to a file. onResume asks for test data.
 * Each SystemTestsEvent then copies its results onto the stored tests and calls updateUI, which
 * rebuilds the spinner and appends the results to the log. It then hands a new request for test
 * data back out. Spinner position 0 is the "Alle" entry, and position n stands for the test at
 * index n-1 in mTests. mInitDone is cleared on every resume, so the next updateUI with tests
 * selects position 0 and installs the spinner listener again.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.test.SystemTest;
import com.solmetor.app.android.core.test.SystemTestResult;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.SystemTestLogAdapter;
import eu.ralvara.app.event.SystemTestsEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SystemTestsFragment extends EventBusFragment
{
    public static String TAG = "sys_tests";
    private Button btn_run_tests;
    private ImageButton btn_precond;
    private Spinner spinner_tests;
    private CheckBox check_autoscroll;
    private TextView selected_test_description;
    private ImageButton btn_save_logs;
    private RecyclerView mLogRecyclerView;

    /**
     * Holds the first non-null test list that an event delivers; later events only set results on
     * its entries and never replace the list.
     */
    private ArrayList<SystemTest> mTests = null;
    /**
     * Spinner position, not a list index: 0 means all tests and n means mTests index n-1; it stays
     * -1 until updateUI first sees a test list.
     */
    private int mSelectedTest = -1;
    /**
     * Holds the latest results and the test index they apply to; when that index is in range, only
     * the first result is used, and it belongs to that one test.
     */
    private ArrayList<SystemTestResult> mNewTestResults = null;
    private int mOneResultIndex = -1;
    private SystemTestLogAdapter mLogAdapter;
    /**
     * While false, the next updateUI resets the selection to position 0 and attaches the spinner
     * listener; it is then set true so this happens once per resume.
     */
    private boolean mInitDone = false;

    public SystemTestsFragment() {
    }

    public static SystemTestsFragment newInstance()
    {
        return new SystemTestsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_system_tests, container, false);

        btn_run_tests = view.findViewById(R.id.btn_run_tests);
        if (btn_run_tests != null)
        {
            // Stays disabled until updateUI sees a non-empty test list.
            btn_run_tests.setEnabled(false);
            btn_run_tests.setOnClickListener(v -> onClickRunTests());
        }

        btn_precond = view.findViewById(R.id.btn_precond);
        if (btn_precond != null)
        {
            btn_precond.setOnClickListener(v -> onClickShowPreconditions());
        }

        spinner_tests = view.findViewById(R.id.spinner_tests);
        selected_test_description = view.findViewById(R.id.selected_test_description);

        check_autoscroll = view.findViewById(R.id.autoscroll);
        if (check_autoscroll != null)
        {
            // mLogAdapter is only assigned further down in this method, but it is set before the
            // view is returned, so it exists before the user can toggle the box.
            check_autoscroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    mLogAdapter.setAutoScrollState(isChecked);
                }
            });
        }

        btn_save_logs = view.findViewById(R.id.btn_save_logs);
        if (btn_save_logs != null)
        {
            btn_save_logs.setOnClickListener(v -> onClickSaveLogs());
        }

        mLogRecyclerView = view.findViewById(R.id.test_log);
        mLogAdapter = new SystemTestLogAdapter();
        mLogRecyclerView.setAdapter(mLogAdapter);

        // Must follow the adapter creation, because addLogLine does nothing while mLogAdapter is
        // null.
        addLogLine("a beginning is a very delicate time...");

        // On a first creation mTests is still null, so this only appends any stored results; a
        // recreated view gets its spinner rebuilt from the kept test list.
        updateUI();

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The reply callback of the request below is empty, so this fragment takes its test data
        // only from onEventMainThread.
        Common.updateActionbarTitle(getActivity(), "*System Tests");

        ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);

        ((eu.ralvara.app.activity.ServiceConnectedActivity) getActivity()).
            sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.SYSTEM_TESTS, Application.getInstance().getDriver().getUniqueId())), o -> {}, 30000);

        // Forces the next updateUI with tests to reselect position 0 and set up the spinner
        // listener again.
        mInitDone = false;
    }

    /**
     * Merges incoming results into mTests, refreshes the UI and passes on the next data request,
     * whether the event carried data or not.
     */
    public void onEventMainThread(SystemTestsEvent event)
    {
        if (event != null && event.getTestData() != null)
        {
            if (mTests == null)
            {
                mTests = event.getTestData().getTests();
            }

            // With no tests the count is 0, so neither result branch below can match and no result
            // is applied.
            int testCount = (mTests != null) ? mTests.size() : 0;

            mNewTestResults = event.getTestData().getResults();
            mOneResultIndex = event.getTestData().getOneResultIndex();

            if (mNewTestResults != null && mNewTestResults.size() > 0)
            {
                // Single-result case: for example, index 2 with five tests sets the first result
                // on mTests.get(2) only.
                if (mOneResultIndex >= 0 && mOneResultIndex < testCount)
                {
                    SystemTest systemTest = mTests.get(mOneResultIndex);
                    SystemTestResult result = mNewTestResults.get(0);
                    if (systemTest != null && result != null)
                    {
                        systemTest.setResult(result);
                    }
                }
                // todo: what if the list of results is out of sync with the list of tests ???
                else if (mNewTestResults.size() == testCount)
                {
                    // update all
                    for (int i=0; i<testCount; i++)
                    {
                        // Reached only when the result count equals the test count, so results are
                        // matched to tests by position.
                        SystemTest systemTest = mTests.get(i);
                        SystemTestResult result = mNewTestResults.get(i);
                        if (systemTest != null && result != null)
                        {
                            systemTest.setResult(result);
                        }
                    }
                }
            }
        }

        // Runs even for an empty or null event, which rebuilds the spinner from the tests kept so
        // far.
        updateUI();

        // Every received event hands a new SYSTEM_TESTS request to Common.postDelayedUpdate with
        // the value 30.
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.SYSTEM_TESTS, Application.getInstance().getDriver().getUniqueId()), 30);
    }

    /**
     * Turns the spinner position into an action string: position 0 becomes "BRING_ME_EVERYONE",
     * and position n becomes the index n-1 as text, so position 3 sends "2".
     */
    private void onClickRunTests()
    {
        String action = null;
        // The upper bound is inclusive because the extra "Alle" entry makes the spinner one longer
        // than mTests.
        if (mSelectedTest >= 0 && mTests != null && mSelectedTest <= mTests.size())
        {
            if (mSelectedTest == 0)
            {
                action = "BRING_ME_EVERYONE";
            }
            else
            {
                SystemTest systemTest = mTests.get(mSelectedTest -1);
                if (systemTest.isUiTest())
                {
                    // UI tests are run through a dialog
                    SystemTestUserTestDialog.newInstance(systemTest, mSelectedTest-1).show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    // UI tests return before the run button is disabled and send no action from
                    // here.
                    return;
                }
                else
                {
                    action = Integer.toString(mSelectedTest-1);
                }
            }
        }

        if (action != null)
        {
            if (btn_run_tests != null)
            {
                // The button stays disabled until a later updateUI finds a non-empty test list and
                // enables it again.
                btn_run_tests.setEnabled(false);
            }

            ((eu.ralvara.app.activity.ServiceConnectedActivity) getActivity()).
                sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.SYSTEM_TESTS, action, null, null, null, null)));
        }
    }

    private void onClickShowPreconditions()
    {
        // Starts above 0 because the "Alle" entry has no preconditions.
        if (mSelectedTest > 0 && mTests != null && mSelectedTest <= mTests.size())
        {
            SystemTest systemTest = mTests.get(mSelectedTest-1);
            String preconditions = systemTest.getPreconditions();

            // Shows the selected test's preconditions as the message; OK only closes the dialog.
            new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                .setMessage(preconditions)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        }
    }


    /**
     * Writes a start marker, the time stamp, every log entry and an end marker to a file. Only
     * after a successful write and close does it clear the log and start it again.
     */
    private void onClickSaveLogs()
    {
        ArrayList<String> logEntries = mLogAdapter.getLogEntries();

        // The stamp has minute resolution, so two saves in the same minute resolve to the same
        // file name; Locale.US keeps the digits ASCII.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
        String filename = "testlog_" + timestamp + ".log";

        boolean saved = false;
        FileOutputStream fOut = null;
        try
        {
            File folder = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
            File dir = FileAccessHelper.getFile(folder, "/idem_system_tests");

            File file = null;
            if (dir != null)
            {
                //Create Folder if not exist
                if (!dir.exists())
                {
                    dir.mkdirs();
                }

                file = FileAccessHelper.getFile(dir, filename);
            }

            if (file != null)
            {
                if (!file.exists()) //Create File if not exist
                {
                    file.createNewFile();
                }

                fOut = FileAccessHelper.getFileOutputStream(file.getAbsolutePath(), true);

                if (fOut != null)
                {
                    fOut.write("-start-of-log-".getBytes());
                    fOut.write("\n".getBytes());
                    fOut.write(("time logfile: " + timestamp + "\n").getBytes());
                    if (logEntries != null && logEntries.size() > 0)
                    {
                        for (String entry : logEntries)
                        {
                            fOut.write(entry.getBytes());
                            fOut.write("\n".getBytes());
                        }
                    }
                    fOut.write("\n-end-of-log-".getBytes());
                    fOut.write("\n".getBytes());
                    // Set only after every write has succeeded; an exception from any write skips
                    // this and leaves saved false.
                    saved = true;
                }
            }
        }
        catch (Exception e)
        {
            addLogLine("exception trying to write logs: " + e.getMessage());
        }
        finally
        {
            // Closing happens on both paths; a failed close turns saved back to false, so the
            // on-screen log is not cleared.
            if (fOut != null)
            {
                try
                {
                    fOut.close();
                } catch (Exception e)
                {
                    addLogLine("exception trying to close logfile: " + e.getMessage());
                    saved = false;
                }
            }
        }

        if (saved)
        {
            // Resets the log to the same opening line that onCreateView writes.
            mLogAdapter.clearLogItems();
            addLogLine("a beginning is a very delicate time...");

            String msg = "saved log to /idem_system_tests/" + filename;
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
        else
        {
            String msg = "FAILED saving log to /idem_system_tests/" + filename;
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps one line in a list because the adapter takes lists; before onCreateView has built the
     * adapter, the line is dropped.
     */
    private void addLogLine(String logLine)
    {
        if (mLogAdapter != null) {
            ArrayList<String> logEntries = new ArrayList<>();
            logEntries.add(logLine);
            mLogAdapter.addLogItems(logEntries);
        }
    }

    /**
     * Rebuilds the spinner from mTests and then appends the latest results to the log. It is
     * called from onCreateView and after every event, so both parts must tolerate null views and
     * data.
     */
    private void updateUI()
    {
        if (mTests != null && spinner_tests != null)
        {
            ArrayList<String> categories = new ArrayList<>();

            // An empty test list leaves the spinner empty and does not change the run button.
            if (mTests.size() > 0)
            {
                if (btn_run_tests != null)
                {
                    btn_run_tests.setEnabled(true);
                }
                // Position 0 is this entry, which is why test positions are offset by one
                // everywhere else.
                categories.add("Alle");

                for (SystemTest systemTest : mTests)
                {
                    String categoryName = systemTest != null ? systemTest.getId() : "-";
                    SystemTestResult lastResult = systemTest.getLastResult();
                    if (lastResult != null && lastResult.getResultState() != SystemTestResult.resultstate.TODO)
                    {
                        categoryName += "   " + lastResult.getResultState().toString();
                    }
                    categories.add(categoryName);
                }
            }

            // A new adapter is built on every call, so the selection below has to be restored
            // after each rebuild.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, categories);
            dataAdapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);

            spinner_tests.setAdapter(dataAdapter);
            // Restores the user's choice only after initialisation, and only while that position
            // still exists in the rebuilt list.
            if (mInitDone && mSelectedTest >= 0 && mSelectedTest < categories.size())
            {
                spinner_tests.setSelection(mSelectedTest);
            }

            if (!mInitDone)
            {
                spinner_tests.setSelection(0);
                mSelectedTest = 0;
                selected_test_description.setText("Gotta run them all.");
                btn_precond.setEnabled(false);
                mInitDone = true;

                spinner_tests.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // ignore same selection
                        if (position != mSelectedTest) {
                            // The position range again allows one past the last index because of
                            // the "Alle" entry.
                            if (position >= 0 && mTests != null && position <= mTests.size()) {
                                mSelectedTest = position;

                                if (selected_test_description != null) {
                                    if (mSelectedTest == 0) {
                                        selected_test_description.setText("Gotta run them all.");
                                        btn_precond.setEnabled(false);
                                    } else {
                                        SystemTest testDescription = mTests.get(mSelectedTest - 1);
                                        selected_test_description.setText(
                                                testDescription != null ? testDescription.getDescription() : "-");
                                        // The preconditions button is enabled only for tests that
                                        // have preconditions.
                                        btn_precond.setEnabled(testDescription.getPreconditions() != null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        }

        if (mNewTestResults != null && mLogAdapter != null)
        {
            ArrayList<String> logEntries = new ArrayList<>();
            if (mNewTestResults.size() == 1 && mOneResultIndex >= 0 && mOneResultIndex < mTests.size())
            {
                SystemTest systemTest = mTests.get(mOneResultIndex);
                SystemTestResult result = mNewTestResults.get(0);
                if (result != null && result.getResultState() != SystemTestResult.resultstate.TODO)
                {
                    logEntries.add("\n" + result.getMessage());
                    logEntries.add("Test:" + systemTest.getId() + " - Result:" + result.getResultState().toString());
                }
            }
            // todo: what if the list of results is out of sync with the list of tests ???
            else if (mTests != null && mNewTestResults.size() == mTests.size())
            {
                // Walks both lists in step, so result i is logged against test i.
                int i=0;
                for (SystemTestResult result: mNewTestResults)
                {
                    SystemTest systemTest = mTests.get(i++);
                    if (result != null && systemTest != null)
                    {
                        logEntries.add("\n" + result.getMessage());
                        logEntries.add("Test:" + systemTest.getId() + " - Result:" + result.getResultState().toString());
                    }
                }
            }
            // Called even when no entries were collected, and on every updateUI call, so the same
            // stored results are appended again with each refresh.
            mLogAdapter.addLogItems(logEntries);
        }
    }
}
