/*
 * Displays the EBS data of one trailer and keeps it refreshed. onCreate and onStart ask the parent
 * ServiceConnectedActivity for the data, and new data arrives as an EBSEvent on the main thread.
 * Each event stores the Ebs in mEbs, hands a follow-up request to Common.postDelayedUpdate and
 * redraws through updateUI. updateUI picks a progress state, an error message or the full set of
 * section updaters, which fill the widgets that onCreateView cached and skip any the layout lacks.
 * onStop drops queued EBS work on the view's handler and sets a flag so onStart resumes polling,
 * while a RefreshAssetEvent can force a request or delay it.
 */
package eu.ralvara.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.EBSEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.EBSHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EBSFragment extends EventBusFragment {
    /**
     * Progress bar and content container are toggled as a pair by updateUI; both must exist in the
     * layout, because updateUI writes to them without null checks.
     */
    public View mContentView;
    public ContentLoadingProgressBar mProgressView;


    public TextView mTimestampView;

    public TextView mEBSGenErrorView;
    public TextView mAxleLoadView;
    public TextView mChassisNumberView;
    public TextView mVoltageOutView;
    public TextView mMileageView;
    public TextView mSpeedView;
    public ImageView mControlLampRedCircleView;
    public ImageView  mControlLampYellowCircleView;
    public TextView mControlLampRedView;
    public TextView mControlLampYellowView;
    public TextView mEBSTypeView;
    public View mTimestampWrapper;

    /**
     * Section widgets are looked up inside their wrapper in onCreateView and are not set when the
     * wrapper is absent; every updater checks for null before writing to them.
     */
    private TextView mLoadedAxles;
    private TextView mLiftAxle1;
    private TextView mLiftAxle2;
    private TextView mLoadAxleView;
    private TextView mOverloadAxlesView;
    private TextView mCargoWeight;
    private TextView mOverloadSumView;
    public TextView mAssetName = null;

    private TextView mEBPMS_swState;
    private TextView mEBPMS_perf;
    private TextView mEBPMS_perfTrend;
    private TextView mEBPMS_brake_maint_req;
    private ImageView mEBPMS_icon_brake_maint_req;

    /**
     * mTrailer supplies the unique id for every EBS request. mEbs holds the latest data, is null
     * until the first EBSEvent and outlives a recreated view.
     */
    private Trailer mTrailer;
    private Ebs mEbs;
    /**
     * Set in onStop and cleared in onStart, so the request is re-sent only after a real stop and
     * not on the first start, where onCreate has already requested.
     */
    private boolean mStopped;

    private TextView dtc_errors_major;
    private TextView dtc_errors_major_headline;
    private TextView dtc_errors_critical;
    private TextView dtc_errors_critical_headline;
    private TextView dtc_errors_trivial;
    private TextView dtc_errors_trivial_headline;

    private View wrapper_dtc_errors;
    private View mEbsContentViews;
    private View mEBPMS_wrapper;
    private View mAlarms_wrapper;
    private View mWeights_wrapper;
    private View mAxles_wrapper;
    private View mGeneral_wrapper;

    /**
     * The trailer travels in the arguments bundle under the key "trailer", which onCreate reads
     * back, so a fragment recreated by the system gets the same trailer.
     */
    public static EBSFragment newInstance(Trailer trailer) {
        EBSFragment fragment = new EBSFragment();
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrailer = (Trailer) (getArguments() != null ? getArguments().getSerializable("trailer") : null);

        // The first request goes out before any view exists; its result is kept in mEbs and drawn
        // once the view is there.
        requestEbs();
    }

    private void requestEbs() {
        ServiceConnectedActivity mParentActivity = (ServiceConnectedActivity) getActivity();
        if (mParentActivity != null) {
            // The EBS request for this trailer is sent only when an activity is attached.
            // The reply callback does nothing, and 30000L is passed through unchanged.
            mParentActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId())), message -> {
            }, 30000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pending request was dropped in onStop, so polling starts again with a request now.
        if (mStopped) {
            mStopped = false;
            requestEbs();
        }
    }

    @Override
    public void onStop() {
        // Removes pending callbacks and messages whose token is RequestData.Type.EBS from the
        // view's handler, so no queued refresh runs while stopped; the view and its handler can
        // both be null here.
        if (getView() != null && getView().getHandler() != null)
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.EBS);
        mStopped = true;
        super.onStop();
    }

    /**
     * Builds the view and caches widget references only; nothing is filled with data until
     * updateUI runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ebs, container, false);

        // The headline lookup is guarded, so a layout without the label only skips the styled
        // headline.
        TextView labelTextViewHeadline = null;
        try {
            labelTextViewHeadline = view.findViewById(R.id.ebs_data_page_label);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (labelTextViewHeadline != null) {
            int defaultColor = getResources().getColor(R.color.text_highlight_vehicle_data);
            int defaultColor2 = getResources().getColor(R.color.text_vehicle_data);

            // The first three characters, "EBS", get the highlight color and the remaining "Data"
            // gets the normal vehicle-data color.
            SpannableString ssHeadline = new SpannableString("EBSData");
            ssHeadline.setSpan(new ForegroundColorSpan(defaultColor), 0, 3, 0);
            ssHeadline.setSpan(new ForegroundColorSpan(defaultColor2), 3, ssHeadline.length(), 0);
            labelTextViewHeadline.setText(ssHeadline);
        }

        mProgressView = view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        mAssetName = view.findViewById(R.id.ebs_asset_name);
        mTimestampView = view.findViewById(R.id.timestamp);
        mTimestampWrapper = view.findViewById(R.id.timestamp_wrapper);

        mEBSGenErrorView = view.findViewById(R.id.ebs_general_error);
        mEbsContentViews = view.findViewById(R.id.ebs_content_views);

        // Each section is found by its wrapper id, and its children are searched only inside that
        // wrapper, so a missing section leaves all of its fields unset.
        mEBPMS_wrapper = view.findViewById(R.id.ebpms_view);
        if (mEBPMS_wrapper != null) {
            mEBPMS_swState = mEBPMS_wrapper.findViewById(R.id.value_sw_status);
            mEBPMS_perf = mEBPMS_wrapper.findViewById(R.id.value_brake_perf);
            mEBPMS_perfTrend = mEBPMS_wrapper.findViewById(R.id.value_brake_trend);
            mEBPMS_brake_maint_req = mEBPMS_wrapper.findViewById(R.id.value_brake_maint_req);
            mEBPMS_icon_brake_maint_req = mEBPMS_wrapper.findViewById(R.id.icon_brake_maint_req);
        }

        mAlarms_wrapper = view.findViewById(R.id.ebs_alarms_view);
        if (mAlarms_wrapper != null) {
            mControlLampRedView = mAlarms_wrapper.findViewById(R.id.control_lamp_red);
            mControlLampRedCircleView = mAlarms_wrapper.findViewById(R.id.control_lamp_red_circle);
            mControlLampYellowView = mAlarms_wrapper.findViewById(R.id.control_lamp_yellow);
            mControlLampYellowCircleView = mAlarms_wrapper.findViewById(R.id.control_lamp_yellow_circle);
            wrapper_dtc_errors = mAlarms_wrapper.findViewById(R.id.wrapper_dtc_errors);

            // Each DTC category has a list view and a headline; both are needed for
            // updateAlarmsView to touch that category.
            dtc_errors_major = mAlarms_wrapper.findViewById(R.id.dtc_errors_major);
            dtc_errors_major_headline = mAlarms_wrapper.findViewById(R.id.dtc_errors_major_headline);
            dtc_errors_critical = mAlarms_wrapper.findViewById(R.id.dtc_errors_critical);
            dtc_errors_critical_headline = mAlarms_wrapper.findViewById(R.id.dtc_errors_critical_headline);
            dtc_errors_trivial = mAlarms_wrapper.findViewById(R.id.dtc_errors_trivial);
            dtc_errors_trivial_headline = mAlarms_wrapper.findViewById(R.id.dtc_errors_trivial_headline);
        }

        mWeights_wrapper = view.findViewById(R.id.ebs_weights);
        if (mWeights_wrapper != null) {
            mAxleLoadView = mWeights_wrapper.findViewById(R.id.value_axle_load_sum);
            mOverloadSumView = mWeights_wrapper.findViewById(R.id.value_overload_sum);
            mLoadAxleView = mWeights_wrapper.findViewById(R.id.value_load_axle);
            mOverloadAxlesView = mWeights_wrapper.findViewById(R.id.value_overload_axle);
            mCargoWeight = mWeights_wrapper.findViewById(R.id.value_cargo_weight);
        }

        mAxles_wrapper = view.findViewById(R.id.ebs_axles);
        if (mAxles_wrapper != null) {
            mLoadedAxles = mAxles_wrapper.findViewById(R.id.value_loaded_axles);
            mLiftAxle1 = mAxles_wrapper.findViewById(R.id.value_lift_axle_1);
            mLiftAxle2 = mAxles_wrapper.findViewById(R.id.value_lift_axle_2);
        }

        mGeneral_wrapper = view.findViewById(R.id.ebs_general);
        if (mGeneral_wrapper != null) {
            mEBSTypeView = mGeneral_wrapper.findViewById(R.id.ebs_type);
            mChassisNumberView = mGeneral_wrapper.findViewById(R.id.chassis_number);
            mVoltageOutView = mGeneral_wrapper.findViewById(R.id.voltage_out);
            mMileageView = mGeneral_wrapper.findViewById(R.id.mileage);
            mSpeedView = mGeneral_wrapper.findViewById(R.id.speed);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Draws whatever mEbs holds now: while it is still null this shows the progress state, and
        // after a view is recreated it shows the retained data at once.
        updateUI();
    }

    public void onEventMainThread(EBSEvent event) {
        // Stored first, so the redraw below and any later RefreshAssetEvent work from the new
        // data.
        mEbs = event.getEbs();
        // Schedules the next request with the interval taken from the data, falling back to 10
        // when the event carries no Ebs.
        Common.postDelayedUpdate(getView(),
                new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId()),
                mEbs != null ? mEbs.getUpdateInterval().intValue() : 10);
        // A hidden fragment still stores the data and schedules the next request, but its widgets
        // keep their old values until the next updateUI.
        if (isVisible())
            updateUI();
    }

    private void setAssetName(String strTitle) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // On tablets the formatted title goes to the action bar; elsewhere it goes to the
        // in-layout name view, where an empty title clears the text instead of filling the
        // template with nothing.
        if (activity != null && activity.getResources().getBoolean(R.bool.is_tablet)) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                String headline = getString(com.solmetor.lib_string_res.R.string.ab_title_trailer, strTitle);
                actionBar.setTitle(headline);
            }
        } else {
            if (mAssetName != null)
                mAssetName.setText(StringUtils.isEmpty(strTitle) ? "" : getString(com.solmetor.lib_string_res.R.string.ab_title_trailer, strTitle));
        }
    }

    private void updateEbpmsView(){
        if (mEbs != null) {
            if (mEBPMS_swState != null) {
                // The text comes from an EBSHelper translation while the color is chosen from the
                // raw value's toString(), so the names in getColorToDisplay must match those raw
                // names.
                mEBPMS_swState.setText(EBSHelper.getBrakeLiningTranslation(getContext(), mEbs.getSwState()));
                int color = getColorToDisplay(mEbs.getSwState() != null ? mEbs.getSwState().toString() : null);
                mEBPMS_swState.setTextColor(color);
            }
            if (mEBPMS_perf != null) {
                mEBPMS_perf.setText(EBSHelper.getPerformanceTranslation(getContext(), mEbs.getEbpmsPerformance()));
                int color = getColorToDisplay(mEbs.getEbpmsPerformance() != null ? mEbs.getEbpmsPerformance().toString() : null);
                mEBPMS_perf.setTextColor(color);
            }
            if (mEBPMS_perfTrend != null) {
                mEBPMS_perfTrend.setText(EBSHelper.getTrendTranslation(getContext(), mEbs.getEbpmsPerformanceTrend()));
                int color = getColorToDisplay(mEbs.getEbpmsPerformanceTrend() != null ? mEbs.getEbpmsPerformanceTrend().toString() : null);
                mEBPMS_perfTrend.setTextColor(color);
            }
            if (mEBPMS_brake_maint_req != null && mEBPMS_icon_brake_maint_req != null) {
                // Three cases: TRUE shows yes in the alarm color; FALSE shows no and null shows
                // "-", both in the default color.
                if (mEbs.getEbpmsMaintenanceRequired() == Boolean.TRUE) {
                    mEBPMS_brake_maint_req.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.yes));
                    mEBPMS_brake_maint_req.setTextColor(getContext().getResources().getColor(R.color.content_alarm));
                } else {
                    final String option =
                            (mEbs.getEbpmsMaintenanceRequired() == Boolean.FALSE) ?
                                    (getContext().getResources().getString(com.solmetor.lib_string_res.R.string.no)) : "-";
                    mEBPMS_brake_maint_req.setText(option);
                    mEBPMS_brake_maint_req.setTextColor(getResources().getColor(R.color.text_default));
                }
            }
        }
    }

    private void updateAlarmsView(){
        if (mEbs != null) {
            // Lamp state has three values: TRUE lights the lamp image, FALSE shows off and null
            // shows unknown, and the last two both use the off image.
            if (mControlLampRedView != null && mControlLampRedCircleView != null) {
                if (mEbs.getControlLampRed() == Boolean.TRUE) { // lamp on
                    mControlLampRedView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.on));
                    mControlLampRedCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_red)); // set color to red
                } else { // lamp off or unknown
                    if (mEbs.getControlLampRed() == Boolean.FALSE) {
                        mControlLampRedView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.off));
                    } else {
                        mControlLampRedView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.unknown));
                    }
                    mControlLampRedCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_off)); // set color to off
                }
            }
            if (mControlLampYellowView != null && mControlLampYellowCircleView != null) {
                if (mEbs.getControlLampYellow() == Boolean.TRUE) { // lamp on
                    mControlLampYellowView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.on));
                    mControlLampYellowCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_amber)); // set color to yellow
                } else { // lamp off or unknown
                    if (mEbs.getControlLampYellow() == Boolean.FALSE) {
                        mControlLampYellowView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.off));
                    } else {
                        mControlLampYellowView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.unknown));
                    }
                    mControlLampYellowCircleView.setImageDrawable(getResources().getDrawable(R.drawable.ebs_light_off)); // set color to off
                }
            }

            // Records whether any DTC category was shown, so the surrounding wrapper can be hidden
            // when all three lists are absent.
            boolean has_dtc_errors = false;
            if (dtc_errors_major != null && dtc_errors_major_headline != null) {
                if (mEbs.getDtcErrorListMajor() != null) {
                    has_dtc_errors = true;
                    dtc_errors_major.setVisibility(View.VISIBLE);
                    dtc_errors_major_headline.setVisibility(View.VISIBLE);
                    // Turns the comma-separated list into bullets, one per line: "A,B" becomes "•
                    // A", a line break, then "• B". An empty but non-null string still counts and
                    // shows a lone bullet.
                    dtc_errors_major.setText("\u2022 " + mEbs.getDtcErrorListMajor().replace(",", "\n\u2022 "));
                } else {
                    dtc_errors_major.setVisibility(View.GONE);
                    dtc_errors_major_headline.setVisibility(View.GONE);
                }
            }

            if (dtc_errors_critical != null && dtc_errors_critical_headline != null) {
                if (mEbs.getDtcErrorListCritical() != null) {
                    has_dtc_errors = true;
                    dtc_errors_critical.setVisibility(View.VISIBLE);
                    dtc_errors_critical_headline.setVisibility(View.VISIBLE);
                    dtc_errors_critical.setText("\u2022 " + mEbs.getDtcErrorListCritical().replace(",", "\n\u2022 "));
                } else {
                    dtc_errors_critical.setVisibility(View.GONE);
                    dtc_errors_critical_headline.setVisibility(View.GONE);
                }
            }

            if (dtc_errors_trivial != null && dtc_errors_trivial_headline != null) {
                if (mEbs.getDtcErrorListTrivial() != null) {
                    has_dtc_errors = true;
                    dtc_errors_trivial.setVisibility(View.VISIBLE);
                    dtc_errors_trivial_headline.setVisibility(View.VISIBLE);
                    dtc_errors_trivial.setText("\u2022 " + mEbs.getDtcErrorListTrivial().replace(",", "\n\u2022 "));
                } else {
                    dtc_errors_trivial.setVisibility(View.GONE);
                    dtc_errors_trivial_headline.setVisibility(View.GONE);
                }
            }

            // A category whose views are missing from the layout never sets the flag, so the
            // wrapper can be hidden even when that category has data.
            if (wrapper_dtc_errors != null) {
                if (has_dtc_errors)
                    wrapper_dtc_errors.setVisibility(View.VISIBLE);
                else
                    wrapper_dtc_errors.setVisibility(View.GONE);
            }
        }
    }
    private void updateGeneralView(){
        if (mEbs != null) {
            if (mChassisNumberView != null) {
                // Missing values are shown as "-" in every section, the same placeholder that
                // formatEbsWeight returns for null.
                final String chassisNumber = (mEbs.getChassisNumber() == null) ? "-" : mEbs.getChassisNumber();
                mChassisNumberView.setText(chassisNumber);
            }

            if (mEBSTypeView != null) {
                final String ebs_type = (mEbs.getType() == null) ? "-" : mEbs.getType();
                mEBSTypeView.setText(ebs_type);
            }

            if (mVoltageOutView != null) {
                // One decimal, rounded half-up, with a literal " V" suffix, so 13.96 is shown as
                // "14.0 V". The decimal separator follows the device locale.
                DecimalFormat df = new DecimalFormat("0.0 V");
                df.setRoundingMode(RoundingMode.HALF_UP);
                final String sVoltage = (mEbs.getVoltageOut() == null) ? "-" : df.format(mEbs.getVoltageOut());
                mVoltageOutView.setText(sVoltage);
            }

            if (mMileageView != null) {
                if (mEbs.getMileage() == null){
                    mMileageView.setText("-");
                } else {
                    // The raw mileage is passed to the format_km string resource, which decides
                    // how the number is written; speed works the same way with format_kmh.
                    mMileageView.setText(getString(com.solmetor.lib_string_res.R.string.format_km, mEbs.getMileage()));
                }
            }

            if (mSpeedView != null) {
                if (mEbs.getSpeed() == null) {
                    mSpeedView.setText("-");
                } else {
                    mSpeedView.setText(getString(com.solmetor.lib_string_res.R.string.format_kmh, mEbs.getSpeed()));
                }
            }
        }
    }
    private void updateWeightsView(){
        if (mEbs != null) {
            if (mAxleLoadView != null){
                final String sValue = (mEbs.getAxleLoadSum() != null) ? formatEbsWeight(mEbs.getAxleLoadSum()) : "-";
                mAxleLoadView.setText(sValue);
            }
            if (mOverloadSumView != null){
                final String sValue;
                // The overload sum has its own fallback: with no sum but an overload state of
                // TRUE, a text notice replaces the number; otherwise formatEbsWeight turns null
                // into "-".
                if ((mEbs.getOverloadSum() == null) && (mEbs.getOverloadState() == Boolean.TRUE)) {
                    sValue = getString(com.solmetor.lib_string_res.R.string.ebs_overload_detected);
                } else {
                    sValue = formatEbsWeight(mEbs.getOverloadSum());
                }
                mOverloadSumView.setText(sValue);
            }
            if (mLoadAxleView != null){
                final String sValue = (mEbs.getLoadAxle() != null) ? formatEbsWeight(mEbs.getLoadAxle()) : "-";
                mLoadAxleView.setText(sValue);
            }
            if (mOverloadAxlesView != null){
                final String sValue = (mEbs.getOverloadAxles() != null) ? formatEbsWeight(mEbs.getOverloadAxles()) : "-";
                mOverloadAxlesView.setText(sValue);
            }
            if (mCargoWeight != null){
                final String sValue = (mEbs.getLoadingWeight() != null) ? formatEbsWeight(mEbs.getLoadingWeight()) : "-";
                mCargoWeight.setText(sValue);
            }
        }
    }
    private void updateAxlesView(){
        if (mEbs != null) {
            if (mLoadedAxles != null){
                // The number of loaded axles is shown as a plain integer, while lift axle states
                // go through EBSHelper translations.
                final String sValue = (mEbs.getNumLoadedAxles() != null) ? mEbs.getNumLoadedAxles().toString() : "-";
                mLoadedAxles.setText(sValue);
            }
            if (mLiftAxle1 != null){
                final String sValue = (mEbs.getLiftAxle1State() != null) ? EBSHelper.getStateTranslation(getContext(), mEbs.getLiftAxle1State()) : "-";
                mLiftAxle1.setText(sValue);
            }
            if (mLiftAxle2 != null){
                final String sValue =  (mEbs.getLiftAxle2State() != null) ? EBSHelper.getStateTranslation(getContext(), mEbs.getLiftAxle2State()) : "-";
                mLiftAxle2.setText(sValue);
            }
        }
    }

    private void updateTimeStampView(Context context){
        if (mEbs != null) {
            // All three views are needed, because the null-timestamp case moves the message from
            // the timestamp row to the general error view.
            if ((mTimestampWrapper != null) && (mTimestampView != null) && (mEBSGenErrorView != null)) {
                if (mEbs.getTimestamp() != null) {
                    mTimestampWrapper.setVisibility(View.VISIBLE);

                    Date ebs_timestamp = mEbs.getTimestamp();
                    Date current = new Date();
                    // Age in milliseconds; a timestamp in the future gives a negative age and is
                    // treated as fresh.
                    long diff = current.getTime() - ebs_timestamp.getTime();
                    if (diff < 1800000L) { // < 30 min
                        // Fresh data shows the full date and time as day.month.year and a 24-hour
                        // clock, in the default color.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
                        mTimestampView.setText(sdf.format(mEbs.getTimestamp()));
                        mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                    } else { // >= 30 min
                        // Data older than 30 minutes uses the warning color and shows either a
                        // short warning followed by the time or the long warning alone, as the
                        // data's flag selects.
                        if (mEbs.getShowDetailedTimestamp()) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
                            mTimestampView.setText(String.format("%s %s", context.getString(com.solmetor.lib_string_res.R.string.ebs_timestamp_warning_old_short), sdf.format(mEbs.getTimestamp())));
                        } else {
                            mTimestampView.setText(context.getString(com.solmetor.lib_string_res.R.string.ebs_timestamp_warning_old));
                        }
                        mTimestampView.setTextColor(getResources().getColor(R.color.ebs_warning));
                    }
                } else {
                    // With no timestamp, the row is hidden and the no-data warning appears in the
                    // general error view that updateUI has just hidden, so this call must stay
                    // after that reset.
                    mTimestampWrapper.setVisibility(View.GONE);
                    mEBSGenErrorView.setVisibility(View.VISIBLE);
                    mEBSGenErrorView.setText(context.getString(com.solmetor.lib_string_res.R.string.ebs_timestamp_warning_nodata));
                }
            }
        }
    }

    /**
     * Chooses one screen state per call. For example, signal state 2 hides the content views and
     * the timestamp row and shows the format-error text, while any state other than 1 or 2 shows
     * the content and runs all section updaters.
     */
    private void updateUI() {
        Context context = getContext();
        if (mEbs != null) {
            // A data failure shows the progress bar instead of content, the same look as waiting
            // for the first data.
            if (mEbs.getDataFailure()) {
                mProgressView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
                return;
            } else {
                // Checked only on the content path, which reads strings and resources through the
                // context.
                if (context == null)
                    return;

                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                setAssetName(mEbs.getAssetName());

                // If any of these three views is missing, the content container is shown but no
                // section is filled.
                if ((mEbsContentViews != null) && (mTimestampWrapper != null) && (mEBSGenErrorView != null)){
                    // signal state 1: no data
                    if (mEbs.getSignalState() == 1){
                        mEbsContentViews.setVisibility(View.GONE);
                        mTimestampWrapper.setVisibility(View.GONE);
                        mEBSGenErrorView.setVisibility(View.VISIBLE);
                        mEBSGenErrorView.setText(context.getString(com.solmetor.lib_string_res.R.string.ebs_state_nodata));
                        return;
                    }
                    // signal state 2: data format error
                    if (mEbs.getSignalState() == 2){
                        mEbsContentViews.setVisibility(View.GONE);
                        mTimestampWrapper.setVisibility(View.GONE);
                        mEBSGenErrorView.setVisibility(View.VISIBLE);
                        mEBSGenErrorView.setText(context.getString(com.solmetor.lib_string_res.R.string.lastest_data_format_error));
                        return;
                    }
                    // Clears any earlier error state before filling the sections;
                    // updateTimeStampView may show the error view again.
                    mEbsContentViews.setVisibility(View.VISIBLE);
                    mEBSGenErrorView.setVisibility(View.GONE);

                    updateTimeStampView(context);
                    updateEbpmsView();
                    updateAlarmsView();
                    updateWeightsView();
                    updateAxlesView();
                    updateGeneralView();
                }
            }
        } else {
            // No data yet: progress state, and the title is cleared, which on phones empties the
            // name view.
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            setAssetName("");
        }
    }

    public void onEventMainThread(RefreshAssetEvent event) {
        // Acts only while visible. A delay of 0 sends the EBS request at once, exactly as
        // requestEbs does; any other delay hands the request to Common.postDelayedUpdate.
        if (isVisible()) {
            int refreshDelay = event.getRefreshDelay();
            if (refreshDelay == 0) {
                ServiceConnectedActivity mParentActivity = (ServiceConnectedActivity) getActivity();
                if (mParentActivity != null) {
                    mParentActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId())), message -> {
                    }, 30000L);
                }
            } else
                Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.EBS, mTrailer.getUniqueId()), refreshDelay);
        }
    }

    /**
     * Maps a status name to a text color: good or rising states get the OK color, bad, falling or
     * insufficient states get the alarm color, and any other name or null gets the default color.
     */
    private int getColorToDisplay(String ebs_status){
        if (ebs_status != null) {
            switch (ebs_status) {
                case "RISING":
                case "BRAKE_LINING_SUFFICIENT":
                case "OK":
                case "STRONGLY_RISING": {
                    return getResources().getColor(R.color.content_ok);
                }
                case "AGGRESSIVE":
                case "BAD":
                case "BRAKE_LINING_ERROR":
                case "FALLING":
                case "BRAKE_LINING_NOT_SUFFICIENT":
                case "CRASHING": {
                    return getResources().getColor(R.color.content_alarm);
                }
                default: {
                    return getResources().getColor(R.color.text_default);
                }
            }
        } else {
            return getResources().getColor(R.color.text_default);
        }
    }

    /**
     * Divides by 1000 to show tonnes: 12340 becomes 12.34 and prints as "12.3 t", with the device
     * locale's decimal separator. Null gives "-", and the fixed text for negative values always
     * uses a dot.
     */
    private String formatEbsWeight(Integer value){
        if (value == null){
            return "-";
        }
        if (value < 0){
            // negative values are shown as 0.0 t
            return "0.0 t";
        }
        return String.format("%01.1f t", ((double)value)/1000);
    }
}
