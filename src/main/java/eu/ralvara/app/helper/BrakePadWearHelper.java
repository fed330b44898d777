/*
 * Turns a BrakePadWear reading into two images: a main brake graphic with its tint and fill level,
 * and a warning badge. Both are decided through the static predicates further down. Both view
 * methods derive a hub readiness test from the hub timestamp, the initial-operation flag and mask
 * 14 of the hub app state, and show sensor details only when it passes. isBrakeDetailEnabled is
 * the positive form of that test. The caller's reference time is used only for the 30-minute
 * staleness check that greys the main image.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.BrakePadWear;

import java.util.Date;

public class BrakePadWearHelper {

    /**
     * Picks the error or ok layer list and greys it when the hub reading is stale, not operational
     * or has no usable value. It then sets the image level from the remaining thickness.
     */
    public static void setBrakeImageView(final Context context, final ImageView bbvImageView, final BrakePadWear bbvInfo, final Date referenceNowDate) {
        final BrakePadWear.MobilityState brakeMobilityStatus = bbvInfo.getStatusMovement();
        final BrakePadWear.ClearanceState brakeClearanceStatus = bbvInfo.getStatusLS();
        final BrakePadWear.SensorState brakeSensorStatus = bbvInfo.getStatus();

        final Integer thicknessRemaining = bbvInfo.getThicknessRemaining();
        // Stale means the hub timestamp is 30 minutes (1,800,000 ms) or more before
        // referenceNowDate. A missing timestamp, the initial-operation flag or any bit of mask 14
        // in the hub app state also counts.
        final boolean isNotConnectedOrNotOperational = (bbvInfo.getHubTimestamp() == null || (bbvInfo.getHubTimestamp() != null && referenceNowDate.getTime()
                - bbvInfo.getHubTimestamp().getTime() >= 30 * 60_000) || bbvInfo.getHubInitialOp() || (bbvInfo.getHubAppState() & 14) != 0);
        // The same test without the age check. When it holds, the mobility state and the thickness
        // level are ignored, but a clearance state other than ok still selects the error layer
        // list.
        final boolean isNotMeetingWheelEndRequirements = (bbvInfo.getHubTimestamp() == null || bbvInfo.getHubInitialOp() || (bbvInfo.getHubAppState() & 14) != 0);
        Drawable brakeMainDrawable;

        if ((!isNotMeetingWheelEndRequirements && (brakeMobilityStatus != BrakePadWear.MobilityState.ok)) || brakeClearanceStatus != BrakePadWear.ClearanceState.ok) {
            brakeMainDrawable = context.getResources().getDrawable(R.drawable.trailer_bbv_layerlist_serr);
        } else {
            brakeMainDrawable = context.getResources().getDrawable(R.drawable.trailer_bbv_layerlist_sok);
        }

        if (isNotConnectedOrNotOperational || BrakePadWearHelper.isSensorError(bbvInfo) || thicknessRemaining == null) {
            // mutate gives this drawable its own state, so the grey SRC_IN filter does not tint
            // other drawables loaded from the same resource.
            brakeMainDrawable = brakeMainDrawable.mutate();
            brakeMainDrawable.setColorFilter(context.getResources().getColor(R.color.brake_wheelend_grey), PorterDuff.Mode.SRC_IN);
        }
        bbvImageView.setImageDrawable(brakeMainDrawable);

        // Level 0 when the hub test fails, thickness is unknown or the sensor reports an error.
        // Level 1 when the pad is worn out or thickness is 0. Otherwise the level is thickness
        // divided by 10 and rounded up, so 45 gives 5 and 10 gives 1.
        final int imageLevelIndex = !isNotMeetingWheelEndRequirements && thicknessRemaining != null && !BrakePadWearHelper.isSensorError(bbvInfo) ? (brakeSensorStatus
                != BrakePadWear.SensorState.wornOut && thicknessRemaining != 0) ? (int) Math.ceil(thicknessRemaining / 10.0) : 1 : 0;
        bbvImageView.setImageLevel(imageLevelIndex);
    }

    /**
     * Shows at most one warning icon, in priority order: sensor error, worn out, thickness of 10
     * or less, service requested. None of these shows unless the hub test passes.
     */
    public static void setBrakeIssueView(final Context context, final ImageView bbvMsgView, final BrakePadWear bbvInfo, final Date referenceNowDate) {
        final boolean isNotConnectedOrNotOperational = (bbvInfo.getHubTimestamp() == null || (referenceNowDate.getTime()
                - bbvInfo.getHubTimestamp().getTime() >= 30 * 60_000) || bbvInfo.getHubInitialOp() || (bbvInfo.getHubAppState() & 14) != 0);
        final boolean isNotMeetingWheelEndRequirements = (bbvInfo.getHubTimestamp() == null || bbvInfo.getHubInitialOp() || (bbvInfo.getHubAppState() & 14) != 0);
        final Drawable warningInfoDrawable;
        if (!isNotMeetingWheelEndRequirements && BrakePadWearHelper.isSensorError(bbvInfo)) {
            warningInfoDrawable = context.getResources().getDrawable(R.drawable.ic_bbv_sensor_err);
        } else if (!isNotMeetingWheelEndRequirements && bbvInfo.getStatus() == BrakePadWear.SensorState.wornOut) {
            warningInfoDrawable = context.getResources().getDrawable(R.drawable.ic_bbv_alert_blink);
            // The worn-out icon blinks only if the resource loads as an AnimationDrawable, which
            // is started here.
            if (warningInfoDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) warningInfoDrawable).start();
            }
        } else if (!isNotMeetingWheelEndRequirements && BrakePadWearHelper.isBrakepadRemainingAlert(bbvInfo)) {
            warningInfoDrawable = context.getResources().getDrawable(R.drawable.ic_alarm_msg_red);
        } else if (!isNotMeetingWheelEndRequirements && BrakePadWearHelper.isServiceRequested(bbvInfo)) {
            warningInfoDrawable = context.getResources().getDrawable(R.drawable.ic_bbv_service);
        } else {
            warningInfoDrawable = null;
        }
        if (warningInfoDrawable != null) {
            bbvMsgView.setImageDrawable(warningInfoDrawable);
            bbvMsgView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            bbvMsgView.setVisibility(View.INVISIBLE);
        }
    }

    public static boolean isSensorNotConnected(final BrakePadWear bbvWearInfo) {
        return bbvWearInfo.getStatus() == BrakePadWear.SensorState.notConnected;
    }

    /**
     * Every status except noError and wornOut counts as an error, including notConnected.
     */
    public static boolean isSensorError(final BrakePadWear bbvWearInfo) {
        final BrakePadWear.SensorState brakepadError = bbvWearInfo.getStatus();
        return (brakepadError != BrakePadWear.SensorState.noError && brakepadError != BrakePadWear.SensorState.wornOut);
    }

    public static boolean hasSaddleError(final BrakePadWear bbvWearInfo) {
        final BrakePadWear.MobilityState mobilityError = bbvWearInfo.getStatusMovement();
        final BrakePadWear.ClearanceState clearanceError = bbvWearInfo.getStatusLS();
        return (mobilityError != BrakePadWear.MobilityState.ok || clearanceError != BrakePadWear.ClearanceState.ok);
    }

    /**
     * Service is requested when 40 or less remains, when thickness is unknown, when the pad is
     * worn out, or on a mobility or clearance fault. The 40 limit also covers every case of
     * isBrakepadRemainingAlert, which setBrakeIssueView checks first.
     */
    public static boolean isServiceRequested(final BrakePadWear bbvWearInfo) {
        final BrakePadWear.SensorState brakepadError = bbvWearInfo.getStatus();
        final Integer thicknessRemaining = bbvWearInfo.getThicknessRemaining();
        return (brakepadError == BrakePadWear.SensorState.wornOut || hasSaddleError(bbvWearInfo) || thicknessRemaining == null || thicknessRemaining <= 40);
    }

    public static boolean isBrakepadRemainingAlert(final BrakePadWear bbvWearInfo) {
        final Integer thicknessRemaining = bbvWearInfo.getThicknessRemaining();
        return (thicknessRemaining != null && thicknessRemaining <= 10);
    }

    public static boolean hasProblems(final BrakePadWear bbvWearInfo) {
        return (BrakePadWearHelper.isSensorError(bbvWearInfo) || BrakePadWearHelper.isServiceRequested(bbvWearInfo));
    }

    /**
     * The positive form of the hub test used in the view methods: the timestamp is present, the
     * hub is not in initial operation and no bit of mask 14 is set. The 30-minute age is not
     * checked here.
     */
    public static boolean isBrakeDetailEnabled(final BrakePadWear bbvWearInfo) {
        return bbvWearInfo.getHubTimestamp() != null && !bbvWearInfo.getHubInitialOp() && (bbvWearInfo.getHubAppState() & 14) == 0;
    }

}
