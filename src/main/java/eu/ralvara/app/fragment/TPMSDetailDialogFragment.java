/*
 * Shows a dialog with one tire's details: a title and its color chosen from the tire's status,
 * tire and warning images, pressure, temperature and a text listing each issue. newInstance puts
 * the tire and flags into the argument bundle, and onCreateDialog reads them back under the same
 * keys before filling the inflated layout. An OK button only dismisses the dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.TPMSViewHelper;
import eu.ralvara.common.model.Tire;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class TPMSDetailDialogFragment extends DialogFragment
{
    /**
     * The argument keys written here must match the ones read in onCreateDialog.
     */
    public static TPMSDetailDialogFragment newInstance(Tire selectedTire, boolean isGreyed, boolean hasTwinTires, int nbAxes)
    {
        TPMSDetailDialogFragment f = new TPMSDetailDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("tire", selectedTire);
        args.putBoolean("tire_greyed", isGreyed);
        args.putBoolean("has_twin_tires", hasTwinTires);
        args.putInt("num_axles", nbAxes);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = View.inflate(getActivity(), R.layout.dialog_tpms_overlay, null);
        TextView titleTextView = view.findViewById(R.id.title);
        View tireImageView = view.findViewById(R.id.tire);
        TextView pressureTextView = view.findViewById(R.id.pressure);
        TextView temperatureTextView = view.findViewById(R.id.temperature);
        ImageView warnImageView = view.findViewById(R.id.warnIcon);
        TextView detailTextView = view.findViewById(R.id.detail_text);

        Tire selectedTire = (Tire)getArguments().getSerializable("tire");
        boolean isGreyed = getArguments().getBoolean("tire_greyed");
        boolean twinTires = getArguments().getBoolean("has_twin_tires");
        // Falls back to 3 when the bundle has no axle count.
        int nbAxes = getArguments().getInt("num_axles", 3);

        titleTextView.setText(getDetailTitle(selectedTire));
        titleTextView.setTextColor(getDetailTitleColor(selectedTire));
        TPMSViewHelper.setTPMSImageView(getActivity(), tireImageView, selectedTire, isGreyed, false);
        TPMSViewHelper.setTPMSIssueView(getActivity(), warnImageView, selectedTire, isGreyed, false);
        pressureTextView.setText(getPressureText(selectedTire));
        temperatureTextView.setText(getTemperatureText(selectedTire));
        detailTextView.setText(getDetailText(selectedTire));

        return new AlertDialog.Builder(getActivity())
            .setView(view)
            .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
            .create();
    }

    /**
     * Status 2 or a sensor error gives the alarm title; any other non-zero status gives the
     * warning title; status 0 without a sensor error gives the plain details title.
     */
    private int getDetailTitle(Tire tire)
    {
        if (tire.getStatus() == 2 || tire.hasSensorError())
        {
            return com.solmetor.lib_string_res.R.string.title_alarm;
        }
        else if (tire.getStatus() != 0)
        {
            return com.solmetor.lib_string_res.R.string.tpms_help_warning;
        }
        else
        {
            return com.solmetor.lib_string_res.R.string.bbv_details_title;
        }
    }

    /**
     * Unlike the title, every non-zero status shares one warning color, so status 1 and status 2
     * look alike here.
     */
    private int getDetailTitleColor(Tire tire)
    {
        if (tire.getStatus() != 0 || tire.hasSensorError())
        {
            return getResources().getColor(R.color.brake_warning);
        }
        else
        {
            return getResources().getColor(R.color.text_default);
        }
    }


    /**
     * Up to three wheel positions selects the three-position drawables; more selects the "_6"
     * variants, and the trailer flag picks double or spare.
     */
    private Drawable getWheelPosDrawable(boolean trailerIsSelected, int maxWheelPos)
    {
        if (maxWheelPos <= 3)
        {
            if (trailerIsSelected)
            {
                return getResources().getDrawable(R.drawable.trailer_wheel_position_double_indicator);
            }
            else
            {
                return getResources().getDrawable(R.drawable.trailer_wheel_position_spare_indicator);
            }
        }
        else
        {
            if (trailerIsSelected)
            {
                return getResources().getDrawable(R.drawable.trailer_wheel_position_double_indicator_6);
            }
            else
            {
                return getResources().getDrawable(R.drawable.trailer_wheel_position_spare_indicator_6);
            }
        }
    }


    /**
     * By axle, each axle spans four slots: axle 2, location 3 gives (2-1)*4+3 = 7. Otherwise spare
     * tires use their location, and other tires use axle*2 plus their location capped at 2, so
     * axle 1, location 4 gives 2+2 = 4.
     */
    private int getWheelIndicatorPosition(Tire tire, boolean byAxle)
    {
        if (byAxle)
        {
            return (tire.getAxle() - 1) * 4 + tire.getLocation();
        }
        else
        {
            if (tire.isSpareTire())
            {
                return tire.getLocation();
            }
            else
            {
                int location = tire.getLocation() <= 2 ? tire.getLocation() : 2;
                return tire.getAxle() * 2 + location;
            }
        }
    }


    private String getPressureText(Tire tire)
    {
        // Double.MAX_VALUE is treated like a missing value, so it also shows "-:-".
        boolean pressureNotAvailable = tire.hasSensorError() || tire.getPressure() == null || tire.getPressure().doubleValue() == Double.MAX_VALUE;
        // One decimal place rounded half up, so 8.25 shows as "8.3"; the decimal separator follows
        // the default locale.
        DecimalFormat pressureFormat = new DecimalFormat("0.0");
        pressureFormat.setRoundingMode(RoundingMode.HALF_UP);

        return pressureNotAvailable ? "-:-" : pressureFormat.format(tire.getPressure());
    }


    private String getTemperatureText(Tire tire)
    {
        boolean temperatureNotAvailable = tire.hasSensorError() || tire.hasUnknownTemperatureState() || tire.getTemperature() == null || tire.getTemperature().doubleValue() == Double.MAX_VALUE;
        // Separate positive and negative patterns give an explicit sign with no decimals: 21.5
        // becomes "+22 °C" and -3.4 becomes "-3 °C".
        DecimalFormat temperatureFormat = new DecimalFormat("+0 °C;-0 °C");
        temperatureFormat.setRoundingMode(RoundingMode.HALF_UP);

        return temperatureNotAvailable ? "-:-" : temperatureFormat.format(tire.getTemperature());
    }


    /**
     * A sensor error returns only its own message. Otherwise each matching issue adds one line
     * ending in a newline, and a tire with no issues gives an empty string.
     */
    private String getDetailText(Tire tire)
    {
        String detailText = "";
        Context context = getContext();

        if (tire.hasSensorError())
        {
            return context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_sensor_error);
        }

        // insert tire details
        if (tire.hasLeakageDetected())
        {
            detailText += context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_leakage) + "\n";
        }

        // Only the pressure states 1, 3 and 4 add a line; any other value adds nothing.
        switch (tire.getStatePressure())
        {
            case 1:
                detailText += context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_pressure_high_warn) + "\n";
                break;

            case 3:
                detailText += context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_pressure_low_warn) + "\n";
                break;

            case 4:
                detailText += context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_pressure_low_alert) + "\n";
                break;
        }

        // The unknown-temperature line is checked only when the temperature state is not 0.
        if (tire.getStateTemperature() == 0)
        {
            detailText += context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_temp_high_warn) + "\n";
        }
        else if (tire.hasUnknownTemperatureState())
        {
            detailText += context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_temp_state_unknown) + "\n";
        }

        if (tire.hasBatteryAlert())
        {
            detailText += context.getString(com.solmetor.lib_string_res.R.string.tpms_detail_battery_low) + "\n";
        }

        return detailText;
    }
}
