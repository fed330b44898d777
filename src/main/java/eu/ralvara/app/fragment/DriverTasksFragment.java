/*
 * Builds the driver task menu: a one-column list of driver tasks and, when the driver's
 * configuration enables it, a driving licence check button. onCreateView looks up the views and
 * sets up the check button. onViewCreated then attaches the task adapter if a driver is known.
 * onResume adjusts the hosting activity's drawer indicator and action bar. The check button opens
 * DrivingLicenceCheckFragment through its show method.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.DriverTaskAdapter;
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.DrivingLicenceCheckHelper;
import eu.ralvara.common.model.Driver;

public class DriverTasksFragment extends EventBusFragment {
    public RecyclerView mRecyclerView;
    public ContentLoadingProgressBar mProgressView;

    public LinearLayout mDrivingLicenceCheckButton;
    public TextView mDrivingLicenceCheckTitle;
    public ImageView mDrivingLicenceCheckIcon;

    public DriverTasksFragment() {
    }

    public static DriverTasksFragment newInstance() {
        return new DriverTasksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to container here; the fragment manager attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_driver_task_menu, container, false);
        mRecyclerView = view.findViewById(R.id.task_list);
        mDrivingLicenceCheckButton = view.findViewById(R.id.button_driving_licence_check);
        mDrivingLicenceCheckIcon = view.findViewById(R.id.icon);
        mDrivingLicenceCheckTitle = view.findViewById(R.id.title_driving_licence_check);
        // Must run after the findViewById calls above, because it writes into the button, icon and
        // title views.
        createUIDrivingLicenceCheck();
        return view;
    }

    /**
     * Shows or hides the licence check button based on the driver's configuration. The helper
     * takes the date of the next check, appends the button text into the StringBuilder and returns
     * the drawable id for the icon, so the title is only read after that call.
     */
    private void createUIDrivingLicenceCheck() {
        Driver driver = Application.getInstance().getDriver();
        ConfigHelper configHelper = new ConfigHelper(driver);
        if (configHelper.isDriverLicenceCheckEnabled()) {
            StringBuilder title = new StringBuilder();
            int iconId = DrivingLicenceCheckHelper.getDLCButtonIconAndText(driver.getDateNextDLCheck(), getActivity(), title);
            mDrivingLicenceCheckIcon.setImageDrawable(getResources().getDrawable(iconId));
            mDrivingLicenceCheckTitle.setText(title.toString());
            mDrivingLicenceCheckButton.setVisibility(View.VISIBLE);
            // show returns early if the check screen is already visible, so repeated taps do not
            // stack it.
            mDrivingLicenceCheckButton.setOnClickListener(v -> DrivingLicenceCheckFragment.show(getFragmentManager()));
        } else {
            mDrivingLicenceCheckButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A grid with span count 1 lays the tasks out as a single vertical column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 4, false));
        // The list does not take part in nested scrolling with a scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        Driver driver = Application.getInstance().getDriver();
        // Without a driver the list gets no adapter and keeps the visibility it was inflated with.
        if (driver != null) {
            bindDriver(driver, new ConfigHelper(driver));
        }
    }

    private void bindDriver(Driver driver, ConfigHelper configHelper) {
        // A new adapter is created on each bind, and invalidate is called on it straight away.
        mRecyclerView.setAdapter(new DriverTaskAdapter(getActivity()));
        ((DriverTaskAdapter) mRecyclerView.getAdapter()).invalidate();
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ServiceConnectedActivity) getActivity()).setDrawerIndicatorEnabled(false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The action bar title is only replaced on devices whose is_tablet resource is true;
            // the logo is hidden whenever an action bar exists.
            if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                actionBar.setTitle(com.solmetor.lib_string_res.R.string.ab_title_driver_tasks);
            }
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }

    public void onEventMainThread(TrailerSelectedEvent event) {
    }
}
