/*
 * Shows a list of points of interest that comes in through event-bus events and lets the user
 * filter it, refresh it and start navigation to an entry. onResume asks the connected activity for
 * the POI data, and each PoiDataEvent that carries changed data is stored in mPoiData. updateUI
 * then pushes that data into the adapter and syncs the empty state, the entry count, the
 * last-update date and the refresh button. Typing in the filter box narrows the adapter and
 * recomputes the count. The flavor value is kept in a field and saved to the instance state bundle
 * so it survives recreation.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.PoiAdapter;
import eu.ralvara.app.event.NewPoiDataEvent;
import eu.ralvara.app.event.PoiDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.SpacingItemDecoration;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.PoiData;
import eu.ralvara.common.model.RequestData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PoiMgrFragment extends EventBusFragment {

    public static final String LABEL = "poi_mgr";
    /**
     * Created in onViewCreated; stays null until then, so applyFilter and updateUI skip adapter
     * work before the view exists.
     */
    private PoiAdapter mPoiAdapter = null;
    private TextView mNoDataTextView;
    private View mContentWrapper;
    private RecyclerView mPoiRecyclerView;
    private EditText mFilter;
    /**
     * Latest POI payload from a PoiDataEvent; null until the first event arrives, and updateUI
     * treats null like an empty list.
     */
    private PoiData mPoiData = null;

    private TextView mNumEntries;
    private TextView mRefreshDate;

    private ImageView refresh_btn;
    /**
     * Picks the action bar title in onResume; set only through setFlavor, not fragment arguments,
     * so it has to be restored from the saved bundle.
     */
    private String flavor = null;

    public PoiMgrFragment() {}

    public static Fragment newInstance(String flavor) {
        PoiMgrFragment poiMgrFragment = new PoiMgrFragment();
        poiMgrFragment.setFlavor(flavor);
        return poiMgrFragment;
    }

    public void setFlavor(String flavor) {
        this.flavor = flavor;
    }

    /**
     * Returns without doing anything if a visible fragment already has the LABEL tag. Otherwise it
     * first pops any back-stack entry named LABEL, including that entry, so repeated calls do not
     * stack duplicate POI screens before a new instance replaces the container.
     */
    public static void show(FragmentManager fragmentManager, String flavor) {
        Fragment fragment = fragmentManager.findFragmentByTag(LABEL);
        if (fragment != null && fragment.isVisible()) {
            return;
        }

        fragmentManager.popBackStack(LABEL, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, PoiMgrFragment.newInstance(flavor), LABEL)
                .addToBackStack(LABEL)
                .commit();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_poi_mgr, container, false);
        mContentWrapper = v.findViewById(R.id.content_wrapper);
        mFilter = v.findViewById(R.id.filter);
        mNoDataTextView = v.findViewById(R.id.noData);
        mNumEntries = v.findViewById(R.id.num_entries);
        refresh_btn = v.findViewById(R.id.refresh_button);
        mRefreshDate = v.findViewById(R.id.last_refresh_date);
        mPoiRecyclerView = v.findViewById(R.id.poi_entries_list);


        // A framework-recreated instance is built with the no-arg constructor and never gets
        // setFlavor, so the flavor is read back from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            flavor = savedInstanceState.getString("flavor", null);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("flavor", flavor);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            flavor = savedInstanceState.getString("flavor", null);
        }

        if (refresh_btn != null)
            refresh_btn.setOnClickListener(v -> requestDataRefresh());

        // RecyclerView
        mPoiRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Tapping an entry navigates by coordinates when both lat and lng are present; otherwise
        // it falls back to the address fields.
        mPoiAdapter = new PoiAdapter(getActivity(), dest -> {
            if (dest.getLat() != null && dest.getLng() != null)
                Common.launchNavigation(getActivity(), dest.getLat(), dest.getLng());
            else {
                Common.launchNavigation(getActivity(), dest.getCountry(),dest.getStreet(), dest.getCity(),dest.getPostcode());
            }
        });
        // Default spacing of 8 px, replaced by 1 dp converted to pixels when display metrics are
        // available; for example, density 2.0 gives 2 px.
        int spacingPx = 8;
        if (getContext() != null) {
            if (getContext().getResources() != null) {
                if (getContext().getResources().getDisplayMetrics() != null) {
                    spacingPx= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,getContext().getResources().getDisplayMetrics());
                }
            }
        }
        mPoiRecyclerView.addItemDecoration(new SpacingItemDecoration(spacingPx));
        mPoiRecyclerView.setAdapter(mPoiAdapter);

        // filter
        if (mFilter != null) {
            mFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Refilters on every keystroke; applyFilter does nothing until POI data has
                    // arrived.
                    applyFilter();
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            });
        }

        // Runs once with whatever mPoiData holds, usually null on first creation, so the no-data
        // view shows until an event arrives.
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Set title
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        if (activity != null) {
            activity.setDrawerIndicatorEnabled(false);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                // The title is set only on tablet layouts, and one specific flavor value selects
                // the alternate string resource.
                if (getResources().getBoolean(R.bool.is_tablet)) {
                    supportActionBar.setTitle("bartels".equals(flavor)
                            ? com.solmetor.lib_string_res.R.string.poi_list_title_bela
                            : com.solmetor.lib_string_res.R.string.poi_list_title);
                }
                // Each resume sends an "init" POI request with an empty reply handler; the data
                // itself comes back through onEventMainThread(PoiDataEvent).
                supportActionBar.setDisplayUseLogoEnabled(false);
            }

            // Request POIs
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.POI_DATA, "init")), message -> {}, 30_000L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Formats epoch milliseconds as "dd.MM.yyyy HH:mm" in the device's default time zone, using a
     * new formatter per call.
     */
    public String convertTimeDataRequest(long time) {
        Date date = new java.util.Date(time);
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm");
        return sdf.format(date);
    }

    private void applyFilter() {
        if (mPoiAdapter != null && mPoiData != null && mPoiData.getPois()!=null) {
            mPoiAdapter.applyFilter(mFilter.getText().toString());
            // Passes the total and filtered counts so updateNumEntriesView can pick which one to
            // show.
            updateNumEntriesView(mPoiData.getPois().size(), mPoiAdapter.getNumFilteredEntries());
        }
    }

    /**
     * The refresh button is visible only when data exists and allows manual refresh. A null,
     * missing or empty list shows the no-data text and hides the content. Otherwise the adapter is
     * refreshed, the count updated, and the date shown, or "-" when the payload has no timestamp.
     */
    private void updateUI() {
        // Update refresh button
        if (refresh_btn != null)
            refresh_btn.setVisibility(mPoiData != null && mPoiData.isManualRefreshAllowed()?View.VISIBLE: View.GONE);

        if (mPoiData == null || mPoiData.getPois() == null || mPoiData.getPois().size() == 0) {
            // No data available...
            if (mNoDataTextView != null && mContentWrapper != null) {
                mNoDataTextView.setVisibility(View.VISIBLE);
                mContentWrapper.setVisibility(View.GONE);
            }

        } else {
            // Init view
            if (mNoDataTextView != null && mContentWrapper != null) {
                mNoDataTextView.setVisibility(View.GONE);
                mContentWrapper.setVisibility(View.VISIBLE);
            }

            // set adapter data
            if (mPoiAdapter != null) {
                mPoiAdapter.updatePois(mPoiData);

                // num entries
                updateNumEntriesView(mPoiData.getPois().size(), mPoiAdapter.getNumFilteredEntries());
            }

            // update date
            if (mRefreshDate != null) {
                if (mPoiData.getTimestampLastUpdatedData() != null)
                    mRefreshDate.setText(convertTimeDataRequest(mPoiData.getTimestampLastUpdatedData()));
                else
                    mRefreshDate.setText("-");
            }
        }
    }

    /**
     * Shows the total when the filtered count is null or equal to it, and the filtered count
     * otherwise; with 120 total and 15 matching, the view reads "15".
     */
    private void updateNumEntriesView(int mNumEntries1, Integer mNumEntries2) {

        if (mNumEntries != null) {
            if (mNumEntries2 == null || mNumEntries1 == mNumEntries2)
                mNumEntries.setText(Integer.toString(mNumEntries1));
            else
                mNumEntries.setText(Integer.toString(mNumEntries2));
        }
    }

    /**
     * Data is replaced when nothing is held yet or when changeDetected reports a difference.
     * prepareDataForFiltering runs before updateUI because updateUI hands the data to the adapter.
     * If mPoiData is still null afterwards, a delayed POI update request is posted with a delay
     * value of 30.
     */
    public void onEventMainThread(PoiDataEvent event) {
        final PoiData newPoiData = (event != null) ? event.getPoiData() : null;
        if (mPoiData == null || mPoiData.changeDetected(newPoiData)) {
            mPoiData = newPoiData;
            if (newPoiData != null)
                newPoiData.prepareDataForFiltering();
            updateUI();
        }
        if (mPoiData == null) {
            RequestData rd = new RequestData(RequestData.Type.POI_DATA, "udpate");
            Common.postDelayedUpdate(getView(), rd, 30);
        }
    }

    /**
     * A new-data notice only triggers a request; the updated list itself arrives later as a
     * PoiDataEvent.
     */
    public void onEventMainThread(NewPoiDataEvent event) {
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        if (activity != null) {
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.POI_DATA, "udpate")), message -> {}, 30_000L);
        }
    }

    /**
     * The button is hidden as INVISIBLE, which keeps its layout space, until the next updateUI
     * sets its visibility again from the received data.
     */
    private void requestDataRefresh() {
        if (refresh_btn != null)
            refresh_btn.setVisibility(View.INVISIBLE);
        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
        if (activity != null) {
            activity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.POI_MGR_ACTION, "update_req", null, null)));
        }
    }
}
