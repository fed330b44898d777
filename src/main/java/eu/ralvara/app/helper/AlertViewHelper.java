/*
 * Binds a list of alerts to one item view. forView looks up the text and photo children once,
 * setVehicle and setTrailer store the vehicle and trailer, and setAlerts fills the text, the image
 * and the click behavior. Depending on the alert count, the view shows a no-alerts state, a single
 * alert's type and message, or a count of alerts, and a tap opens a dialog listing them all.
 */
package eu.ralvara.app.helper;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.AlertsDialogFragment;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class AlertViewHelper {

    private View mItemView;

    public TextView mTextView;
    public ImageView mPhotoView;

    private Vehicle mVehicle;
    private Trailer mTrailer;

    private AlertViewHelper() {

    }

    /**
     * The constructor is private, so instances come only from here, and every later setAlerts call
     * reuses the two child views looked up once.
     */
    public static AlertViewHelper forView(View v) {
        AlertViewHelper helper = new AlertViewHelper();
        helper.mItemView = v;
        helper.mPhotoView = v.findViewById(R.id.alert_photo);
        helper.mTextView = v.findViewById(R.id.alert_text);
        return helper;
    }

    private void setAlertText(String text) {
        mTextView.setText(text);
    }

    /**
     * With no alerts, any pending Picasso load into the view is cancelled before the image is
     * cleared, so an earlier request cannot fill the view afterwards. One alert shows its picture
     * URL if present, else a red or yellow dot by its criticality. Several alerts show a red dot
     * when Common.containsCricitalAlert finds a critical one.
     */
    private void setAlertPhoto(List<Alert> alerts) {
        if (alerts == null || alerts.size() == 0){
            Picasso.get().cancelRequest(mPhotoView);
            mPhotoView.setImageBitmap(null);
        } else if (alerts.size() == 1) {
            Alert alert = alerts.get(0);
            if (!TextUtils.isEmpty(alert.getPictureUrl())) {
                Picasso.get().load(alert.getPictureUrl())
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_close_clear_cancel).into(mPhotoView);
            } else {
                Picasso.get().load(alert.isCritical() ? R.drawable.ic_dot_red : R.drawable.ic_dot_yellow)
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_close_clear_cancel).into(mPhotoView);
            }

        } else {
            Picasso.get().load(Common.containsCricitalAlert(alerts) ? R.drawable.ic_dot_red : R.drawable.ic_dot_yellow)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel).into(mPhotoView);
        }
    }

    public AlertViewHelper setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
        return this;
    }

    public AlertViewHelper setTrailer(Trailer trailer) {
        mTrailer = trailer;
        return this;
    }

    public AlertViewHelper setAlerts(ArrayList<Alert> alerts) {
        // The lambda reads mVehicle and mTrailer when tapped, not when built, so setVehicle or
        // setTrailer called after setAlerts still reach the dialog. The cast needs the view's
        // context to be a FragmentActivity.
        final View.OnClickListener listener = (e) ->
                AlertsDialogFragment.newInstance(alerts, mVehicle, mTrailer).show(
                ((FragmentActivity) mItemView.getContext()).getSupportFragmentManager(),
                "dialog-alerts");
         // The empty state also drops the click listener and makes the background transparent, so
         // a recycled view keeps no earlier alert's behavior.
         if (alerts == null || alerts.size() == 0) {
            setAlertText(mTextView.getContext().getString(com.solmetor.lib_string_res.R.string.no_alerts));
            setAlertPhoto(null);

            mItemView.setOnClickListener(null);
            mItemView.setBackgroundColor(Color.TRANSPARENT);
        } else if (alerts.size() == 1) {
            Alert alert = alerts.get(0);

            String alertTypeText = getAlertTypeString(alert);
            String message = alert.getMessage();
            // For an alert of type 3 with message "Low", this gives the tire-alert type text, a
            // colon, and "Low".
            String text = String.format("%1$s: %2$s", alertTypeText, message);
            setAlertText(text);
            setAlertPhoto(alerts);

            mItemView.setOnClickListener(listener);
        } else {
            // The alert count is the format argument, so three alerts fill the multiple-alerts
            // string with 3.
            setAlertText(mTextView.getContext().getString(com.solmetor.lib_string_res.R.string.multiple_alerts, alerts.size()));
            setAlertPhoto(alerts);

            mItemView.setOnClickListener(listener);
        }
         return this;
    }

	/**
	 * Type 4 and any unlisted code return an empty string, so the single-alert text then starts
	 * with ": ".
	 */
	private String getAlertTypeString(Alert a) {
        switch (a.getType()) {
            case 0:
                return mItemView.getContext().getString(com.solmetor.lib_string_res.R.string.alert_type_general);
            case 1:
                return mItemView.getContext().getString(com.solmetor.lib_string_res.R.string.alert_type_chamber);
            case 2:
                return mItemView.getContext().getString(com.solmetor.lib_string_res.R.string.alert_type_ebs);
            case 3:
                return mItemView.getContext().getString(com.solmetor.lib_string_res.R.string.alert_type_tire);
            case 5:
                return mItemView.getContext().getString(com.solmetor.lib_string_res.R.string.alert_type_doorlock);
            case 6:
                return mItemView.getContext().getString(com.solmetor.lib_string_res.R.string.alert_type_fuel);
            case 7:
                return mItemView.getContext().getString(com.solmetor.lib_string_res.R.string.alert_type_brake);
        }
        return "";
    }
}
