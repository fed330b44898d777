/*
 * Shows the truck box configuration report from the service, with a progress view until the report
 * arrives. onCreate sends a DEVRPTUI request. A DeviceConfigReportEvent stores the report and
 * redraws, and a DeviceConfigReportUpdatedEvent asks again. Here, only the visibility of the
 * progress and content views depends on the report.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DeviceConfigReportEvent;
import eu.ralvara.app.event.DeviceConfigReportUpdatedEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

/**
 * Report of the truck box configuration: asks the service for it (DEVRPTUI) and shows it once it
 * has come, again after the service reports it updated.
 */
public class TruckBoxConfigReportFragment extends EventBusFragment {
    private ContentLoadingProgressBar mProgressView;
    private View mContentView;
    private DeviceConfigReport mReport;

    public static TruckBoxConfigReportFragment newInstance() {
        return new TruckBoxConfigReportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestReport();
    }

    private void requestReport() {
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        // Nothing is sent without an attached activity. The reply callback does nothing, since the
        // report arrives as a DeviceConfigReportEvent.
        if (activity != null)
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVRPTUI, null)), message -> {}, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_truckboxconfig_report, container, false);
        mProgressView = view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        updateUI();
        return view;
    }

    public void onEventMainThread(DeviceConfigReportEvent event) {
        // A null report puts the progress view back.
        mReport = event.getReport();
        updateUI();
    }

    public void onEventMainThread(DeviceConfigReportUpdatedEvent event) {
        // The current report stays shown until the new one arrives.
        requestReport();
    }

    private void updateUI() {
        // Before onCreateView the report is only stored; onCreateView then draws it.
        if (mContentView == null)
            return;
        // Uses plain visibility rather than show or hide, so the progress bar's show delay does
        // not apply.
        mProgressView.setVisibility(mReport == null ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(mReport == null ? View.GONE : View.VISIBLE);
    }
}
