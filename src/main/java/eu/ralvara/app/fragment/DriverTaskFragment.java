/*
 * Screen for one Task passed in the arguments. onStart sets the action bar title and builds a
 * TaskViewHolder, always expanded, into the task container. A TaskEvent for the same unique id
 * replaces the task and rebuilds the holder, keeping its expanded or collapsed state. Every
 * rebuild also relists the PDF reports of the report folder, newest first, into a
 * DocumentsAdapter, and shows the no-reports text when there are none. Barcode scans go to
 * StopFragment.takeScannedBarcode for the current holder.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetor.app.android.core.helper.FileAccessHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.DocumentsAdapter;
import eu.ralvara.app.adapter.TaskViewHolder;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.event.TaskEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Document;
import eu.ralvara.common.model.Task;

/**
 * One driver task (departure check, washing, damage report, ...) worked in a TaskViewHolder, with
 * the PDF reports the finished tasks left (newest first); a tap on a report opens it.
 */
public class DriverTaskFragment extends EventBusFragment {

    /**
     * Whether the task shows expanded: as the user left it, or expanded or collapsed.
     */
    public enum ExpansionState {
        /**
         * AGNOSTIC keeps the state of the previous holder, and counts as collapsed when there was
         * none.
         */
        AGNOSTIC, EXPAND, COLLAPSE
    }

    /** where the driver task reports are written (below the app's external files) */
    private static final String REPORT_PATH = "files_cap";
    private static final String ARG_TASK = "task";

    /**
     * Replaced by each matching TaskEvent, so it can differ from the task in the arguments.
     */
    private Task mTask;
    private LinearLayout mTaskView;
    private TaskViewHolder mTaskViewHolder;
    private RecyclerView mReportsView;
    private TextView mNoReportsView;

    public static DriverTaskFragment newInstance(Task task) {
        DriverTaskFragment fragment = new DriverTaskFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TASK, task);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTask = (Task) getArguments().getSerializable(ARG_TASK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_tasks, container, false);
        mTaskView = view.findViewById(R.id.task);
        mReportsView = view.findViewById(R.id.documents);
        mReportsView.setLayoutManager(new LinearLayoutManager(getContext()));
        mNoReportsView = view.findViewById(R.id.doc_error);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mTask != null) {
            Common.updateActionbarTitle(getActivity(), mTask.getTaskHighlightName() != null ? mTask.getTaskHighlightName() : mTask.getName());
        }
        // Each start rebuilds the task expanded, whatever state the user left it in.
        updateUI(ExpansionState.EXPAND);
    }

    /**
     * Takes over the update of this task, keeping it expanded or collapsed as it was.
     */
    public void onEventMainThread(TaskEvent event) {
        // Updates for other tasks are ignored; tasks are matched by unique id, not by object
        // identity.
        if (mTask != null && event.getTask() != null && mTask.getUniqueId().equals(event.getTask().getUniqueId())) {
            mTask = event.getTask();
            updateUI(ExpansionState.AGNOSTIC);
        }
    }

    /**
     * A scan a barcode checklist item of the task asked for becomes its value.
     */
    public void onEventMainThread(BarcodeScannedEvent event) {
        if (mTaskViewHolder != null) {
            StopFragment.takeScannedBarcode((ServiceConnectedActivity) getActivity(), mTaskViewHolder, event.getBarcode());
        }
    }

    private void updateUI(ExpansionState expansionState) {
        // Before onCreateView, or without a task, there is nothing to build.
        if (mTask == null || mTaskView == null) {
            return;
        }
        // Read before the old holder is deactivated, because under AGNOSTIC its state decides the
        // state of the new one.
        boolean wasExpanded = mTaskViewHolder != null && !mTaskViewHolder.isCollapsed();
        if (mTaskViewHolder != null) {
            mTaskViewHolder.deactivate();
        }
        mTaskViewHolder = new TaskViewHolder(Application.getInstance().getDriver().getTasks(), mTaskView, mTask, null, null,
                true, false, false, null, false, null, false);
        // EXPAND, or AGNOSTIC with the old holder expanded, clicks the header once; COLLAPSE and
        // every other case leave the new holder as it was built.
        if (expansionState == ExpansionState.EXPAND || (expansionState == ExpansionState.AGNOSTIC && wasExpanded)) {
            mTaskViewHolder.onHeaderClick();
        }
        // The old view is removed before the new one is added, so the container holds exactly one
        // task view.
        mTaskView.removeAllViews();
        mTaskView.addView(mTaskViewHolder.getView());
        updateReports();
    }

    private void updateReports() {
        ArrayList<Document> reports = new ArrayList<>();
        File[] files = FileAccessHelper.getExternalFile(Application.getInstance().getAndroidApp(), null, REPORT_PATH)
                .listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
        // listFiles returns null when the folder is missing or unreadable; the list then stays
        // empty and the no-reports text shows.
        if (files != null) {
            // Comparing f2 before f1 sorts by descending modification time.
            Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
            for (File file : files) {
                reports.add(new Document(file.getName()));
            }
        }
        mReportsView.setAdapter(new DocumentsAdapter(getContext(), reports, REPORT_PATH, true));
        mNoReportsView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
