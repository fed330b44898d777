/*
 * Builds the driver dashboard: onCreateView looks up the views, onViewCreated sets up the two
 * lists and binds the driver held by the Application singleton, and onResume asks the service
 * behind the hosting ServiceConnectedActivity for fresh driver and driving-time data. Results come
 * back through the onEventMainThread overloads, which rebind the driver, the selected vehicle and
 * trailer, eco-response numbers and driving times. The view fields must be filled by onCreateView
 * before onViewCreated or any handler touches them. mDrivingTimeSLData is the only state shared
 * between calls: the driving-time handler writes it and updateDrivingTimesState reads it to pick
 * the status icon.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.DashboardActionAdapter;
import eu.ralvara.app.adapter.DashboardEventsAdapter;
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.event.EcoresponseEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TrailerEvent;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.DrivingTimeHelper;
import eu.ralvara.app.widget.DrivingTimeDashboardView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

public class DashboardFragment extends EventBusFragment {

    /**
     * Last driving-time snapshot from a DrivingTimesEvent; while it is null,
     * updateDrivingTimesState hides the state wrapper.
     */
    DrivingTimeSL mDrivingTimeSLData = null;

    public static final String LABEL = "dashboard";

    public TextView mNameTextView;

    public TextView mSelectedVehicleView;
    public TextView mSelectedTrailerView;
    public TextView mSelectedTrailerLabelView;

    public ImageView mSelectedVehiclePictureView;
    public ImageView mSelectedTrailerPictureView;

    public ImageView mAvatarView;

    public View mDriverDetailsView;

    /**
     * One button with two roles, chosen in bindDriver: an exit icon that clears driver data after
     * confirmation, or a refresh icon that requests driver data.
     */
    private ImageView btnRequestOrLogout;

    public ContentLoadingProgressBar mActionsProgressView;
    public RecyclerView mActionRecyclerView;

    public ContentLoadingProgressBar mRecentEventsProgressView;
    public RecyclerView mRecentEventsRecyclerView;
    public TextView mRecentEventsNAView;

    public TextView mEcoResponseRankingView;
    public TextView mEcoResponsePointsView;
    public View mEcoGroup;

    public DrivingTimeDashboardView mDrivingTimeSl;
    public ImageView mConfigureRlz;
    public LinearLayout mDrivingTimeSlHeader;
    public ImageView mStateRlz;
    public LinearLayout mStateWrapper;
    /**
     * This container opens the driving-time screen on click and, when the workstate view is
     * enabled, also hosts WorkStateFragment.
     */
    public FrameLayout mDrivingTimesView;
    private ImageView mTruckStateIcon;
    private ImageView mTrailerStateIcon;

    public ContentLoadingProgressBar mDriverProgressView;

    private ImageView mLogoDashboard;

    /**
     * Upper bound on recent events given to DashboardEventsAdapter when the list height is
     * wrap_content; for any other height null is passed instead.
     */
    private final Integer MAX_NUM_RECENT_EVENT_ENTRIES_SMARTPHONE = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // findViewById returns null for ids absent from the inflated layout, which is why later
        // code null-checks mDriverDetailsView, the selected vehicle and trailer views and
        // btnRequestOrLogout.
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mNameTextView = v.findViewById(R.id.name);
        mSelectedVehicleView = v.findViewById(R.id.selected_vehicle);
        mSelectedTrailerView = v.findViewById(R.id.selected_trailer);
        mSelectedTrailerLabelView = v.findViewById(R.id.label_trailer);

        mDriverDetailsView = v.findViewById(R.id.driver_details);
        btnRequestOrLogout = v.findViewById(R.id.btn_logout);
        mActionsProgressView = v.findViewById(R.id.progress_actions);
        mActionRecyclerView = v.findViewById(R.id.actions);

        mRecentEventsProgressView = v.findViewById(R.id.progress_broadcast);
        mRecentEventsRecyclerView = v.findViewById(R.id.recent_events);
        mRecentEventsNAView = v.findViewById(R.id.recent_events_na);

        mEcoResponseRankingView = v.findViewById(R.id.ecoresponse_ranking);
        mEcoResponsePointsView = v.findViewById(R.id.ecoresponse_points);
        mEcoGroup = v.findViewById(R.id.group_eco);

        mDrivingTimeSl = v.findViewById(R.id.driving_time);
        mDrivingTimeSlHeader = v.findViewById(R.id.header_rlz);
        mConfigureRlz = v.findViewById(R.id.configure_rlz);
        mStateRlz = v.findViewById(R.id.actual_state);
        mStateWrapper = v.findViewById(R.id.state_wrapper);
        mDrivingTimesView = v.findViewById(R.id.container_top_right);

        mTruckStateIcon = v.findViewById(R.id.icon_state_truck_dashboard);
        mTrailerStateIcon = v.findViewById(R.id.icon_state_trailer_dashboard);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Two columns; bindDriver later installs a span lookup so that full-width actions take
        // both.
        mActionRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
        mActionRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2,4,false));

        // if RecyclerView is wrap_content we need to set nestedScrolling on false or otherwise there will be only one cell visible
        if (mActionRecyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mActionRecyclerView.setNestedScrollingEnabled(false);
        }

        // The same wrap_content test is repeated in bindDriver to decide whether the event list
        // gets the entry cap.
        mRecentEventsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        if (mRecentEventsRecyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mRecentEventsRecyclerView.setNestedScrollingEnabled(false);
        }

        mEcoGroup.setOnClickListener(v -> onEcoGroupClick());

        // Starts hidden; bindDriver shows it only when the driver config enables the eco view.
        mEcoGroup.setVisibility(View.GONE);


        // With no driver, bindDriver is skipped and helper stays null, so only the Common hub
        // check can hide the driver details.
        final Driver driver = Application.getInstance().getDriver();

        ConfigHelper helper = null;

        if (driver != null) {

            helper = new ConfigHelper(driver);
            bindDriver(driver, helper);
        }

        if (mDriverDetailsView != null) {
            // Driver details are hidden when the hub check is true or the driver config turns off
            // driver data.
            if (Common.isFleetboardHub() || (helper != null && !helper.showDriverData())) {
                mDriverDetailsView.setVisibility(View.GONE);
            }
            else {
                mDriverDetailsView.setVisibility(View.VISIBLE);
            }
        }

        mDrivingTimesView.setOnClickListener(v -> onDrivingTimesClick());
        mDrivingTimeSl.setOnClickListener(v -> onDrivingTimesClick());

        // Unlike helper above, this config is built whether or not a driver exists; it decides
        // whether the configure icon is shown and opens the driving-time popup.
        ConfigHelper drivingTimesConfig = new ConfigHelper(driver);

        if (drivingTimesConfig.isDrivingTimesCustomizable()){
            mConfigureRlz.setVisibility(View.VISIBLE);
            mConfigureRlz.setOnClickListener(v -> DrivingTimeHelper.showDrivingTimeConfigPopup(getContext(), (ServiceConnectedActivity) getActivity()));
        } else {
            mConfigureRlz.setVisibility(View.GONE);
        }

        // On a fresh view with no driving-time data, this makes the state wrapper INVISIBLE; if
        // the fragment kept data from an earlier event, the icon is restored for the new view.
        updateDrivingTimesState();
    }

    /**
     * The AD state wins over the BD state; for example, AD null and BD set shows the BD icon.
     * INVISIBLE rather than GONE keeps the wrapper's space in the layout.
     */
    private void updateDrivingTimesState(){
        String selectedTco = null;

        String stateAd = null;
        String stateBd = null;

        if (mDrivingTimeSLData != null) {
            stateAd = mDrivingTimeSLData.getAdTcoState();
        }
        if (mDrivingTimeSLData != null) {
            stateBd = mDrivingTimeSLData.getBdTcoState();
        }

        if (stateAd != null) {
            selectedTco = stateAd;
        }
        else if (stateBd != null) {
            selectedTco = stateBd;
        }

        if (selectedTco != null) {
            updateStateIcon(selectedTco);
            mStateWrapper.setVisibility(View.VISIBLE);
        } else {
            mStateWrapper.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * DrivingTimeHelper returns 0 for a state without an icon; the icon is then hidden while the
     * wrapper around it stays visible.
     */
    private void updateStateIcon(String state){
        int drawableId = DrivingTimeHelper.getDrivingTimeStateIcon(state);
        if (drawableId != 0) {
            mStateRlz.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));
            mStateRlz.setVisibility(View.VISIBLE);
        } else {
            mStateRlz.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity is null once the fragment is detached, and the cast throws
        // ClassCastException if the host is not a ServiceConnectedActivity.
        ServiceConnectedActivity activity = (ServiceConnectedActivity)getActivity();

        if (activity != null) {
            Common.updateActionbarTitle(activity, com.solmetor.lib_string_res.R.string.ab_title_dashboard);
            activity.setDrawerIndicatorEnabled(true);

            // Requests driver data for the logged-in driver id. The callback only logs the ACK or
            // the response, so any change on screen has to come through the event handlers below.
            activity.sendMessage(
                    MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(activity))),
                    msg -> {
                        if (msg.what == MessageHelper.MSG_ACK) {
                            Log.d("Idem App", "Received ACK for dashboard driver request");
                        } else if (msg.what == MessageHelper.MSG_RESPONSE) {
                            Log.d("Idem App", "Received the response for dashboard driver request");
                        }
                    },
                    30000L
            );

            // No callback is given; new driving times reach this screen only through
            // onEventMainThread(DrivingTimesEvent).
            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVINGTIMES, DrivingTimeSL.DataRequests.UPDATE.toString())),
                    null,
                    30000L);
        }
    }

    /**
     * Tour events arrive here, but nothing on the dashboard changes.
     */
    public void onEventMainThread(TourEvent event) {
    }

    /**
     * Redraws the vehicle only if the event's vehicle is the driver's selected one or, with no
     * match there, the single vehicle in the driver's list. The second case pairs with bindDriver,
     * which requests that single vehicle when none is selected.
     */
    public void onEventMainThread(VehicleEvent event) {
        Driver driver = Application.getInstance().getDriver();
        if (driver == null) {
            return;
        }

        // Update if this is the currently selected vehicle of the driver
        if (driver.getActualVehicle() != null && driver.getActualVehicle().getUniqueId() != null
                && driver.getActualVehicle().getUniqueId().equals(event.getVehicle().getUniqueId())) {
            this.updateSelectedVehicle(event.getVehicle());
        }

        // Update if this is the only vehicle selectable to the driver
        else if (driver.getVehicles() != null && driver.getVehicles().size() == 1
                && driver.getVehicles().get(0).getUniqueId().equals(event.getVehicle().getUniqueId())) {
            this.updateSelectedVehicle(event.getVehicle());
        }

    }

    /**
     * A null vehicle gives a null state, and that null is passed on to both Common helpers.
     * DECOUPLE_SUCCESS replaces the vehicle text with the decouple-success string.
     */
    private void updateSelectedVehicle(Vehicle vehicle) {
        if (mSelectedVehicleView != null) {

            String truckText = Common.getTruckText2Display(getContext(), vehicle);

            CouplingRequest.CouplingRequestState state = vehicle != null ? vehicle.getRequestedState() : null;

            mSelectedVehicleView.setText(state == CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS ? getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_de_success) : truckText);

            Common.updateStateIcon(state, mTruckStateIcon, getContext());
        }
    }

    /**
     * Skips the event when there is no view, because bindDriver writes to the views.
     */
    public void onEventMainThread(DriverUpdatedEvent event) {
        if (this.getView() != null) {
            Driver driver = Application.getInstance().getDriver();

            ConfigHelper helper = new ConfigHelper(driver);
            bindDriver(driver, helper);

            // if new driver is logged in we need to request ecoresponse data
            if (helper.viewEcoAssistEnabled()){
                ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.ECO_RESPONSE, driver.getUniqueId())),
                        msg -> {
                        }, 30000L);
            }
        }
    }

    /**
     * Fills the whole dashboard for one driver: name and button, eco visibility, new action and
     * event adapters, vehicle and trailer (requesting a single unselected one), list visibility,
     * driving-time widgets and the workstate child fragment.
     */
    private void bindDriver(Driver driver, ConfigHelper config) {

        boolean driverAvailable = false;
        String driverText = "";

        // The name is preferred over the card number. For example, an empty name with card 123
        // shows "#123".
        if (!TextUtils.isEmpty(driver.getName())) {
            driverText += driver.getName();
            driverAvailable = true;
        }
        else if (!TextUtils.isEmpty(driver.getDriverCardNumber())) {
            driverText += "#" + driver.getDriverCardNumber();
            driverAvailable = true;
        }

        int driverTextSize;
        // Text of 21 or more characters uses the medium size. getDimension returns pixels, hence
        // COMPLEX_UNIT_PX below; passing the value as sp would scale it a second time.
        if (driverText.length() > 20) {
            driverTextSize = (int) getResources().getDimension(R.dimen.text_size_medium);
        }
        else {
            driverTextSize = (int) getResources().getDimension(R.dimen.text_size_large);
        }

        mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, driverTextSize);
        mNameTextView.setText(driverText);

        if (btnRequestOrLogout != null){
            // Visibility depends only on the truck driver-id setting; the listener below is set
            // even when the button is GONE.
            btnRequestOrLogout.setVisibility(config.isDriverIdFromTruckEnabled() ? View.VISIBLE : View.GONE);

            // if a driver name or driver card number is available
            if (driverAvailable == true){
                btnRequestOrLogout.setImageDrawable(getResources().getDrawable(R.drawable.ic_exit));
                btnRequestOrLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                        builder.setTitle(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_driver_data));
                        builder.setMessage(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_question) + "\n\n" + (config.isDrivingTimeSlEnabled() ? getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_hint) : getResources().getString(com.solmetor.lib_string_res.R.string.drvname_reset_hint)));
                        builder.setPositiveButton(getResources().getString(com.solmetor.lib_string_res.R.string.rlz_reset_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onClearDriverDataClick();
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing here
                            }
                        });
                        builder.show();
                    }
                });

                btnRequestOrLogout.setEnabled(true);
            }
            // if neither driver name nor driver card number is available
            else if (driver.getName() == null && driverAvailable == false){
                btnRequestOrLogout.setImageDrawable(getResources().getDrawable(R.drawable.ic_refresh));
                btnRequestOrLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(getContext(), getResources().getString(com.solmetor.lib_string_res.R.string.rlz_searching_driver), Toast.LENGTH_LONG).show();
                        onRequestDriverDataClick();
                    }
                });

                btnRequestOrLogout.setEnabled(true);
            }
            // otherwise: driver id is currently not available
            else {
                btnRequestOrLogout.setEnabled(false);
            }
        }

        mEcoGroup.setVisibility(config.viewEcoAssistEnabled() ? View.VISIBLE : View.GONE);



        // New adapters are made on every bind; the span lookup captures this adapter, so it is
        // installed again each time.
        final DashboardActionAdapter actionAdapter = new DashboardActionAdapter(getActivity());

        mActionRecyclerView.setAdapter(actionAdapter);

        RecyclerView.LayoutManager layoutManager = mActionRecyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 2 spans is the full grid width set up in onViewCreated.
                    return actionAdapter.isFullWidth(position) ? 2 : 1;
                }
            });
        }

        actionAdapter.invalidate();

        mRecentEventsRecyclerView.setAdapter(new DashboardEventsAdapter(getActivity(),
                (mRecentEventsRecyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) ? MAX_NUM_RECENT_EVENT_ENTRIES_SMARTPHONE : null));
        ((DashboardEventsAdapter)mRecentEventsRecyclerView.getAdapter()).invalidate();


        // Shows the selected vehicle, possibly null. If none is selected and the driver has
        // exactly one vehicle, that vehicle is requested, and its VehicleEvent then hits the
        // single-vehicle branch.
        this.updateSelectedVehicle(driver.getActualVehicle());

        if (driver.getActualVehicle() == null && driver.getVehicles() != null && driver.getVehicles().size() == 1) {
            String vehicleId = driver.getVehicles().get(0).getUniqueId();
            ((ServiceConnectedActivity) this.getActivity()).sendMessage(
                    MessageHelper.createMessage(new RequestData(RequestData.Type.VEHICLE, vehicleId)),
                    msg -> {
                    }, 30000L);
        }

        // Same pattern as for the vehicle: show the selected trailer, or request the only one when
        // none is selected.
        this.updateSelectedTrailer(driver.getActualTrailer());

        if (driver.getActualTrailer() == null && driver.getTrailers() != null && driver.getTrailers().size() == 1) {
            String trailerId = driver.getTrailers().get(0).getUniqueId();
            ((ServiceConnectedActivity) this.getActivity()).sendMessage(
                    MessageHelper.createMessage(new RequestData(RequestData.Type.TRAILER, trailerId)),
                    msg -> {
                    }, 30000L);
        }

        mActionsProgressView.hide();
        mActionRecyclerView.setVisibility(View.VISIBLE);

        mRecentEventsProgressView.hide();

        // The count decides between the list and the "not available" label.
        if (driver.getNumRecentEvents() > 0) {
            mRecentEventsNAView.setVisibility(View.GONE);
            mRecentEventsRecyclerView.setVisibility(View.VISIBLE);
        }
        else {
            mRecentEventsNAView.setVisibility(View.VISIBLE);
            mRecentEventsRecyclerView.setVisibility(View.GONE);
        }

        // This only turns the widgets on; nothing here hides them, so when SL is disabled they
        // keep whatever visibility the layout gives them.
        if (config.isDrivingTimeSlEnabled()){
            mDrivingTimeSl.setVisibility(View.VISIBLE);
            mDrivingTimeSlHeader.setVisibility(View.VISIBLE);
        }

        if (config.workstateViewEnabled()){
            FragmentManager fragmentManager = getChildFragmentManager();
            // The tag lookup keeps repeated binds from adding another WorkStateFragment. The
            // target is the same container held in mDrivingTimesView.
            Fragment currentFragment = fragmentManager.findFragmentByTag("workstate");
            if (currentFragment == null){
                Log.d("TESTT", "replacing workstate view");
                fragmentManager.beginTransaction()
                        .replace(R.id.container_top_right, new WorkStateFragment(), "workstate")
                        .commit();
            }
        }

    }

    /**
     * A null or non-positive rank shows "-". The score is cut to an int, so 87.9 shows as "87",
     * and anything at or below 0 shows "-".
     */
    public void onEventMainThread(EcoresponseEvent event) {

        if (event.getEcoresponse() != null) {
            int rank = event.getEcoresponse().getEcoresponseRanking() != null ? event.getEcoresponse().getEcoresponseRanking() : 0;
            String rankStr = rank > 0 ? String.valueOf(rank) : "-";
            mEcoResponseRankingView.setText(rankStr);

            double score = event.getEcoresponse().getEcoresponseRankingScore() != null ? event.getEcoresponse().getEcoresponseRankingScore() : 0;
            String scoreStr = score > 0 ? String.valueOf((int)score) : "-";
            mEcoResponsePointsView.setText(scoreStr);
        }

    }

    /**
     * Order matters: the stored snapshot must be set before updateDrivingTimesState reads it. Then
     * the next driving-time request is scheduled on the widget through Common.postDelayedUpdate.
     */
    public void onEventMainThread(DrivingTimesEvent event) {
        if (event != null){
            mDrivingTimeSl.updateData(event);
            mDrivingTimeSLData = event.getDrivingTimesSl();
            updateDrivingTimesState();
            Common.postDelayedUpdate(mDrivingTimeSl, new RequestData(RequestData.Type.DRIVINGTIMES, DrivingTimeSL.DataRequests.UPDATE.toString()),10);
        }
    }

    /**
     * The trailer row is hidden when neither trailers nor the temperature-monitor action are
     * enabled. The text's visibility follows the driver's selected trailer, not the argument, so
     * in the single-trailer case with nothing selected the text is set but stays INVISIBLE.
     */
    private void updateSelectedTrailer(Trailer trailer) {
        if (mSelectedTrailerView != null && mSelectedTrailerLabelView != null) {
            Driver driver = Application.getInstance().getDriver();

            if (driver != null) {
                ConfigHelper helper = new ConfigHelper(driver);
                if (!helper.trailersEnabled() && !helper.viewTempMonitorActBtnEnabled()) {
                    mSelectedTrailerView.setVisibility(View.INVISIBLE);
                    mSelectedTrailerLabelView.setVisibility(View.INVISIBLE);
                    return;
                }

                mSelectedTrailerView.setVisibility(driver.getActualTrailer() != null ? View.VISIBLE : View.INVISIBLE);
                mSelectedTrailerLabelView.setVisibility(View.VISIBLE);

                CouplingRequest.CouplingRequestState state = trailer != null ? trailer.getRequestedState() : null;
                String trailerText = Common.getTrailerText2Display(getContext(), trailer);
                mSelectedTrailerView.setText(state == CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS ? getString(com.solmetor.lib_string_res.R.string.coupling_reqstate_de_success) : trailerText);

                Common.updateStateIcon(state, mTrailerStateIcon, getContext());
            }


        }
    }

    /**
     * Passes the event's trailer straight into a TRAILER request; the result is expected as a
     * TrailerEvent.
     */
    public void onEventMainThread(TrailerSelectedEvent event) {
        ((ServiceConnectedActivity) this.getActivity()).sendMessage(
        MessageHelper.createMessage(new RequestData(RequestData.Type.TRAILER, event.getTrailer())),
                msg -> {
                }, 30000L);
    }

    /**
     * Same match rules as the vehicle handler: the selected trailer first, otherwise the single
     * trailer in the list.
     */
    public void onEventMainThread(TrailerEvent event) {
        Driver driver = Application.getInstance().getDriver();

        if (driver != null) {
            // Update if this is the currently selected trailer of the driver
            if (driver.getActualTrailer() != null && driver.getActualTrailer().getUniqueId() != null
                    && driver.getActualTrailer().getUniqueId().equals(event.getTrailer().getUniqueId())) {
                this.updateSelectedTrailer(event.getTrailer());
            }

            // Update if this is the only trailer selectable to the driver
            else if (driver.getTrailers() != null && driver.getTrailers().size() == 1
                    && driver.getTrailers().get(0).getUniqueId().equals(event.getTrailer().getUniqueId())) {
                this.updateSelectedTrailer(event.getTrailer());
            }
        }
    }

    /**
     * Added to the back stack so that Back returns to the dashboard.
     */
    public void onEcoGroupClick() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, EcoResponseFragment.newInstance(), "ecoresponse")
                .addToBackStack("ecoresponse")
                .commit();
    }

    private void onDrivingTimesClick() {

        Driver driver = Application.getInstance().getDriver();
        ConfigHelper helper = new ConfigHelper(driver);

        // Opens the screen only if either SL or plain driving times are enabled; otherwise it
        // shows a toast and stops.
        if (!helper.isDrivingTimeSlEnabled() && !helper.isDrivingTimesEnabled()){
            Toast.makeText(getContext(), getResources().getString(com.solmetor.lib_string_res.R.string.rlz_feature_not_activated_toast), Toast.LENGTH_LONG).show();
            return;
        }

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, DrivingTimeFragment.newInstance(), "driving_times")
                .addToBackStack("driving_times")
                .commit();
    }

    /**
     * Sends CLEAR_DATA as a driving-time action for the logged-in driver. No reply callback is
     * registered.
     */
    private void onClearDriverDataClick(){
        Application.getInstance().getDriver();

        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                new DriverAction(
                        Common.getLoggedInDriverId(getActivity()),
                        DriverAction.Type.DRIVING_TIME_DETAILS,
                        DrivingTimeSL.DriverActions.CLEAR_DATA.toString(),
                        null, null)));
    }

    /**
     * Sends REFRESH_REQUEST for the logged-in driver; bindDriver's toast tells the user a search
     * has started.
     */
    private void onRequestDriverDataClick(){
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                new DriverAction(
                        Common.getLoggedInDriverId(getActivity()),
                        DriverAction.Type.DRIVING_TIME_DETAILS,
                        DrivingTimeSL.DriverActions.REFRESH_REQUEST.toString(),
                        null, null)));
    }

}
