/*
 * A vertical list with one expandable block per asset of a VehicleData, each block inflated from a
 * shared layout and filled through an inner holder class. setAssetViews either rebuilds every row
 * from scratch or, in update mode, refills the existing rows from the newly supplied data, using
 * the asset index each holder stored when it was created. The holders read the outer mVehicleData
 * and resources, so they only work attached to their VehicleDataView. Tapping an expand icon only
 * reports the asset index to the listener; the row changes only on a later setAssetViews call that
 * carries the new expanded flag.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.common.model.VehicleData;
import eu.ralvara.common.model.VehicleDataAsset;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VehicleDataView extends LinearLayout {

    /**
     * One holder per inflated row, added in the same order as addView, so the holder at position i
     * belongs to asset i and child view i.
     */
    private final ArrayList<VehicleDataAssetViewHolder> mViewHolders = new ArrayList<>();
    /**
     * Replaced on every setAssetViews call; each populate looks its asset up in here by index, so
     * update mode always shows the latest data.
     */
    private VehicleData mVehicleData;

    /**
     * May be null, in which case expand clicks are ignored.
     */
    private OnAssetClickedListener mListener;

    /**
     * Callback that receives the index of the asset whose expand icon was tapped.
     */
    public interface OnAssetClickedListener {
        void onExpandClicked(int idx_asset);
    }

    public VehicleDataView(Context context) {
        super(context);
        init();
    }

    public VehicleDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VehicleDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors so that asset rows stack top to bottom whichever way the
     * view is created.
     */
    private void init() {
        setOrientation(VERTICAL);
    }

    /**
     * Stores the data and listener before anything else, because populateVehicleDataAsset and the
     * click lambdas read them from the fields. A null vd or a null asset array gives a count of
     * zero, so a full rebuild then leaves the view empty.
     */
    public void setAssetViews(VehicleData vd, boolean as_update, OnAssetClickedListener l) {
        mVehicleData = vd;
        mListener = l;
        int cnt = 0;
        if (mVehicleData != null) {
            if (mVehicleData.getAssets() != null) {
                cnt = mVehicleData.getAssets().length;
            }
        }

        // Full mode throws away all rows and holders and builds one per asset; update mode keeps
        // the existing rows and their count, so it only suits data with the same asset layout as
        // the last full build.
        if(!as_update) {
            /* full instantiation of views */
            removeAllViews();
            if(mViewHolders != null) {
                mViewHolders.clear();
                for (int i = 0; i < cnt; i++) {
                    // Inflated with attachToRoot false so the row can be filled before the
                    // explicit addView below, which keeps the child order equal to the asset
                    // index.
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.vehicle_data_content_layout, this, false);
                    VehicleDataAssetViewHolder holder = new VehicleDataAssetViewHolder(v, i);
                    populateVehicleDataAsset(holder, i);
                    addView(v);
                    mViewHolders.add(holder);
                }
            }
        }
        else {
            /* update */
            for(VehicleDataAssetViewHolder vh : mViewHolders) {
                // Uses the index stored in the holder, not the loop position; a holder whose asset
                // lookup now yields null is left showing its old content.
                populateVehicleDataAsset(vh, vh.mIdxAsset);
            }
        }

    }

    /**
     * Does nothing at all when there is no data, no asset at this index or no context, so the row
     * keeps whatever it showed before.
     */
    private void populateVehicleDataAsset(VehicleDataAssetViewHolder vh, int idx_asset) {
        VehicleDataAsset a = null;
        if(mVehicleData != null) {
            a = mVehicleData.getAsset(idx_asset);
        }
        Context c = getContext();
        if(a != null && c != null) {
            vh.setAssetName(a.getAssetName());

            /* do we need to change the expand icon? */
            if(vh.mExpandedIcon != null) {
                // The icon points up for an expanded asset and down for a collapsed one, mirroring
                // the asset's UI flag rather than any state kept in the view.
                if(a.getUiIsExpanded()) {
                    vh.mExpandedIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
                }
                else {
                    vh.mExpandedIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));
                }
                // The click listener is set again on each populate; the lambda captures this row's
                // index, which is passed on to onClickExpandIcon.
                vh.mExpandedIcon.setOnClickListener(v -> onClickExpandIcon(idx_asset));
            }

            /* do we need to change the visibility of the content area? */
            if(vh.vehicle_asset_content != null) {
                // Collapsed assets hide the whole content area with GONE, so it takes no space in
                // the list.
                vh.vehicle_asset_content.setVisibility(a.getUiIsExpanded() ? View.VISIBLE : View.GONE);
            }

            /* populate timestamp view */
            vh.updateTimeStampView(c, a);

            /* populate vehicle view */
            vh.updateVehicleView(c, a);
            // Unlike the other updates this one needs no context because it shows the asset's
            // strings as they are.
            vh.updateGeneralView(a);

            /* populate emob view */
            vh.updateEmobView(c, a);

        }
    }

    /**
     * Forwards the tapped index to the listener if one is set; it does not toggle anything itself.
     */
    public void onClickExpandIcon(int idx_asset) {
        if(mListener != null) {
            mListener.onExpandClicked(idx_asset);
        }
    }

    public class VehicleDataAssetViewHolder {

        /**
         * Static, so both formats are built once and shared by every holder of every
         * VehicleDataView.
         */
        static DecimalFormat dfWeight;
        static DecimalFormat dfPwgAvg;

        static {
            // Pattern gives at least one integer digit and exactly one decimal followed by " t";
            // HALF_UP rounds 7.46 to "7.5 t".
            dfWeight  = new DecimalFormat("0.0 t");
            dfWeight.setRoundingMode(RoundingMode.HALF_UP);
            // The unit is quoted so the slash and letters are printed literally after the number.
            dfPwgAvg  = new DecimalFormat("0.0 'kWh/100km'");
            dfPwgAvg.setRoundingMode(RoundingMode.HALF_UP);
        }

        public TextView mAssetName = null;
        public ImageView mExpandedIcon;
        public View vehicle_asset_content = null;
        public TextView mTimestampView;
        public View mTimestampWrapper;
        public View mViewVehicle;
        public View mViewGeneral;
        public View mViewEmob;
        /**
         * Index into the VehicleData asset array, kept so update mode can refill this row without
         * rebuilding it.
         */
        public int mIdxAsset;

        /* vehicle view items */
        public TextView mVehicle_stop_drive;
        public TextView mVehicle_speed;
        public TextView mVehicle_ignition;
        public TextView mVehicle_odo_best;
        public TextView mVehicle_odo_fms;
        public TextView mVehicle_odo_gps;
        public TextView mVehicle_fuel_level;
        public TextView mVehicle_adblue_level;
        public TextView mVehicle_total_weight;
        public TextView mVehicle_pto_state;

        public TextView mGeneral_lic_plate;
        public TextView mGeneral_vin;
        public TextView mGeneral_obu_sn;
        public TextView mGeneral_obu_type;
        public TextView mGeneral_pwr_source;

        /* eMob view items */
        public TextView mEmob_dist_rem;
        public TextView mEmob_soc;
        public TextView mEmob_charge_state;
        public TextView mEmob_total_pwr;
        public TextView mEmob_total_pwr_avg;
        public TextView mEmob_operating_hours;

        /**
         * Each section's fields are looked up inside that section's view; if a section is missing
         * from the layout its fields stay null, and every update method checks for null, so the
         * holder still works with partial layouts.
         */
        public VehicleDataAssetViewHolder(View vg, int idx_asset) {
            mIdxAsset = idx_asset;
            mAssetName = vg.findViewById(R.id.vehicle_asset_name);
            mExpandedIcon = vg.findViewById(R.id.vehicle_icon_expand);
            vehicle_asset_content = vg.findViewById(R.id.vehicle_asset_content);
            mTimestampView = vg.findViewById(R.id.timestamp);
            mTimestampWrapper = vg.findViewById(R.id.timestamp_wrapper);
            mViewVehicle = vg.findViewById(R.id.vehicle_view);
            if(mViewVehicle != null) {
                mVehicle_stop_drive = mViewVehicle.findViewById(R.id.stop_drive);
                mVehicle_speed = mViewVehicle.findViewById(R.id.speed);
                mVehicle_ignition = mViewVehicle.findViewById(R.id.ignition);
                mVehicle_odo_best = mViewVehicle.findViewById(R.id.odo_best);
                mVehicle_odo_fms = mViewVehicle.findViewById(R.id.odo_fms);
                mVehicle_odo_gps = mViewVehicle.findViewById(R.id.odo_gps);
                mVehicle_fuel_level = mViewVehicle.findViewById(R.id.fuel_level);
                mVehicle_adblue_level = mViewVehicle.findViewById(R.id.adblue_level);
                mVehicle_total_weight = mViewVehicle.findViewById(R.id.total_weight);
                mVehicle_pto_state = mViewVehicle.findViewById(R.id.pto_state);
            }
            mViewGeneral = vg.findViewById(R.id.general_view);
            if(mViewGeneral != null) {
                mGeneral_lic_plate = mViewGeneral.findViewById(R.id.lic_plate);
                mGeneral_vin = mViewGeneral.findViewById(R.id.vin);
                mGeneral_obu_sn = mViewGeneral.findViewById(R.id.obu_sn);
                mGeneral_obu_type = mViewGeneral.findViewById(R.id.obu_type);
                mGeneral_pwr_source = mViewGeneral.findViewById(R.id.pwr_source);
            }
            mViewEmob = vg.findViewById(R.id.emob_view);
            if(mViewEmob != null) {
                mEmob_dist_rem = mViewEmob.findViewById(R.id.emob_dist_rem);
                mEmob_soc = mViewEmob.findViewById(R.id.emob_soc);
                mEmob_charge_state = mViewEmob.findViewById(R.id.emob_charge_state);
                mEmob_total_pwr = mViewEmob.findViewById(R.id.emob_total_pwr);
                mEmob_total_pwr_avg = mViewEmob.findViewById(R.id.emob_total_pwr_avg);
                mEmob_operating_hours = mViewEmob.findViewById(R.id.operating_hours);
            }
        }

        /**
         * A name that StringUtils.isEmpty judges empty is shown as a blank label.
         */
        public void setAssetName(String name) {
            if(mAssetName != null) {
                mAssetName.setText(StringUtils.isEmpty(name) ? "" : name);
            }
        }

        public void updateTimeStampView(Context c, VehicleDataAsset a) {
            // Needs the outer mVehicleData as well as both timestamp views; the asset itself is
            // not null-checked here because populateVehicleDataAsset only calls this with a
            // non-null asset.
            if(mVehicleData != null && mTimestampWrapper != null && mTimestampView != null) {
                // The timestamp line is only shown for expanded assets; collapsed ones hide its
                // wrapper.
                if(a.getUiIsExpanded()) {
                    mTimestampWrapper.setVisibility(View.VISIBLE);
                    if(a.getTimestamp() != null) {
                        Date curDate = new Date();
                        // Age of the data in milliseconds relative to the device clock at the
                        // moment of populating.
                        long dt = curDate.getTime() - a.getTimestamp().getTime();

                        // The limit is 30 × 60 × 1000 = 1,800,000 ms; data 10 minutes old gives
                        // 600,000 and is shown as a date and time, and a timestamp ahead of the
                        // device clock gives a negative age and is shown the same way.
                        if(dt < (30*60*1000)) /* 30 mn */ {
                            // Built per call with a fixed pattern and German locale, so the text
                            // reads day.month.year - hours:minutes:seconds whatever the device
                            // language.
                            SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
                            mTimestampView.setText(sdfDateTime.format(a.getTimestamp()));
                            mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                        }
                        else /* more than 30 mn old */ {
                            // Stale data shows a warning text in the warning colour instead of the
                            // time.
                            mTimestampView.setText(c.getString(com.solmetor.lib_string_res.R.string.ebs_timestamp_warning_old));
                            mTimestampView.setTextColor(c.getResources().getColor(R.color.ebs_warning));
                        }
                    }
                    else {
                        // An asset with no timestamp shows a no-data warning, also in the warning
                        // colour.
                        mTimestampView.setText(c.getString(com.solmetor.lib_string_res.R.string.ebs_timestamp_warning_nodata));
                        mTimestampView.setTextColor(c.getResources().getColor(R.color.ebs_warning));
                    }
                }
                else {
                    mTimestampWrapper.setVisibility(View.GONE);
                }
            }
        }

        public void updateVehicleView(Context c, VehicleDataAsset a) {
            // With no asset or no context every vehicle field falls back to "-".
            if (a != null && c != null) {

                if (mVehicle_stop_drive != null)
                    mVehicle_stop_drive.setText(translateMovingState(c, a.getDriveStopState()));

                if (mVehicle_speed != null)
                    mVehicle_speed.setText(formatSpeedText(a.getFms_speed()));

                if (mVehicle_ignition != null) {
                    // A null ignition state shows "-" rather than on or off.
                    if (a.getIgnition() != null)
                        mVehicle_ignition.setText(c.getString(a.getIgnition() == Boolean.TRUE ? com.solmetor.lib_string_res.R.string.devconfig_report_ignition_on : com.solmetor.lib_string_res.R.string.devconfig_report_ignition_off));
                    else
                        mVehicle_ignition.setText("-");
                }

                // The three odometers all arrive in metres and are shown as whole kilometres by
                // formatDistanceText.
                if (mVehicle_odo_best != null)
                    mVehicle_odo_best.setText(formatDistanceText(a.getOdometer_best_meter()));

                if (mVehicle_odo_fms != null)
                    mVehicle_odo_fms.setText(formatDistanceText(a.getOdometer_fms_meter()));

                if (mVehicle_odo_gps != null)
                    mVehicle_odo_gps.setText(formatDistanceText(a.getOdometer_gps_meter()));

                if (mVehicle_fuel_level != null)
                    mVehicle_fuel_level.setText(formatPercentageText(a.getFuel_level()));

                if (mVehicle_adblue_level != null)
                    mVehicle_adblue_level.setText(formatPercentageText(a.getAdblue_level()));

                // Combined weight arrives in kilograms and is shown in tonnes with one decimal.
                if (mVehicle_total_weight != null)
                    mVehicle_total_weight.setText(formatWeightText(a.getComb_weight_kg()));

                if(mVehicle_pto_state != null) {
                    // The power take-off state reuses the ignition on/off strings, with "-" when
                    // it is null.
                    if (a.getPto_state() != null)
                        mVehicle_pto_state.setText(c.getString(a.getPto_state() == Boolean.TRUE ? com.solmetor.lib_string_res.R.string.devconfig_report_ignition_on : com.solmetor.lib_string_res.R.string.devconfig_report_ignition_off));
                    else
                        mVehicle_pto_state.setText("-");
                }
            } else {
                if (mVehicle_stop_drive != null)
                    mVehicle_stop_drive.setText("-");

                if (mVehicle_speed != null)
                    mVehicle_speed.setText("-");

                if (mVehicle_ignition != null)
                    mVehicle_ignition.setText("-");

                if (mVehicle_odo_best != null)
                    mVehicle_odo_best.setText("-");

                if (mVehicle_odo_fms != null)
                    mVehicle_odo_fms.setText("-");

                if (mVehicle_odo_gps != null)
                    mVehicle_odo_gps.setText("-");

                if (mVehicle_fuel_level != null)
                    mVehicle_fuel_level.setText("-");

                if (mVehicle_adblue_level != null)
                    mVehicle_adblue_level.setText("-");

                if (mVehicle_total_weight != null)
                    mVehicle_total_weight.setText("-");

                if(mVehicle_pto_state != null)
                    mVehicle_pto_state.setText("-");
            }
        }

        /**
         * General fields are plain strings shown as they are, with "-" for each one that is null.
         */
        public void updateGeneralView(VehicleDataAsset a) {
            if(a != null) {
                if(mGeneral_lic_plate != null)
                    mGeneral_lic_plate.setText(a.getLic_plate() != null ? a.getLic_plate() : "-");

                if(mGeneral_vin != null)
                    mGeneral_vin.setText(a.getVin() != null ? a.getVin() : "-");

                if(mGeneral_obu_sn != null)
                    mGeneral_obu_sn.setText(a.getObu_sn() != null ? a.getObu_sn() : "-");

                if(mGeneral_obu_type != null)
                    mGeneral_obu_type.setText(a.getObu_type() != null ? a.getObu_type() : "-");

                if(mGeneral_pwr_source != null)
                    mGeneral_pwr_source.setText(a.getPwr() != null ? a.getPwr() : "-");
            }
            else {
                if(mGeneral_lic_plate != null)
                    mGeneral_lic_plate.setText("-");

                if(mGeneral_vin != null)
                    mGeneral_vin.setText("-");

                if(mGeneral_obu_sn != null)
                    mGeneral_obu_sn.setText("-");

                if(mGeneral_obu_type != null)
                    mGeneral_obu_type.setText("-");

                if(mGeneral_pwr_source != null)
                    mGeneral_pwr_source.setText("-");
            }
        }

        /**
         * With no asset or no context every e-mobility field falls back to "-".
         */
        public void updateEmobView(Context c, VehicleDataAsset a) {
            if(a != null && c != null) {
                if(mEmob_dist_rem != null)
                    mEmob_dist_rem.setText(formatDistanceText_KM(a.getEmob_dist_rem_km()));

                if(mEmob_soc != null)
                    mEmob_soc.setText(formatPercentageText(a.getEmob_soc()));

                if(mEmob_charge_state != null)
                    mEmob_charge_state.setText(formatEmobChargeState(c, a.getEmob_charge_state()));

                if(mEmob_total_pwr != null)
                    mEmob_total_pwr.setText(formatKWhText(a.getEmob_total_pwr()));

                if(mEmob_total_pwr_avg != null)
                    mEmob_total_pwr_avg.setText(formatKWhAvg100kmText(a.getEmob_total_pwr_avg()));

                if(mEmob_operating_hours != null)
                    mEmob_operating_hours.setText(formatHoursText(a.getOperating_hours()));
            }
            else {
                if(mEmob_dist_rem != null)
                    mEmob_dist_rem.setText("-");

                if(mEmob_soc != null)
                    mEmob_soc.setText("-");

                if(mEmob_charge_state != null)
                    mEmob_charge_state.setText("-");

                if(mEmob_total_pwr != null)
                    mEmob_total_pwr.setText("-");

                if(mEmob_total_pwr_avg != null)
                    mEmob_total_pwr_avg.setText("-");

                if(mEmob_operating_hours != null)
                    mEmob_operating_hours.setText("-");
            }
        }

        /**
         * Each formatter below returns "-" for a null value, so a missing reading never shows a
         * number.
         */
        private static String formatSpeedText(Integer iSpeed) {
            String sRet = "-";
            if(iSpeed != null) {
                sRet = iSpeed + " km/h";
            }
            return sRet;
        }

        /**
         * Integer division truncates to whole kilometres, so 12,345 m gives "12 km" and anything
         * under 1,000 m gives "0 km".
         */
        private static String formatDistanceText(Long lMeter) {
            String sRet = "-";
            if(lMeter != null) {
                sRet = (lMeter / 1000) + " km";
            }
            return sRet;
        }

        /**
         * The value is already in kilometres, so no conversion is done.
         */
        private static String formatDistanceText_KM(Long lKm) {
            String sRet = "-";
            if(lKm != null) {
                sRet = lKm + " km";
            }
            return sRet;
        }

        /**
         * The number is shown as it is; no range check is made.
         */
        private static String formatPercentageText(Integer iPrct) {
            String sRet = "-";
            if(iPrct != null) {
                sRet = iPrct + " %";
            }
            return sRet;
        }

        /**
         * Maps known charge-state codes to localised text, with both
         * "STATUS_HIGH_VOLTAGE_BATTERY_CHARGING" and "CHARGING" mapped to the same charging text.
         * Arrow cases do not fall through, so exactly one branch runs. An unknown code such as
         * "FOO" gives the unknown text followed by " (FOO)", so the raw code stays visible.
         */
        private static String formatEmobChargeState(Context c, String cs) {
            String sRet = "-";
            if(cs != null && c != null) {
                switch(cs) {
                    case "ERROR"-> {
                        sRet = c.getResources().getString(com.solmetor.lib_string_res.R.string.error);
                    }
                    case "STATUS_HIGH_VOLTAGE_BATTERY_20"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_20);
                    }
                    case "STATUS_HIGH_VOLTAGE_BATTERY_80"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_80);
                    }
                    case "STATUS_HIGH_VOLTAGE_BATTERY_20_80"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_20_80);
                    }
                    case "STATUS_HIGH_VOLTAGE_BATTERY_CHARGING", "CHARGING"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_charging);
                    }
                    case "NOT_AVAILABLE"-> {
                        sRet = c.getResources().getString(com.solmetor.lib_string_res.R.string.gw_pro_diag_notavailable);
                    }
                    case "STATUS_CHARGING_ERROR"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_cerr);
                    }
                    case "CHARGING_AC"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_ac);
                    }
                    case "CHARGING_DC"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_dc);
                    }
                    case "NOT_CHARGING"-> {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_emob_cst_notc);
                    }
                    default-> {
                        sRet = c.getResources().getString(com.solmetor.lib_string_res.R.string.unknown) + " (" + cs + ")";
                    }
                }
            }
            return sRet;
        }

        /**
         * Kilograms are divided by 1000 as a float and formatted by dfWeight, so 7,460 kg gives
         * "7.5 t" and 40,000 kg gives "40.0 t".
         */
        private static String formatWeightText(Integer iKg) {
            String sRet = "-";
            if(iKg != null) {
                sRet = dfWeight.format((float)iKg / 1000f);
            }
            return sRet;
        }

        /**
         * The energy total is a whole number and is shown without conversion.
         */
        private static String formatKWhText(Long lKWh) {
            String sRet = "-";
            if(lKWh != null) {
                sRet = lKWh + " kWh";
            }
            return sRet;
        }

        /**
         * Formatted with one decimal and HALF_UP rounding, so 18.25 gives "18.3 kWh/100km".
         */
        private static String formatKWhAvg100kmText(Double dKWhPer100) {
            String sRet = "-";
            if(dKWhPer100 != null) {
                sRet = dfPwgAvg.format(dKWhPer100.doubleValue());
            }
            return sRet;
        }

        /**
         * Operating hours are shown as a whole number without conversion.
         */
        private static String formatHoursText(Long lHours) {
            String sRet = "-";
            if(lHours != null) {
                sRet = lHours + " h";
            }
            return sRet;
        }

        /**
         * Groups raw movement codes into two displayed states: "STAT" and "STAT_SENSOR" read as
         * standing, and "MOV" and "MOV_NOIGN" as driving. Any other code shows the unknown text
         * with the raw code in brackets, and a null code or context gives "-".
         */
        private static String translateMovingState(Context c, String s) {
            String sRet = "-";
            if(s != null && c != null) {
                switch(s) {
                    case "STAT", "STAT_SENSOR": {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_movstate_standing);
                        break;
                    }
                    case "MOV", "MOV_NOIGN": {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.vehdata_movstate_driving);
                        break;
                    }
                    default: {
                        sRet = c.getString(com.solmetor.lib_string_res.R.string.unknown) + " (" + s + ")";
                        break;
                    }
                }
            }
            return sRet;
        }
    }

}
