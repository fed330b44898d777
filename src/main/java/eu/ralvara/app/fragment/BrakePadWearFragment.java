/*
 * Shows brake pad wear for one vehicle or trailer: it asks the hosting service-connected activity
 * for data, takes results from event-bus events and draws status text, a timestamp or warning, and
 * a per-brake wear view. onCreate reads the asset from the arguments and sends the first request.
 * Each BrakesEvent stores the data in mBrakes, schedules the next request on the view's handler
 * and redraws. onStop sets mRefreshStopped and clears handler work queued under the request type,
 * so onStart knows to request again. updateUI and onClickBrakeDetail both read the shared mBrakes.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BrakesEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.BrakePadWearView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class BrakePadWearFragment extends EventBusFragment {

    private Vehicle mVehicle;
    private Trailer mTrailer;
    private Brakes mBrakes;
    private boolean mRefreshStopped = false;

    public BrakePadWearView mBrakesView;
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;
    public TextView mAssetName = null;
    public View mContentBrakesView;
    public View mTimestampWrapper;
    public TextView mBrakesGenErrorView;
    public View mBrakesGenErrorWrapper;
    public TextView mTimestampView;
    public TextView bbvMonitorLabelSmartphone;

    /**
     * Only one of the two assets is expected; the public overloads pass null for the other, and
     * every request later uses the vehicle id when a vehicle is present, otherwise the trailer id.
     */
    private static BrakePadWearFragment newInstance(Trailer trailer,Vehicle theVehicle) {
        BrakePadWearFragment brakePadWearFragment = new BrakePadWearFragment();
        Bundle args = new Bundle();
        args.putSerializable("vehicle",theVehicle);
        args.putSerializable("trailer",trailer);
        brakePadWearFragment.setArguments(args);
        return brakePadWearFragment;
    }

    public static BrakePadWearFragment newInstance(Trailer trailer) {
        return newInstance(trailer, null);
    }

    public static BrakePadWearFragment newInstance(Vehicle vehicle) {
        return newInstance(null, vehicle);
    }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The arguments are always set by newInstance, so getArguments() is not null for instances
        // built there.
        mVehicle = (Vehicle)super.getArguments().getSerializable("vehicle");
        mTrailer = (Trailer)super.getArguments().getSerializable("trailer");
        requestBrakePadWear();
    }

    private void requestBrakePadWear() {
        // The reply lambda is empty, so what gets displayed comes through the BrakesEvent handler,
        // not through this callback.
        Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()));
        ((ServiceConnectedActivity) this.getActivity()).sendMessage(msg, (replyToMsg) -> {

        }, 1000 * 30);
    }

    public void onStart() {
        super.onStart();
        // The first onStart after onCreate finds the flag false and sends nothing, because
        // onCreate has already requested; only a restart after onStop requests again.
        if (mRefreshStopped) {
            mRefreshStopped = false;
            requestBrakePadWear();
        }
    }

    public void onStop() {
        mRefreshStopped = true;
        // The view may not exist yet or may not be attached, in which case there is no handler to
        // clear.
        if (this.getView() != null && this.getView().getHandler() != null) {
            this.getView().getHandler().removeCallbacksAndMessages(RequestData.Type.BBV_BRAKE_PAD_WEAR);
        }

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_brakes, container, false);

        try {
            bbvMonitorLabelSmartphone = v.findViewById(R.id.bbv_monitor_page_label);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The label exists only in some layouts, hence the null check.
        if (bbvMonitorLabelSmartphone != null) {
            // Characters 0 to 8 ("BrakePad") get the highlight color and the rest ("Monitor") the
            // normal data color.
            SpannableString ss1 = new SpannableString("BrakePadMonitor");
            ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_highlight_vehicle_data)), 0, 8, 0);
            ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_vehicle_data)), 8, ss1.length(), 0);

            bbvMonitorLabelSmartphone.setText(ss1);
        }

        this.mBrakesView = v.findViewById(R.id.brakes);
        this.mProgressView = v.findViewById(R.id.progress);
        this.mContentView = v.findViewById(R.id.content);
        this.mAssetName = v.findViewById(R.id.bbv_asset_name);

        this.mContentBrakesView= v.findViewById(R.id.brakes_content);
        this.mTimestampView= v.findViewById(R.id.timestamp);
        this.mTimestampWrapper= v.findViewById(R.id.timestamp_wrapper);
        this.mBrakesGenErrorView= v.findViewById(R.id.bbv_general_error);
        this.mBrakesGenErrorWrapper= v.findViewById(R.id.bbv_general_error_wrapper);

        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.updateUI();
    }

    /**
     * The brake is found in mBrakes by axle and location, not in the passed map; if several
     * entries match, the last wins, and no dialog opens when none matches. It needs mBrakes to be
     * non-null, which holds once updateUI has drawn brakes.
     */
    public void onClickBrakeDetail(final int axle , final int location, final Map<Integer, Map<Integer, BrakePadWear>> brakes, final Date dateTime) {
        BrakePadWear brake = null;
        for (BrakePadWear bpw : mBrakes.getBrakes()) {
            if(bpw.getAxle()==axle && bpw.getLocation()==location) {
                brake = bpw;
            }
        }
        final int maxNumLocations = mBrakes.getCountAxes();
        if(brake!=null) {
            BrakePadWearDetailDialogFragment.newInstance(brake, maxNumLocations, dateTime).show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }


    /**
     * On tablets the name goes into the action bar title, even when it is empty. On phones an
     * empty name clears the asset TextView instead of formatting the title string.
     */
    private void setAssetName(String name) {
        boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet);
        if(isTablet) {
            ActionBar toolbar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
            if (toolbar != null)
                toolbar.setTitle(this.getString(com.solmetor.lib_string_res.R.string.ab_title_trailer, name));
        } else {
            if (mAssetName != null) mAssetName.setText(StringUtils.isEmpty(name)?"":this.getString(com.solmetor.lib_string_res.R.string.ab_title_trailer, name));
        }
    }


    private void updateUI() {
        // With no data or a data failure, only the progress view stays visible and the asset name
        // is blanked.
        if (this.mBrakes == null || this.mBrakes.getDataFailure()) {
            this.mProgressView.setVisibility(View.VISIBLE);
            this.mContentView.setVisibility(View.GONE);
            this.setAssetName("");
            return;
        }

        this.mProgressView.setVisibility(View.GONE);
        this.mContentView.setVisibility(View.VISIBLE);
        this.setAssetName(mBrakes.getAssetName());

        // A single reference time is shared by the outdated check, the brake view and the detail
        // dialog, so all of them judge age against the same instant.
        final Date dateTimeDisplay = new Date();

        // signal state 1: no data
        if (this.mBrakes.getSignalState() == 1) {
            this.mTimestampWrapper.setVisibility(View.GONE);
            this.mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
            this.mBrakesGenErrorView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_state_nodata));
            this.mContentBrakesView.setVisibility(View.GONE);
            return;

        // signal state 2: format error
        } else if (this.mBrakes.getSignalState() == 2) {
            this.mTimestampWrapper.setVisibility(View.GONE);
            this.mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
            this.mBrakesGenErrorView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.lastest_data_format_error));
            this.mContentBrakesView.setVisibility(View.GONE);
            return;

        } else {

            // A missing status counts as 0, so every bit check below treats it as clear.
            int assetState1 = 0;
            if (this.mBrakes.getStatus1() != null)
                assetState1 = this.mBrakes.getStatus1();

            int assetState2 = 0;
            if (this.mBrakes.getStatus2() != null)
                assetState2 = this.mBrakes.getStatus2();

            if (this.mBrakes.getTimestamp() != null) {

                this.mBrakesGenErrorWrapper.setVisibility(View.GONE);
                this.mTimestampWrapper.setVisibility(View.VISIBLE);

                // bit 0 of the status: last message sent at ignition
                if ((assetState1 & 1) == 0 && (assetState2 & 1) == 0) {

                    // The threshold is 1,800,000 ms (30 minutes): data stamped 10:00:00 is still
                    // current at 10:29:59 and outdated at 10:30:00.
                    boolean isTimestampOutdated = dateTimeDisplay.getTime() - this.mBrakes.getTimestamp().getTime() >= 1000 * 60 * 30;

                    if (isTimestampOutdated) {

                        if (this.mBrakes.getShowDetailedTimestamp()) {
                            // The pattern gives day.month.year, then the time on a 24-hour clock
                            // with seconds, using German locale conventions.
                            SimpleDateFormat showTimestamp = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
                            this.mTimestampView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_timestamp_warning_old_short) + " " + showTimestamp.format(this.mBrakes.getTimestamp()));
                        } else {
                            this.mTimestampView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_timestamp_warning_old));
                        }

                        this.mTimestampView.setTextColor(getResources().getColor(R.color.brake_warning));

                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
                        this.mTimestampView.setText(sdf.format(this.mBrakes.getTimestamp()));
                        this.mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                    }

                } else if ((assetState1 & 1) != (assetState2 & 1)) {
                    this.mTimestampView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_warning_last_ignition_partial));
                    this.mTimestampView.setTextColor(getResources().getColor(R.color.brake_warning));

                } else {
                    this.mTimestampView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_warning_last_ignition));
                    this.mTimestampView.setTextColor(getResources().getColor(R.color.brake_warning));
                }

            } else {
                this.mTimestampWrapper.setVisibility(View.GONE);
                this.mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
                this.mBrakesGenErrorView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_timestamp_warning_nodata));
            }

            // bits 1-3 of the status: general error
            if ((assetState1 & 0xe) != 0 || (assetState2 & 0xe) != 0) {
                this.mBrakesGenErrorView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_state_generror));
                this.mTimestampWrapper.setVisibility(View.GONE);
                this.mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
            }

            // A null flag counts as not in initial operation. This runs last, so its message
            // replaces any general error text set above.
            if (this.mBrakes.getInitalOperation1() == Boolean.TRUE || this.mBrakes.getInitalOperation2() == Boolean.TRUE) {

                this.mTimestampWrapper.setVisibility(View.GONE);
                this.mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);

                if (this.mBrakes.getInitalOperation1() == Boolean.TRUE && this.mBrakes.getInitalOperation2() == Boolean.TRUE) {
                    this.mBrakesGenErrorView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_initial_operation));
                } else {
                    this.mBrakesGenErrorView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.bbv_initial_operation_partial));
                }
            }

            if (this.mBrakes.getBrakes().isEmpty() == true) {
                this.mContentBrakesView.setVisibility(View.GONE);

            } else {
                this.mContentBrakesView.setVisibility(View.VISIBLE);
                // The wear view is told it is online only when both hubs report available.
                final boolean isOnline = this.mBrakes.getHub1Available() == true && this.mBrakes.getHub2Available() == true;
                this.mBrakesView.setBrakes(this.mBrakes.getBrakes(), isOnline, dateTimeDisplay, new BrakePadWearView.OnBrakeClickedListener() {
                    @Override
                    public void onBrakeClicked(final int axle, final int location, final Map<Integer, Map<Integer, BrakePadWear>> brakes) {
                        BrakePadWearFragment.this.onClickBrakeDetail(axle, location, brakes, dateTimeDisplay);
                    }
                });

            }
        }
    }

    public void onEventMainThread(BrakesEvent event) {
        this.mBrakes = event.getBrakes();
        // Each received result schedules the next request, using the data's update interval or 10
        // when the data is null, so refreshing continues for as long as events arrive.
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()), this.mBrakes != null ? this.mBrakes.getUpdateInterval().intValue() : 10);
        // When the fragment is not visible, the new data is only stored; onViewCreated draws it
        // once a view exists.
        if (this.isVisible()) {
            this.updateUI();
        }

    }

    public void onEventMainThread(RefreshAssetEvent event) {
        if (this.isVisible()) {
            int delay = event.getRefreshDelay();
            // A delay of 0 sends the request at once through the activity; any other delay queues
            // it on the view's handler like the periodic refresh.
            if(delay==0) {
                Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()));
                ((ServiceConnectedActivity) this.getActivity()).sendMessage(msg, (replyToMsg) -> {

                }, 1000 * 30);
            } else {
                Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()), delay);
            }
        }
    }
}
