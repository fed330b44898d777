/*
 * Lists the logged-in driver's eco ranking. Each time the fragment resumes, it sets the action bar
 * title, turns off the drawer indicator and asks the service for ECO_RESPONSE for that driver.
 * Each EcoresponseEvent then replaces the adapter's rows.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.EcoAdapter;
import eu.ralvara.app.event.EcoresponseEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;

/**
 * The eco ranking of the driver, one row per rated parameter.
 */
public class EcoResponseFragment extends EventBusFragment {

    /**
     * Kept for the fragment's lifetime and attached to each new list created in onCreateView.
     */
    private final EcoAdapter mAdapter = new EcoAdapter();

    public static EcoResponseFragment newInstance() {
        return new EcoResponseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecoresponse, container, false);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        list.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        // getActivity() is null once the fragment is detached, and then nothing is requested.
        if (activity != null) {
            Common.updateActionbarTitle(activity, com.solmetor.lib_string_res.R.string.ab_title_ecoresponse);
            activity.setDrawerIndicatorEnabled(false);
            // No response listener is passed here; the rows are filled from the EcoresponseEvent
            // handled below.
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.ECO_RESPONSE,
                    Common.getLoggedInDriverId(activity))), null, 30000L);
        }
    }

    public void onEventMainThread(EcoresponseEvent event) {
        mAdapter.update(event.getEcoresponse());
    }
}
