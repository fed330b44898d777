/*
 * Renders a vertical list of temperature asset cards from a Temperatures snapshot and forwards
 * taps on card controls to one OnAssetClickedListener. setTemperatures either discards and
 * rebuilds all cards or, when bRebuild is true, refills the existing TempAssetViewHolder objects
 * in place. In both paths populateTempAsset fills one card from the asset at the index stored in
 * its holder. That index is what every callback reports as the position, so positions are indexes
 * into the asset array, not child positions in this layout. Feature flags are read once per
 * setTemperatures call and passed down, and the public tempAsset field is left holding the asset
 * of the card filled last.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.AlarmGroupHelper;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TemperatureView extends LinearLayout {

    /**
     * Snapshot from the last setTemperatures call. populateTempAsset reads assets from it by
     * index, so it must stay aligned with the indexes stored in the holders.
     */
    private Temperatures mTemperatures;
    /**
     * Overwritten by populateTempAsset for each card it fills, so after a pass it holds the asset
     * of the last card populated; it is null until the first card is drawn.
     */
    public TemperatureAsset tempAsset;
    /**
     * Length of the asset array of the current snapshot, or 0 when the snapshot or its array is
     * null, in which case the build loop adds no cards.
     */
    int iNumAssets;

    /**
     * Holders for the cards currently in this layout, in the same order as the child views. The
     * refresh path walks this list instead of the asset array.
     */
    private ArrayList<TempAssetViewHolder> mViewHolders = new ArrayList<>();

    /**
     * Receiver for all card clicks. Each onClick method drops the event while this is null.
     */
    OnAssetClickedListener mListener;

    public TemperatureView(Context context) {
        super(context);
        init();
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor routes through here. Cards are appended one after another, so vertical
     * orientation stacks them.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * set assets to be shown
     * @param asTemperatures temperatures of all assets
     * @param bRebuild if true, only the existing asset views are refreshed
     * @param bAllowFavs
     * @param bAllowDeactivate
     * @param isCompact use the compact asset layout
     * @param isZoomed
     * @param isPdaMode also show assets without temperature data depending on their connection type
     * @param listener click-listener
     */
    public void setTemperatures(Temperatures asTemperatures, boolean bRebuild, boolean bAllowFavs, boolean bAllowDeactivate, boolean isCompact, boolean isZoomed, boolean isPdaMode, OnAssetClickedListener listener) {

        // The configuration is read once per call and handed to populateTempAsset for every card,
        // so all cards of one pass see the same flags.
        ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
        boolean isTemperatureSurveillanceActive = configHelper.isTemperatureSurveillanceEnabled();
        boolean isTempRangesAvailable = configHelper.areTemperatureRangesAvailable();
        boolean isTccAlarmManagementEnabled = configHelper.isTccAlarmMgrEnabled();
        boolean isAlarmGroupsEnabled = configHelper.isAlarmGroupsEnabled();

        int i;
        mListener = listener;
        mTemperatures = asTemperatures;
        // A null snapshot or asset array gives 0 here, and the full build then leaves the layout
        // empty. The refresh path reads mTemperatures for every existing holder, so it needs a
        // non-null snapshot whenever holders exist.
        iNumAssets = mTemperatures != null && mTemperatures.getAssets() != null ? mTemperatures.getAssets().length : 0;

        // Full build: every card and holder is discarded and recreated. The else branch keeps the
        // cards and only rewrites their content, which relies on the new snapshot listing assets
        // in the same order as the one the holders were built from.
        if (!bRebuild) {
            // The holder list is cleared together with the child views, so no holder keeps
            // pointing at a detached card.
            this.removeAllViews();
            if (mViewHolders != null)
                mViewHolders.clear();

            for (i = 0; i < iNumAssets; i++) {
                // An asset gets a card if it has temperature data, or in PDA mode if it is a
                // BLE_DATA asset, or in PDA mode on the full layout if its connection type is BOTH
                // or LATEST_DATA. Example: a LATEST_DATA asset without data shows in PDA mode with
                // the full layout but not with the compact one. A BLE_DATA asset without data
                // shows in PDA mode with either layout.
                if (mTemperatures.getAssets()[i].getTemperatureDataAvailable() == true || (!isCompact &&
                        (isPdaMode && mTemperatures.getAssets()[i].getConnType() == TemperatureAsset.AssetConnectionType.BOTH || isPdaMode && mTemperatures.getAssets()[i].getConnType() == TemperatureAsset.AssetConnectionType.LATEST_DATA)) || (isPdaMode && (mTemperatures.getAssets()[i].getConnType() == TemperatureAsset.AssetConnectionType.BLE_DATA))) {
                    TempAssetViewHolder viewHolder;

                    // The card is inflated with this layout as parent but not attached, so the
                    // card layout's own layout params apply. addView below attaches it only after
                    // it is populated.
                    View v = LayoutInflater.from(getContext()).inflate(isCompact ? R.layout.view_temperature_asset_compact : R.layout.view_temperature_asset, this, false);

                    // The holder stores i, the index in the asset array. Skipped assets make this
                    // differ from the card's child position in this layout.
                    viewHolder = new TempAssetViewHolder(v, i, getContext(), isCompact, isZoomed, mTemperatures.getAssets()[i].getAssetReaderIdx());
                    // Temperature ranges are shown for a card only if the feature is available and
                    // the asset has an asset id.
                    populateTempAsset(viewHolder, i, bAllowFavs, bAllowDeactivate, isTemperatureSurveillanceActive, isTempRangesAvailable && mTemperatures.getAssets()[i].getAssetId() != null, isCompact, isZoomed, isTccAlarmManagementEnabled, isAlarmGroupsEnabled);
                    addView(v);
                    // Holder order matches child order because both are appended in the same step.
                    mViewHolders.add(viewHolder);
                }
            }
        } else {
            // Refresh: only existing holders are visited, so an asset that had no card stays
            // without one even if it now qualifies.
            for (i = 0; i < mViewHolders.size(); i++) {
                // In compact mode, a card whose asset has lost its temperature data is not
                // repopulated and keeps the content from its last update.
                if (isCompact && mTemperatures.getAssets()[mViewHolders.get(i).mIdxTemperatures].getTemperatureDataAvailable() == false)
                    continue;
                populateTempAsset(mViewHolders.get(i), mViewHolders.get(i).mIdxTemperatures, bAllowFavs, bAllowDeactivate, isTemperatureSurveillanceActive, isTempRangesAvailable && mTemperatures.getAssets()[mViewHolders.get(i).mIdxTemperatures].getAssetId() != null, isCompact, isZoomed, isTccAlarmManagementEnabled, isAlarmGroupsEnabled);
            }
        }
    }

    /**
     * depending on state of TCC determine if user is allowed to select the alarm tmperature range
     * @param tccAlarmState
     * @return
     */
    private boolean isTemperatureRangeSelectionPossible(AssetTccAlarms.TccAlarmState tccAlarmState) {
        boolean bEnabled = true;
        // Selection is blocked only for UNKNOWN and WAITING; every other state returns true, and
        // so does a null state. populateTempAsset passes null when a sensor has no range, so such
        // sensors stay clickable while ranges are available.
        if (tccAlarmState == AssetTccAlarms.TccAlarmState.UNKNOWN || tccAlarmState == AssetTccAlarms.TccAlarmState.WAITING) {
            bEnabled = false;
        }
        return bEnabled;
    }

    /**
     * set state icon for a temperature range, hide it if there is no state
     * @param imageView
     * @param tccAlarmState
     */
    private void setTempRangeStateIcon(ImageView imageView, AssetTccAlarms.TccAlarmState tccAlarmState) {
        Drawable drawable = null;

        // A null image view makes the call a no-op. A null state, or a state not listed below,
        // hides the icon.
        if (imageView != null) {
            if (tccAlarmState == null) {
                imageView.setVisibility(View.GONE);
                return;
            }
            // Pending states (UNKNOWN, WAITING and the two REQUESTED states) get the inactive icon
            // in the warning color. INACTIVE and ACTIVE get the active icon in the ok color. The
            // remote, error and removed states get the active icon in the red alert color.
            switch (tccAlarmState) {
                case UNKNOWN:
                case WAITING:
                case REQUESTED_ACTIVE:
                case REQUESTED_INACTIVE:
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_trailer_indicator_inactive, null);
                    // mutate() gives this drawable its own state, so the color filter does not
                    // tint other users of the same drawable resource.
                    drawable.mutate().setColorFilter(getContext().getResources().getColor(R.color.content_warning), PorterDuff.Mode.SRC_IN);
                    break;
                case INACTIVE:
                case ACTIVE:
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_trailer_indicator_active, null);
                    drawable.mutate().setColorFilter(getContext().getResources().getColor(R.color.content_ok), PorterDuff.Mode.SRC_IN);
                    break;
                case INACTIVE_REMOTE:
                case ACTIVE_REMOTE:
                case ERROR:
                case RANGE_REMOVED:
                    drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_trailer_indicator_active, null);
                    drawable.mutate().setColorFilter(getContext().getResources().getColor(R.color.content_redalert), PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setVisibility(View.GONE);
                    return;
            }

            if (drawable != null)
                imageView.setImageDrawable(drawable);
            // Set visible explicitly because an earlier call with a null or unlisted state may
            // have hidden this icon.
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills one card from the asset at iAsset in a fixed order: header icons and name, expand
     * state, timestamp and sensor grid, cool unit data, the favourites or alarm group buttons, and
     * the TempLog button. Views missing from the inflated layout are skipped by null checks, which
     * lets the compact and full layouts share this code. The sensor grid is cleared on every call
     * and refilled only for expanded or compact cards, so repeated calls on one holder do not
     * duplicate sensor tiles.
     */
    private void populateTempAsset(TempAssetViewHolder viewHolderIn, int iAsset, boolean bAllowFavs, boolean bAllowDeactivate, boolean isTemperatureSurveillanceActive, boolean isTempRangesAvailable, boolean isCompact, boolean isZoomed, boolean isTccAlarmManagementEnabled, boolean isAlarmGroupsEnabled) {
        int i;
        int iNumSensors = 0;
        // Set to true when the asset's data are stale or past its timeout while surveillance is
        // active. It is computed before the sensor loop, which uses it to color in-range
        // temperatures as warnings, so that order must be kept.
        boolean bIsImportantAlarmRange = false;

        viewHolderIn.mTemperaturesViewGroup.removeAllViews();

        // This public field is overwritten per card, so anything reading tempAsset sees only the
        // asset being filled now or filled last.
        tempAsset = mTemperatures.getAsset(iAsset);
        // The type string picks the header icon: "Truck" gives the truck icon, "BLE_DEV" the
        // Bluetooth icon, and any other value the trailer icon.
        viewHolderIn.mTemperatureTypeIcon.setImageResource(tempAsset.getAssetType().equals("Truck") ? R.drawable.ic_truck_asset : tempAsset.getAssetType().equals("BLE_DEV") ? R.drawable.ic_bluetooth : R.drawable.ic_trailer_asset);
        viewHolderIn.mAssetNameView.setText(tempAsset.getDisplayName());

        // Data source icon, first match wins: BLE live data gives Bluetooth; local data gives the
        // wire icon, with a compact variant in compact mode; a BLE_DATA connection without those
        // flags gives Bluetooth again; anything else gives the cloud icon. Above API 23 the cloud
        // icon is loaded with the theme through the framework, and on API 23 and lower it is built
        // through VectorDrawableCompat.
        Drawable drawableDataSrc = (tempAsset.getTemperatureDataAvailable() == true && tempAsset.getIsTemperatureBleLiveData() == true) ? getResources().getDrawable(R.drawable.ic_bluetooth) : (tempAsset.getTemperatureDataAvailable() == true && tempAsset.getIsTemperatureLocalData() == true) ? isCompact ? getResources().getDrawable(R.drawable.ic_wire_compact) : getResources().getDrawable(R.drawable.ic_wire) : (tempAsset.getConnType() == TemperatureAsset.AssetConnectionType.BLE_DATA) ? getResources().getDrawable(R.drawable.ic_bluetooth) : Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? getContext().getResources().getDrawable(R.drawable.ic_cloud_arrow_down, getContext().getTheme()) : VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_cloud_arrow_down, getContext().getTheme());
        viewHolderIn.mTemperatureDataSrcIcon.setImageDrawable(drawableDataSrc);

        //Show serial number of the device if the data were collected via BLE
        if (viewHolderIn.mBleDataWrapper != null) {
            // The serial number row exists only in layouts that define it and is shown only for
            // BLE_DATA assets.
            if (tempAsset.getConnType() == TemperatureAsset.AssetConnectionType.BLE_DATA) {
                viewHolderIn.mBleDataWrapper.setVisibility(View.VISIBLE);
                if (viewHolderIn.mBleDataSN != null)
                    viewHolderIn.mBleDataSN.setText(tempAsset.getObuSerialNumber());
            } else
                viewHolderIn.mBleDataWrapper.setVisibility(View.GONE);
        }

        // Formatters are created on each call. The timestamp pattern gives day.month.year, a dash,
        // then 24-hour time. df1 always prints a sign and one decimal with the degree unit, so
        // -18.26 becomes "-18.3 °C" and 4 becomes "+4.0 °C". df2 does the same without the unit
        // and is used for range bounds.
        DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
        DecimalFormat df1 = new DecimalFormat("+0.0 \u00b0C;-0.0 \u00b0C");
        df1.setRoundingMode(RoundingMode.HALF_UP);
        DecimalFormat df2 = new DecimalFormat("+0.0;-0.0");
        df2.setRoundingMode(RoundingMode.HALF_UP);

        //Compact assets are always shown expanded
        if (isCompact || tempAsset.getUiIsExpanded() == true) {
            // The expand icon exists only in the full layout, hence the null checks in this block.
            if (viewHolderIn.mExpandedIcon != null)
                viewHolderIn.mExpandedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_up));
            if (viewHolderIn.mAssetDataWrapView != null)
                viewHolderIn.mAssetDataWrapView.setVisibility(View.VISIBLE);
        } else {
            if (viewHolderIn.mExpandedIcon != null)
                viewHolderIn.mExpandedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_down));
            // Collapsing hides the data area and the sensor grid. Expanding sets the data area
            // visible again above.
            viewHolderIn.mAssetDataWrapView.setVisibility(View.GONE);
            // The grid is hidden here as well, because the sensor loop below is skipped for
            // collapsed cards and would not update it.
            viewHolderIn.mTemperaturesViewGroup.setVisibility(View.GONE);
        }

        // This block runs only for compact or expanded cards. For a collapsed card iNumSensors
        // stays 0, which later rules out the favourites branch.
        if (isCompact || tempAsset.getUiIsExpanded() == true) {

            // The column count of the sensor grid comes from an integer resource, with a separate
            // value for the zoomed layout.
            final int tempRangesPerRow = isZoomed ? getResources().getInteger(R.integer.number_columns_temperature_gridlayout_zoomed) : getResources().getInteger(R.integer.number_columns_temperature_gridlayout);

            // Hide timestamp and temperature values if no temperature data are available
            if (!isCompact && tempAsset.getTemperatureDataAvailable() == false && tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA) {
                viewHolderIn.mTemperaturesTimestampWrapper.setVisibility(View.GONE);
                viewHolderIn.mTemperaturesViewGroup.setVisibility(View.GONE);
            } else {
                viewHolderIn.mTemperaturesTimestampWrapper.setVisibility(View.VISIBLE);
                // Convert latest temperature value timestamp and check if measured within last 30 minutes,
                // if not Warning label: No Recent Data
                if (tempAsset.getTimestamp() != null) {
                    // tsDiff is the data age in milliseconds, and thirtyMin is 1,800,000 ms. Data
                    // exactly 30 minutes old already count as stale because the test is >=.
                    Date curDate = new Date();
                    long tsDiff = curDate.getTime() - tempAsset.getTimestamp().getTime();
                    long thirtyMin = 1000 * 60 * 30; //Milliseconds * seconds * minutes

                    if (tsDiff >= thirtyMin) {
                        // old temperature data count as alarm if temperature surveillance is active for the asset
                        bIsImportantAlarmRange = tempAsset.isTemperatureSurveillanceActive();
                        //Asset not measured at moment NO RECENT DATA
                        if (mTemperatures.getShowDetailedTimestamp()) {
                            // With detailed timestamps enabled, the stale time itself is shown,
                            // colored as a warning. Otherwise a fixed warning string replaces it.
                            viewHolderIn.mTimestampView.setText(sdf.format(tempAsset.getTimestamp()));
                        } else {
                            //Display continuing warning message
                            viewHolderIn.mTimestampView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.temperature_timestamp_warning_old));
                        }
                        viewHolderIn.mTimestampView.setTextColor(getResources().getColor(R.color.temperature_warning));
                    } else {
                        // For fresh data the time is always printed, and its color depends on the
                        // per-asset timeout below. The timeout is in seconds, since it is
                        // multiplied by 1000 to compare with tsDiff. Example: a timeout of 300
                        // with data 7 minutes old gives 420000 > 300000, so the text turns to the
                        // warning color and the alarm flag is set; data 4 minutes old keep the
                        // default color.
                        viewHolderIn.mTimestampView.setText(sdf.format(tempAsset.getTimestamp()));
                        //Temperature Alarm of Temp-Data-Timeout
                        Integer tempTimeOut = tempAsset.getTemperaturesTimeout();
                        //Show temperature timeout warning only if temperature surveillance is active
                        if (tempTimeOut != null && tempAsset.isTemperatureSurveillanceActive() && (tsDiff > tempTimeOut * 1000)) {
                            bIsImportantAlarmRange = true; // temperature timeout is an alarm state
                            viewHolderIn.mTimestampView.setTextColor(getResources().getColor(R.color.temperature_warning));
                        } else {
                            viewHolderIn.mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                        }
                    }
                } else {
                    // With no timestamp at all, the no-data warning is shown, but the alarm flag
                    // stays false.
                    viewHolderIn.mTimestampView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.temperature_timestamp_warning_nodata));
                    viewHolderIn.mTimestampView.setTextColor(getResources().getColor(R.color.temperature_warning));
                }

                // Null entries in the sensor array are skipped, but the loop index i still counts
                // them. The range index passed on a click is therefore the position in this array,
                // gaps included.
                TemperatureSensor arSnsr[] = tempAsset.getTemperatureSensors();

                if (arSnsr != null && arSnsr.length > 0) {

                    // The grid is made visible again here because the collapsed branch or an
                    // earlier no-data pass may have hidden it.
                    viewHolderIn.mTemperaturesViewGroup.setColumnCount(tempRangesPerRow);
                    viewHolderIn.mTemperaturesViewGroup.setVisibility(View.VISIBLE);

                    TextView temperatureLabelView;
                    TextView temperatureView;
                    View senseView;

                    for (i = 0; i < arSnsr.length; i++) {
                        if (arSnsr[i] != null) {
                            // Counts only non-null sensors; the favourites section below depends
                            // on this count.
                            iNumSensors++;
                            // Zoomed cards use a larger tile layout.
                            if (isZoomed)
                                senseView = LayoutInflater.from(getContext()).inflate(R.layout.item_chamber_temperature_extended_big, viewHolderIn.mTemperaturesViewGroup, false);
                            else
                                senseView = LayoutInflater.from(getContext()).inflate(R.layout.item_chamber_temperature_extended, viewHolderIn.mTemperaturesViewGroup, false);

                            TextView temperRangeName = senseView.findViewById(R.id.temperRangeName);
                            ImageView temperRangeState = senseView.findViewById(R.id.temperRangeState);
                            TextView temperRangeMin = senseView.findViewById(R.id.temperRangeMin);
                            TextView temperRangeMax = senseView.findViewById(R.id.temperRangeMax);

                            //Show name and min/max of the temperature range only if temperature ranges are available
                            if (isTempRangesAvailable == true) {
                                // The spacer is visible exactly when the range name and bounds are
                                // hidden.
                                senseView.findViewById(R.id.spacer).setVisibility(View.GONE);
                                temperRangeMin.setVisibility(View.VISIBLE);
                                temperRangeMax.setVisibility(View.VISIBLE);
                                temperRangeName.setVisibility(View.VISIBLE);
                            } else {
                                senseView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
                                temperRangeMin.setVisibility(View.GONE);
                                temperRangeMax.setVisibility(View.GONE);
                                temperRangeName.setVisibility(View.GONE);
                            }

                            temperatureLabelView = senseView.findViewById(R.id.temperature_label);
                            temperatureView = senseView.findViewById(R.id.temperature);

                            // The label takes the sensor's own index as a format argument, so
                            // labels follow getIndex() rather than the array position.
                            temperatureLabelView.setText(getContext().getResources().getString(com.solmetor.lib_string_res.R.string.label_temperature, arSnsr[i].getIndex()));
                            Double dTemperAct = arSnsr[i].getTemperature();
                            // A missing reading prints "-".
                            temperatureView.setText(dTemperAct != null ? df1.format(dTemperAct) : "-");

                            // Starts true and is narrowed by range availability and range state.
                            // The tile gets a click listener only if this is still true at the
                            // end.
                            boolean bIsTmpRangeSelectionPossible = true;
                            View.OnClickListener onClickTemperatureRangeListener = null;
                            if (isTempRangesAvailable) {

                                TemperatureRange tempRange = arSnsr[i].getTemperatureRange();

                                // A sensor without a range passes a null state here, which
                                // isTemperatureRangeSelectionPossible accepts.
                                bIsTmpRangeSelectionPossible = isTemperatureRangeSelectionPossible(tempRange != null ? tempRange.getRangeState() : null);

                                if (tempRange != null) {
                                    setTempRangeStateIcon(temperRangeState, tempRange.getRangeState());

                                    String sGroupName = null;

                                    //Color the temperature depending on whether it is within the range
                                    if (dTemperAct != null) {
                                        // A reading outside either bound is a warning, and a null
                                        // bound does not limit that side. Example: with min -25
                                        // and max -15, a reading of -10 gives max < reading, so
                                        // warning color. A reading of -18 is inside and gets the
                                        // in-range color, or the warning color if
                                        // bIsImportantAlarmRange was set by stale or timed-out
                                        // data.
                                        if (tempRange.getMaxTemperature() != null && tempRange.getMaxTemperature() < dTemperAct || tempRange.getMinTemperature() != null && tempRange.getMinTemperature() > dTemperAct) {
                                            temperatureView.setTextColor(getResources().getColor(R.color.temperature_warning));
                                        } else {
                                            // A range with no bounds at all cannot be violated, so
                                            // the reading keeps the default color.
                                            if (tempRange.getMaxTemperature() == null && tempRange.getMinTemperature() == null) {
                                                temperatureView.setTextColor(getResources().getColor(R.color.text_default));
                                            } else {
                                                if (bIsImportantAlarmRange) {
                                                    temperatureView.setTextColor(getResources().getColor(R.color.temperature_warning));
                                                } else {
                                                    temperatureView.setTextColor(getResources().getColor(R.color.temperature_inrange));
                                                }
                                            }
                                        }
                                    } else {
                                        // With no reading, the default color is used whatever the
                                        // range says.
                                        temperatureView.setTextColor(getResources().getColor(R.color.text_default));
                                    }

                                    // With alarm groups enabled, the displayed name is derived
                                    // from the range name by AlarmGroupHelper. Otherwise the range
                                    // name is shown as it is.
                                    if (isAlarmGroupsEnabled)
                                        sGroupName = AlarmGroupHelper.getGroupNameFromRangeName(tempRange.getName());
                                    else
                                        sGroupName = tempRange.getName();

                                    // LOADING and NONE ranges replace that name with fixed
                                    // strings, whatever the range name is.
                                    if (tempRange.getType() == TemperatureRange.RangeType.LOADING) {
                                        sGroupName = getResources().getString(com.solmetor.lib_string_res.R.string.tccalarm_wait4data);
                                    } else if (tempRange.getType() == TemperatureRange.RangeType.NONE) {
                                        sGroupName = getResources().getString(com.solmetor.lib_string_res.R.string.temprange_none);
                                    }
                                    Double dMinTemperature = tempRange.getMinTemperature(), dMaxTemperature = tempRange.getMaxTemperature();
                                    // Without bounds, the name may use two lines. With a bound it
                                    // gets one line, and df2 fills each bound that is set: min -25
                                    // gives "-25.0" and max 5 gives "+5.0".
                                    if (dMinTemperature == null && dMaxTemperature == null) {
                                        temperRangeName.setLines(2);
                                    } else {
                                        temperRangeName.setLines(1);
                                        if (dMinTemperature != null)
                                            temperRangeMin.setText(df2.format(dMinTemperature));
                                        if (dMaxTemperature != null)
                                            temperRangeMax.setText(df2.format(dMaxTemperature));
                                    }
                                    // A null name leaves the tile's layout text unchanged.
                                    if (sGroupName != null)
                                        temperRangeName.setText(sGroupName);
                                } else {
                                    //set default temperature color
                                    temperatureView.setTextColor(getResources().getColor(R.color.text_default));
                                    setTempRangeStateIcon(temperRangeState, null);
                                }
                            } else {
                                //set default temperature color
                                temperatureView.setTextColor(getResources().getColor(R.color.text_default));

                                setTempRangeStateIcon(temperRangeState, null);
                                // Without range support, tiles never get a click listener.
                                bIsTmpRangeSelectionPossible = false;
                            }
                            if (bIsTmpRangeSelectionPossible) {
                                // The loop index is copied into a final local for the lambda.
                                // iAsset is the asset array index passed into this method.
                                final int iIdxTempRange = i;
                                onClickTemperatureRangeListener = v -> onClickTempRange(iAsset, iIdxTempRange);
                            }
                            // Passing null when selection is not possible leaves the freshly
                            // inflated tile without a listener.
                            senseView.setOnClickListener(onClickTemperatureRangeListener);
                            viewHolderIn.mTemperaturesViewGroup.addView(senseView);
                        }
                    }
                } else {
                    // When the sensor array is null or empty, BLE_DATA assets keep the timestamp
                    // row and all others hide it. The grid is hidden either way.
                    if (tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA)
                        viewHolderIn.mTemperaturesTimestampWrapper.setVisibility(View.GONE);
                    viewHolderIn.mTemperaturesViewGroup.setVisibility(View.GONE);
                }
            }

            //Coolunit data
            if (!isCompact && (tempAsset.getCoolUnitDataAvailable())) {
                viewHolderIn.mCoolUnitDataWrapper.setVisibility(View.VISIBLE);

                if (tempAsset.getUiIsExpanded()) {
                    if(tempAsset.getCoolUnitDataUiIsExpanded()) {
                        viewHolderIn.mExpandedIconCoolUnitData.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_up_2));
                        viewHolderIn.mAssetCoolUnitDataWrapView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolderIn.mExpandedIconCoolUnitData.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_down_2));
                        viewHolderIn.mAssetCoolUnitDataWrapView.setVisibility(View.GONE);
                    }
                }

                // Entries 0, 1 and 2 are read, so a non-null array must have at least three
                // entries. A null entry hides that door's row, true shows the open text, and false
                // shows the closed text. A null array leaves all three rows as they were.
                Boolean[] doorStatus = tempAsset.getDoorStatusOpen();

                if (doorStatus != null) {
                    if(doorStatus[0] == null)
                        viewHolderIn.doorStatus_1.setVisibility(View.GONE);
                    else{
                        viewHolderIn.doorStatus_1.setVisibility(View.VISIBLE);
                        if(doorStatus[0] == true)
                            viewHolderIn.door_1.setText(getContext().getText(com.solmetor.lib_string_res.R.string.dor_status_open));
                        else
                            viewHolderIn.door_1.setText(getContext().getText(com.solmetor.lib_string_res.R.string.dor_status_closed));
                    }
                    if(doorStatus[1] == null)
                        viewHolderIn.doorStatus_2.setVisibility(View.GONE);
                    else{
                        viewHolderIn.doorStatus_2.setVisibility(View.VISIBLE);
                        if(doorStatus[1] == true)
                            viewHolderIn.door_2.setText(getContext().getText(com.solmetor.lib_string_res.R.string.dor_status_open));
                        else
                            viewHolderIn.door_2.setText(getContext().getText(com.solmetor.lib_string_res.R.string.dor_status_closed));
                    }
                    if(doorStatus[2] == null)
                        viewHolderIn.doorStatus_3.setVisibility(View.GONE);
                    else{
                        viewHolderIn.doorStatus_3.setVisibility(View.VISIBLE);
                        if(doorStatus[2] == true)
                            viewHolderIn.door_3.setText(getContext().getText(com.solmetor.lib_string_res.R.string.dor_status_open));
                        else
                            viewHolderIn.door_3.setText(getContext().getText(com.solmetor.lib_string_res.R.string.dor_status_closed));
                    }
                }

                // Null means no cool unit state: both icons show off and the text shows the
                // not-available string. True and false set the on and off icons and texts.
                Boolean valueUniitActive = tempAsset.getCoolUnitActive();

                if (valueUniitActive == null) {
                    viewHolderIn.mCoolUnitActiveHeadlineImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    viewHolderIn.mCoolUnitActiveImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    viewHolderIn.mCoolUnitActiveTextView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.temperature_coolunit_na));
                } else if (valueUniitActive == true) {
                    viewHolderIn.mCoolUnitActiveHeadlineImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_on));
                    viewHolderIn.mCoolUnitActiveImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_on));
                    viewHolderIn.mCoolUnitActiveTextView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.on));
                } else {
                    viewHolderIn.mCoolUnitActiveHeadlineImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    viewHolderIn.mCoolUnitActiveImageView.setImageDrawable(getResources().getDrawable(R.drawable.coolunit_off));
                    viewHolderIn.mCoolUnitActiveTextView.setText(getResources().getString(com.solmetor.lib_string_res.R.string.off));
                }

                // This applies the same 30-minute staleness rule as the temperature timestamp.
                // There is no timeout check here, and the alarm flag is not touched.
                if (tempAsset.getTimestampCoolUnit() != null) {
                    Date curDate = new Date();
                    long tsDiff = curDate.getTime() - tempAsset.getTimestampCoolUnit().getTime();
                    long thirtyMin = 1000 * 60 * 30; //Milliseconds * seconds * minutes

                    if (tsDiff >= thirtyMin) {
                        //Cool unit data are older than 30 minutes
                        if (mTemperatures.getShowDetailedTimestamp()) {
                            viewHolderIn.mTimestampCoolUnitDataView.setText(sdf.format(tempAsset.getTimestampCoolUnit()));
                        } else {
                            //Display continuing warning message
                            viewHolderIn.mTimestampCoolUnitDataView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.temperature_timestamp_warning_old));
                        }
                        viewHolderIn.mTimestampCoolUnitDataView.setTextColor(getResources().getColor(R.color.temperature_warning));
                    } else {
                        viewHolderIn.mTimestampCoolUnitDataView.setText(sdf.format(tempAsset.getTimestampCoolUnit()));
                        viewHolderIn.mTimestampCoolUnitDataView.setTextColor(getResources().getColor(R.color.text_default));
                    }
                } else {
                    viewHolderIn.mTimestampCoolUnitDataView.setText(getContext().getString(com.solmetor.lib_string_res.R.string.temperature_timestamp_warning_nodata));
                    viewHolderIn.mTimestampCoolUnitDataView.setTextColor(getResources().getColor(R.color.temperature_warning));
                }

                // Up to six setpoints are shown, and slots beyond the array length or holding null
                // are skipped. Example: [null, -18.0, 2.0] adds two entries, "-18.0 °C" and "+2.0
                // °C", and sets bValue. A null array or all-null slots hide the grid and show the
                // not-available text.
                Double[] setPoints = tempAsset.getSetPoints();

                boolean bValue = false;
                // Cleared first so that repeated population does not stack old setpoint views.
                viewHolderIn.mSetPointsGridView.removeAllViews();
                View nView1;
                for (i = 0; i < 6; i++) {
                    if (setPoints != null && setPoints.length >= (i + 1) && setPoints[i] != null) {
                        nView1 = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_setpoint, viewHolderIn.mSetPointsGridView, false);
                        if (nView1 != null) {
                            ((TextView) nView1.findViewById(R.id.setpoint)).setText(df1.format(setPoints[i]));
                            viewHolderIn.mSetPointsGridView.addView(nView1);
                        }
                        bValue = true;
                    }
                }

                viewHolderIn.mSetPointsGridView.setVisibility(bValue ? View.VISIBLE : View.GONE);
                viewHolderIn.mSetPointsNATextView.setVisibility(bValue ? View.GONE : View.VISIBLE);

                // The relative fuel level wins over the absolute value. Example: 57.5 shows "58 %"
                // because of HALF_UP, while intValue() truncates, so the bar shows 57. Levels up
                // to and including 20.0 use the low-level drawable.
                Double dfuelLevel = tempAsset.getFuelLevel();
                Double dFuelLevelAbs = tempAsset.getFuelAbsolute();

                if (dfuelLevel != null) {
                    DecimalFormat df = new DecimalFormat("0");
                    df.setRoundingMode(RoundingMode.HALF_UP);
                    viewHolderIn.mFuelLevelView.setText(df.format(dfuelLevel) + " %");
                    if (dfuelLevel <= 20.0f)
                        viewHolderIn.mFuelLevelProgress.setProgressDrawable(getResources().getDrawable(R.drawable.temperature_fuellevel_low));
                    else
                        viewHolderIn.mFuelLevelProgress.setProgressDrawable(getResources().getDrawable(R.drawable.temperature_fuellevel));
                    viewHolderIn.mFuelLevelProgress.setProgress(dfuelLevel.intValue());
                    viewHolderIn.mFuelLevelView.setVisibility(View.VISIBLE);
                    viewHolderIn.mFuelLevelProgress.setVisibility(View.VISIBLE);
                    viewHolderIn.mFuelLevelNaError.setVisibility(View.GONE);
                } else {
                    // With only an absolute amount, it is shown in litres without a bar, rounded
                    // the same way.
                    if (dFuelLevelAbs != null) {
                        DecimalFormat df = new DecimalFormat("0");
                        df.setRoundingMode(RoundingMode.HALF_UP);
                        viewHolderIn.mFuelLevelView.setText(df.format(dFuelLevelAbs) + " l");
                        viewHolderIn.mFuelLevelView.setVisibility(View.VISIBLE);
                        viewHolderIn.mFuelLevelProgress.setVisibility(View.GONE);
                        viewHolderIn.mFuelLevelNaError.setVisibility(View.GONE);
                    } else {
                        // With neither value, the not-available view replaces the text and bar.
                        viewHolderIn.mFuelLevelView.setVisibility(View.GONE);
                        viewHolderIn.mFuelLevelProgress.setVisibility(View.GONE);
                        viewHolderIn.mFuelLevelNaError.setVisibility(View.VISIBLE);
                        viewHolderIn.mFuelLevelView.setText("-");

                    }
                }

                int iNumErrors = 0;
                Integer iNumAlarms, iNumWarnings, iNumInfos;

                //Number of alarm-, warning- and info-messages displayed in "Errors (x)"-button and in red headline
                ArrayList<String> tccAlarmErrorList = tempAsset.getAlarmMsgs();
                ArrayList<String> tccAlarmWarningList = tempAsset.getWarningMsgs();
                ArrayList<String> tccAlarmInfoList = tempAsset.getInfoMsgs();

                // Null lists count as zero. Example: 2 alarms, 1 warning and a null info list give
                // 3, so the button reads the label plus " (3)" and the headline reads "(3 " plus
                // the label plus ")".
                iNumAlarms = tccAlarmErrorList != null ? tccAlarmErrorList.size() : 0;
                iNumWarnings = tccAlarmWarningList != null ? tccAlarmWarningList.size() : 0;
                iNumInfos = tccAlarmInfoList != null ? tccAlarmInfoList.size() : 0;

                iNumErrors = iNumAlarms + iNumWarnings + iNumInfos;

                if (iNumErrors > 0) {
                    viewHolderIn.mErrorsButton.setText(getResources().getString(com.solmetor.lib_string_res.R.string.temperatures_errors_btn_label) + " (" + iNumErrors + ")");

                    viewHolderIn.mErrorsButton.setTextColor(getResources().getColor(R.color.temperature_warning_button_color));
                    viewHolderIn.mErrorsHeadline.setText("(" + iNumErrors + " " + getResources().getString(com.solmetor.lib_string_res.R.string.temperatures_errors_btn_label) + ")");
                    viewHolderIn.mErrorsHeadline.setTextColor(getResources().getColor(R.color.temperature_warning_label_color));
                    viewHolderIn.mErrorsHeadline.setVisibility(View.VISIBLE);
                } else {
                    // With no messages, the headline is hidden and the button shows (0) in the
                    // normal text color.
                    viewHolderIn.mErrorsButton.setText(getResources().getString(com.solmetor.lib_string_res.R.string.temperatures_errors_btn_label) + " (0)");

                    viewHolderIn.mErrorsButton.setTextColor(getResources().getColor(R.color.text_primary_dark));
                    viewHolderIn.mErrorsHeadline.setVisibility(View.GONE);
                }
            } else {
                //hide coolunit-data if data not available or compact view
                if (viewHolderIn.mCoolUnitDataWrapper != null)
                    viewHolderIn.mCoolUnitDataWrapper.setVisibility(View.GONE);
            }
        }

        // This section runs only for layouts that contain the favourites button.
        if (viewHolderIn.mSelectFavsButton != null) {
            // The favourites and deactivate buttons need TCC alarm management on, at least one
            // non-null sensor drawn in this call, alarm groups off, and a connection type other
            // than BLE_DATA. A collapsed full card has iNumSensors 0, so it falls through to the
            // alarm group branch or the hiding branch.
            if (isTccAlarmManagementEnabled && iNumSensors > 0 && !isAlarmGroupsEnabled && tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA) {

                // On a tablet with more than four sensors and no zoom, the button texts are hidden
                // and only the icons remain. With exactly four sensors the texts stay visible.
                if (iNumSensors > 4 && getResources().getBoolean(R.bool.is_tablet) && !isZoomed) {
                    viewHolderIn.mSelectFavsButtonText.setVisibility(View.GONE);
                    viewHolderIn.mDeactivateAllTempRangesButtonText.setVisibility(View.GONE);
                } else {
                    viewHolderIn.mSelectFavsButtonText.setVisibility(View.VISIBLE);
                    viewHolderIn.mDeactivateAllTempRangesButtonText.setVisibility(View.VISIBLE);
                }

                // The buttons are enabled only when the asset reports both possible alarms and
                // alarm state info. Otherwise they show the wait-for-data text with a disabled
                // tint and are disabled.
                if (tempAsset.hasPossibleAlarms() && tempAsset.hasAlarmStateInfo()) {
                    viewHolderIn.mSelectFavsButtonText.setText(getResources().getString(com.solmetor.lib_string_res.R.string.temp_favs_label));
                    viewHolderIn.mSelectFavsButton.setBackgroundColor(getResources().getColor(R.color.secondary));
                    colorImage4State(viewHolderIn.mSelectFavsButtonImage, R.drawable.ic_fav_star, R.color.favs_enabled);
                    viewHolderIn.mSelectFavsButton.setEnabled(true);

                    viewHolderIn.mDeactivateAllTempRangesButtonText.setText(getResources().getString(com.solmetor.lib_string_res.R.string.deactivate_temp_ranges));
                    viewHolderIn.mDeactivateAllTempRangesButton.setBackgroundColor(getResources().getColor(R.color.secondary));
                    colorImage4State(viewHolderIn.mDeactivateAllTempRangesImage, R.drawable.ic_deactivate_favs, R.color.favs_enabled);
                    viewHolderIn.mDeactivateAllTempRangesButton.setEnabled(true);
                } else {
                    viewHolderIn.mSelectFavsButtonText.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tccalarm_wait4data));
                    colorImage4State(viewHolderIn.mSelectFavsButtonImage, R.drawable.ic_fav_star, R.color.favs_disabled);
                    viewHolderIn.mSelectFavsButton.setEnabled(false);

                    viewHolderIn.mDeactivateAllTempRangesButtonText.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tccalarm_wait4data));
                    colorImage4State(viewHolderIn.mDeactivateAllTempRangesImage, R.drawable.ic_deactivate_favs, R.color.favs_disabled);
                    viewHolderIn.mDeactivateAllTempRangesButton.setEnabled(false);

                }

                viewHolderIn.mSelectFavsButton.setVisibility(View.VISIBLE);
                viewHolderIn.mDeactivateAllTempRangesButton.setVisibility(View.VISIBLE);
            } else if (isAlarmGroupsEnabled && tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA) {
                if (tempAsset.hasAlarmStateInfo()) {
                    viewHolderIn.mSelectAlarmGroupsButtonText.setText(getResources().getString(com.solmetor.lib_string_res.R.string.alarm_groups));
                    viewHolderIn.mSelectAlarmGroupsButton.setBackgroundColor(getResources().getColor(R.color.secondary));
                    colorImage4State(viewHolderIn.mSelectAlarmGroupsButtonImage, R.drawable.ic_stack_foreground, R.color.favs_enabled);
                    viewHolderIn.mSelectAlarmGroupsButton.setEnabled(true);
                } else {
                    viewHolderIn.mSelectAlarmGroupsButtonText.setText(getResources().getString(com.solmetor.lib_string_res.R.string.tccalarm_wait4data));
                    colorImage4State(viewHolderIn.mSelectAlarmGroupsButtonImage, R.drawable.ic_stack_foreground, R.color.favs_disabled);
                    viewHolderIn.mSelectAlarmGroupsButton.setEnabled(false);
                }
            } else {
                // In every other case, including BLE_DATA assets, all three buttons are hidden.
                viewHolderIn.mSelectFavsButton.setVisibility(View.GONE);
                viewHolderIn.mDeactivateAllTempRangesButton.setVisibility(View.GONE);
                viewHolderIn.mSelectAlarmGroupsButton.setVisibility(View.GONE);
            }

        }

        // TempLog state is set only on the full layout, and only if the button image exists.
        if (!isCompact && viewHolderIn.TempLogButtonImageView != null) {

            // The log is disabled when there is no asset id and no BLE fallback. A BLE_DATA asset
            // with a Bluetooth address stays enabled without an asset id, and any asset with an id
            // is enabled.
            if (StringUtils.isEmpty(tempAsset.getAssetId()) && (tempAsset.getConnType() != TemperatureAsset.AssetConnectionType.BLE_DATA || StringUtils.isEmpty(tempAsset.getBtAddress()))) {
                viewHolderIn.mTempLogButton.setEnabled(false);
                viewHolderIn.TempLogButtonImageView.setEnabled(false);
                viewHolderIn.TempLogButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_temp_log_printer_grey));
            } else {
                viewHolderIn.mTempLogButton.setEnabled(true);
                viewHolderIn.TempLogButtonImageView.setEnabled(true);
                viewHolderIn.TempLogButtonImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_temp_log_printer));
            }
        }
    }

    /**
     * Loads a fresh drawable, tints it with the given color resource and sets it on the view. A
     * null view, a null drawable or color id 0 leaves the view unchanged, and mutate() keeps the
     * tint off other uses of the same resource.
     */
    private void colorImage4State(ImageView view, int idDrawable, int idColor) {
        Drawable drawable = getResources().getDrawable(idDrawable);

        if (view != null && drawable != null && idColor != 0) {
            drawable.mutate().setColorFilter(getResources().getColor(idColor), PorterDuff.Mode.SRC_IN);
            view.setImageDrawable(drawable);
        }
    }

    /**
     * favs-icon clicked
     *
     * @param position
     */
    public void onClickSelectFavs(int position) {
        // Each click forwarder ignores the event while no listener is set. position is the asset
        // array index stored in the holder, not the child position.
        if (mListener != null)
            mListener.onTempRangeFavsClicked(position);
    }

    /**
     * deactivate clicked
     *
     * @param position
     */
    public void onClickDeactivateAllTempRanges(int position) {
        if (mListener != null)
            mListener.onDeactivateAllTempRangesClicked(position);
    }

    /**
     * expand icon clicked
     *
     * @param position
     */
    public void onClickExpandIcon(int position) {
        // This view does not toggle expansion itself. It reflects getUiIsExpanded only when
        // setTemperatures runs again with the updated asset state.
        if (mListener != null)
            mListener.onExpandClicked(position);
    }

    /**
     * expand icon in cooulunit-data-view clicked
     *
     * @param position
     */
    public void onClickExpandCoolUnitDataIcon(int position) {
        // As with the main expand icon, the cool unit section reflects getCoolUnitDataUiIsExpanded
        // only after the next population.
        if (mListener != null)
            mListener.onExpandCoolUnitDataClicked(position);
    }

    /**
     * details icon clicked
     *
     * @param position
     */
    public void onClickDetailIcon(int position) {
        if (mListener != null)
            mListener.onDetailClicked(position);
    }

    /**
     * errors icon clicked
     *
     * @param position
     */
    public void onClickErrorsIcon(int position) {
        if (mListener != null)
            mListener.onErrorsClicked(position);
    }

    /**
     * temperature range clicked for activation/deactivation
     *
     * @param position
     */
    public void onClickTempRange(int position, int rangeIndex) {
        // rangeIndex is the sensor array index, counting skipped null entries. This is reached
        // only from tiles whose range selection was allowed.
        if (mListener != null)
            mListener.onTempRangeClicked(position, rangeIndex);
    }

    /**
     * handle click on TempLog-button
     *
     * @param position
     */
    public void onClickTempLog(int position) {
        // position comes from the constructor argument captured when the TempLog listener was set,
        // which equals the asset index the holder stores.
        if (mListener != null)
            mListener.onTempLogClicked(position);
    }

    /**
     * select alarm groups clicked
     *
     * @param position
     */
    public void onClickAlarmGroups(int position) {
        // Reached only from the alarm group button, which the holder wires only for reader index 0
        // in alarm group mode.
        if (mListener != null) {
            mListener.onAlarmGroupsClicked(position);
        }
    }

    /**
     * Holds the views of one card, looked up once from its inflated layout, plus the asset array
     * index the card represents. Views that a layout does not define are null, and
     * populateTempAsset checks for that in the optional sections.
     */
    public class TempAssetViewHolder {

        public LinearLayout spaceZoomed;

        public ImageView mTemperatureTypeIcon;
        public TextView  mAssetNameView;
        public ImageView mTemperatureDataSrcIcon;
        public GridLayout mTemperaturesViewGroup;
        public View  mSelectFavsButton;
        public View  mSelectAlarmGroupsButton;
        public TextView mSelectAlarmGroupsButtonText;
        public ImageView mSelectAlarmGroupsButtonImage;
        public TextView mSelectFavsButtonText;
        public ImageView mSelectFavsButtonImage;
        public View  mDeactivateAllTempRangesButton;
        public TextView mDeactivateAllTempRangesButtonText;
        public ImageView mDeactivateAllTempRangesImage;
        public View  mAssetDataWrapView;
        public View mAssetCoolUnitDataWrapView;
        public TextView mFuelLevelView;
        public ProgressBar mFuelLevelProgress;
        public TextView mFuelLevelNaError;
        //Temperature-Info management
        public View mTemperaturesTimestampWrapper;
        public TextView mTimestampView;
        public TextView mTimestampCoolUnitDataView;
        public ImageView mExpandedIcon;
        public ImageView mExpandedIconCoolUnitData;
        public View mDetailButton;
        public TextView mErrorsButton;
        public TextView mErrorsHeadline;
        public View mCoolUnitDataWrapper;
        public ViewGroup mSetPointsGridView;
        public TextView mSetPointsNATextView;
        public ImageView mCoolUnitActiveImageView;
        public TextView  mCoolUnitActiveTextView;
        public ImageView mCoolUnitActiveHeadlineImageView;
        //TempLog-button
        public View        mTempLogWrapper;
        public LinearLayout mTempLogButton;
        public TextView mTempLogButtonText;
        public ImageView TempLogButtonImageView;
        //BLE device serial number info
        public View mBleDataWrapper;
        public TextView mBleDataSN;

        //door states
        public TextView door_1;
        public TextView door_2;
        public TextView door_3;

        public LinearLayout doorStatus_1;
        public LinearLayout doorStatus_2;
        public LinearLayout doorStatus_3;

        /**
         * Index into the asset array of the snapshot. The click lambdas read it at click time.
         */
        public int  mIdxTemperatures = 0;

        /**
         * Wires the click listeners and the button row visibility once per card. populateTempAsset
         * later updates only their content and enabled state.
         */
        public TempAssetViewHolder(View viewin, int iIdxTempAsset, Context context, boolean isCompact, boolean isZoomed, int readerIdx) {
            door_1 = viewin.findViewById(R.id.door_1_value);
            door_2 = viewin.findViewById(R.id.door_2_value);
            door_3 = viewin.findViewById(R.id.door_3_value);

            doorStatus_1 = viewin.findViewById(R.id.door_status_1);
            doorStatus_2 = viewin.findViewById(R.id.door_status_2);
            doorStatus_3 = viewin.findViewById(R.id.door_status_3);

            spaceZoomed = viewin.findViewById(R.id.space_zoomed);

            mTemperatureTypeIcon = viewin.findViewById(R.id.tempasset_type);
            mAssetNameView = viewin.findViewById(R.id.tempasset_id_name);
            mTemperatureDataSrcIcon = viewin.findViewById(R.id.tempasset_icon_tempsrc);
            mTemperaturesViewGroup = viewin.findViewById(R.id.tempasset_temps_grid);

            mSelectFavsButton = viewin.findViewById(R.id.tempasset_favs);

            mSelectAlarmGroupsButton = viewin.findViewById(R.id.alarm_groups);
            mSelectAlarmGroupsButtonText = viewin.findViewById(R.id.alarm_groups_text);
            mSelectAlarmGroupsButtonImage = viewin.findViewById(R.id.alarm_groups_image);

            mSelectFavsButtonText = viewin.findViewById(R.id.tempasset_favs_text);
            mSelectFavsButtonImage = viewin.findViewById(R.id.tempasset_favs_icon);
            mDeactivateAllTempRangesButton = viewin.findViewById(R.id.clear_all);
            mDeactivateAllTempRangesButtonText = viewin.findViewById(R.id.clear_all_text);
            mDeactivateAllTempRangesImage = viewin.findViewById(R.id.clear_all_icon);

            mAssetDataWrapView = viewin.findViewById(R.id.assetdata_wrap);
            mAssetCoolUnitDataWrapView = viewin.findViewById(R.id.assetcoolunitdata_wrap);
            mFuelLevelView = viewin.findViewById(R.id.fuellevel);
            mFuelLevelProgress = viewin.findViewById(R.id.fuellevel_progressbar);
            mFuelLevelNaError = viewin.findViewById(R.id.fuellevel_na_error);

            mTemperaturesTimestampWrapper = viewin.findViewById(R.id.measurement_time_info);
            mTempLogButtonText = viewin.findViewById(R.id.printer_text);

            mTimestampView = viewin.findViewById(R.id.timestamp);
            mTimestampCoolUnitDataView = viewin.findViewById(R.id.timestamp_coolunitdata);
            mExpandedIcon = viewin.findViewById(R.id.temperature_icon_expand);
            mExpandedIconCoolUnitData = viewin.findViewById(R.id.coolunitdata_expand);
            mDetailButton = viewin.findViewById(R.id.detailsBtn);
            mErrorsButton = viewin.findViewById(R.id.errorCodesBtn);
            mErrorsHeadline = viewin.findViewById(R.id.errorCodesHeadline);
            mIdxTemperatures = iIdxTempAsset;

            ConfigHelper helper = new ConfigHelper(Application.getInstance().getDriver());

            // Alarm group mode is read from the "alarmGroups" shared preference, falling back to
            // the config flag when the key is unset. populateTempAsset uses the config flag alone,
            // so the two can differ.
            if(PreferenceManager.getDefaultSharedPreferences(TemperatureView.this.getContext()).getBoolean("alarmGroups",helper.isAlarmGroupsEnabled()))
            {
                // Only a holder with reader index 0 gets a visible, wired alarm group button.
                // Favourites and deactivate are hidden in this mode.
                if(readerIdx==0) {
                    mSelectAlarmGroupsButton.setVisibility(View.VISIBLE);
                    mSelectAlarmGroupsButton.setOnClickListener((view) -> onClickAlarmGroups(TempAssetViewHolder.this.mIdxTemperatures));
                } else
                {
                    mSelectAlarmGroupsButton.setVisibility(View.GONE);
                }
                mSelectFavsButton.setVisibility(View.GONE);
                mDeactivateAllTempRangesButton.setVisibility(View.GONE);
            }
            else
            {
                mSelectAlarmGroupsButton.setVisibility(View.GONE);
                mSelectFavsButton.setVisibility(View.VISIBLE);
                mDeactivateAllTempRangesButton.setVisibility(View.VISIBLE);

                // These lambdas read mIdxTemperatures when clicked, not when created.
                mSelectFavsButton.setOnClickListener((view) -> {onClickSelectFavs(TempAssetViewHolder.this.mIdxTemperatures);});
                mDeactivateAllTempRangesButton.setOnClickListener((view) -> {onClickDeactivateAllTempRanges(TempAssetViewHolder.this.mIdxTemperatures);});
            }

            //Adjust layout of favs-buttons in zoomed mode on tablets
            if (isZoomed) {

                // On a zoomed tablet layout, both buttons get a 60 dp height and their icons an 8
                // dp left margin. These are converted to pixels with the display density and
                // truncated, so 60 dp at density 2.0 gives 120 px. The casts require the parents
                // to be LinearLayouts.
                if (mSelectFavsButton != null && mDeactivateAllTempRangesButton != null && mSelectFavsButtonImage != null && mDeactivateAllTempRangesImage != null && getResources().getBoolean(R.bool.is_tablet)) {

                    spaceZoomed.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams paramsSelectFavsButton = (LayoutParams) mSelectFavsButton.getLayoutParams();

                    LinearLayout.LayoutParams paramsDeactivateAllTempRangesButton = (LayoutParams) mDeactivateAllTempRangesButton.getLayoutParams();

                    LinearLayout.LayoutParams paramsSelectFavsButtonImage = (LayoutParams) mSelectFavsButtonImage.getLayoutParams();

                    LinearLayout.LayoutParams paramsDeactivateAllTempRangesImage = (LayoutParams) mDeactivateAllTempRangesImage.getLayoutParams();

                    paramsSelectFavsButton.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

                    paramsDeactivateAllTempRangesButton.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

                    paramsSelectFavsButtonImage.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

                    paramsDeactivateAllTempRangesImage.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

                    // Setting the changed params back on each view makes the new height and margin
                    // take effect on the next layout pass.
                    mSelectFavsButton.setLayoutParams(paramsSelectFavsButton);

                    mDeactivateAllTempRangesButton.setLayoutParams(paramsDeactivateAllTempRangesButton);

                    mSelectFavsButtonImage.setLayoutParams(paramsSelectFavsButtonImage);

                    mDeactivateAllTempRangesImage.setLayoutParams(paramsDeactivateAllTempRangesImage);
                }
            }

            // Expand, detail and error listeners are set only on the full layout.
            if (!isCompact) {
                mExpandedIcon.setOnClickListener((view) -> {
                    onClickExpandIcon(TempAssetViewHolder.this.mIdxTemperatures);
                });
                mExpandedIconCoolUnitData.setOnClickListener((view) -> {
                    onClickExpandCoolUnitDataIcon(TempAssetViewHolder.this.mIdxTemperatures);
                });
                mDetailButton.setOnClickListener((view) -> {
                    onClickDetailIcon(TempAssetViewHolder.this.mIdxTemperatures);
                });
                mErrorsButton.setOnClickListener((view) -> {
                    onClickErrorsIcon(TempAssetViewHolder.this.mIdxTemperatures);
                });
            }

            mCoolUnitDataWrapper = viewin.findViewById(R.id.coolunit_wrapper);
            mSetPointsGridView = viewin.findViewById(R.id.setpoints_grid);
            mSetPointsNATextView = viewin.findViewById(R.id.setpoint_na);
            mCoolUnitActiveImageView = viewin.findViewById(R.id.tempAssetStateIcon);
            mCoolUnitActiveTextView = viewin.findViewById(R.id.tempAssetStateText);
            mCoolUnitActiveHeadlineImageView = viewin.findViewById(R.id.tempAssetStateHeadlineIcon);

            //TempLog-button
            mTempLogWrapper = viewin.findViewById(R.id.temp_log_wrapper);
            mTempLogButton = viewin.findViewById(R.id.temp_log_btn_wrapper);
            TempLogButtonImageView = viewin.findViewById(R.id.temp_log_btn_image);

            // TempLog is hidden when the feature is off, or on a compact card on a smartphone;
            // otherwise it is shown and wired. The label text is toggled only on full cards:
            // visible on tablets, hidden on smartphones.
            if (new ConfigHelper(Application.getInstance().getDriver()).isTemperatureLogEnabled()) {
                if (isCompact && getResources().getBoolean(R.bool.isSmartphone))
                    mTempLogWrapper.setVisibility(View.GONE);
                else {
                    mTempLogWrapper.setVisibility(View.VISIBLE);

                    // Captures the constructor argument iIdxTempAsset directly, rather than
                    // reading the field at click time.
                    mTempLogButton.setOnClickListener((view) -> {
                        onClickTempLog(iIdxTempAsset);
                    });
                    if (!isCompact) {
                        if (!getResources().getBoolean(R.bool.isSmartphone))
                            mTempLogButtonText.setVisibility(View.VISIBLE);
                        else
                            mTempLogButtonText.setVisibility(View.GONE);
                    }
                }
            } else
                mTempLogWrapper.setVisibility(View.GONE);

            // May be null in layouts without the BLE section; populateTempAsset checks before use.
            mBleDataWrapper = viewin.findViewById(R.id.ble_data_wrapper);
            mBleDataSN = viewin.findViewById(R.id.ble_device_sn);
        }
    }

    /**
     * Callbacks for card interactions. Every position is an index into the asset array of the
     * current snapshot, not a child position in this view.
     */
    public interface OnAssetClickedListener {
        void onTempRangeFavsClicked(int position); //favs-icon clicked

        void onDeactivateAllTempRangesClicked(int position); //deactivate clicked

        void onExpandClicked(int position); //expand icon clicked

        void onExpandCoolUnitDataClicked(int position); //expand icon clicked

        void onDetailClicked(int position); //details icon clicked

        void onErrorsClicked(int position); //errors icon clicked

        void onTempRangeClicked(int position, int rangeIndex); //temperature range clicked for activation/deactivation

        void onTempLogClicked(int position); //Temperature log clicked

        /**
         * Reached only from the alarm group button wired for reader index 0.
         */
        void onAlarmGroupsClicked(int position);
    }
}
