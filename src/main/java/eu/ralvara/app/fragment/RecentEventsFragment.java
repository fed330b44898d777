/*
 * Lists the driver's recent events through a DashboardEventsAdapter. The adapter is built only if
 * a driver exists when the view is created. Each DriverUpdatedEvent invalidates the adapter so it
 * refreshes. On resume the fragment sets the title and turns off the drawer indicator on the
 * hosting ServiceConnectedActivity.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.DashboardEventsAdapter;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.helper.Common;

/**
 * All recent events of the driver (the dashboard shows only the newest ones).
 */
public class RecentEventsFragment extends EventBusFragment {

    /**
     * Stays null when no driver was logged in at onCreateView; the list then has no adapter and
     * events are ignored.
     */
    private DashboardEventsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_events, container, false);
        RecyclerView list = view.findViewById(R.id.recent_events);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        if (Application.getInstance().getDriver() != null) {
            mAdapter = new DashboardEventsAdapter(getActivity());
            list.setAdapter(mAdapter);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is a ServiceConnectedActivity; the null check covers a
        // fragment that is no longer attached.
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        if (activity != null) {
            Common.updateActionbarTitle(activity, com.solmetor.lib_string_res.R.string.recent_events);
            activity.setDrawerIndicatorEnabled(false);
        }
    }

    public void onEventMainThread(DriverUpdatedEvent event) {
        if (mAdapter != null && Application.getInstance().getDriver() != null) {
            // Invalidation is skipped when the driver has since gone, even though the adapter
            // exists.
            mAdapter.invalidate();
        }
    }
}
