/*
 * Shows the service's diagnostics in a RecyclerView and keeps them fresh by polling. onResume
 * sends one DIAGNOSTICS request. Each DiagnosticsEvent updates the adapter and, while the fragment
 * is resumed, schedules the next request on the list through Common.postDelayedUpdate. onStop
 * clears everything the list's handler holds under the DIAGNOSTICS type as token.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.DiagnosticsAdapter;
import eu.ralvara.app.event.DiagnosticsEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;

/**
 * The diagnostics the service reports (connection, asset, server, device), as key/value rows;
 * asked for again while the screen shows.
 */
public class DiagnosticsFragment extends EventBusFragment {

    /**
     * Seconds between two requests.
     */
    private static final int UPDATE_INTERVAL_SECS = 3;

    private RecyclerView mList;
    /**
     * Kept for the fragment's lifetime and attached to each new list created in onCreateView.
     */
    private final DiagnosticsAdapter mAdapter = new DiagnosticsAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnostics, container, false);
        mList = view.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mList.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.updateActionbarTitle(getActivity(), com.solmetor.lib_string_res.R.string.ab_title_diagnostics, true);
        sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DIAGNOSTICS, null)));
    }

    @Override
    public void onStop() {
        // getHandler is null while the list is not attached to a window, and then there is nothing
        // to remove.
        if (mList.getHandler() != null) {
            mList.getHandler().removeCallbacksAndMessages(RequestData.Type.DIAGNOSTICS);
        }
        super.onStop();
    }

    public void onEventMainThread(DiagnosticsEvent event) {
        mAdapter.update(event.getDiagnose());
        // An event arriving after onPause still updates the rows but schedules no further request,
        // so polling restarts only with the request of the next onResume.
        if (isResumed()) {
            Common.postDelayedUpdate(mList, new RequestData(RequestData.Type.DIAGNOSTICS, null), UPDATE_INTERVAL_SECS);
        }
    }
}
