/*
 * Builds an alert dialog describing one brake pad wear sensor: a title and colour by severity, the
 * wheel position on a 3- or 6-axle image, wear and issue icons from BrakePadWearHelper, and a text
 * listing detected problems. newInstance packs the sensor, axle count and display time into the
 * arguments, and onCreateDialog reads them back. Reading them back lets a recreated dialog rebuild
 * from its arguments. mCountAxis is static, so it is shared by all instances and set both in
 * newInstance and in onCreateDialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BrakePadWearHelper;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;

import java.util.Date;

//
// details of brake pad wear sensor, indicating:
//  - sensor state (alert, active state, error)
//  - axis & wheel position
//
public class BrakePadWearDetailDialogFragment extends DialogFragment {

    private Brakes mBreak;

    /**
     * Read back from the arguments in onCreateDialog. It chooses
     * between the 3-axle and 6-axle wheel images.
     */
    private static int mCountAxis;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so one
     * must exist alongside newInstance.
     */
    public BrakePadWearDetailDialogFragment() {
    }

    /**
     * The sensor, axle count and display time travel in the arguments and are read back in onCreateDialog.
     */
    public static BrakePadWearDetailDialogFragment newInstance(BrakePadWear brakePadWear, int countAxis, Date dateTime) {
        BrakePadWearDetailDialogFragment frag = new BrakePadWearDetailDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("brake_pad_wear", brakePadWear);
        args.putSerializable("dateTimeDisplay", dateTime);
        args.putInt("countAxis", countAxis);
        frag.setArguments(args);
        // Overwritten again from the arguments in onCreateDialog, so the value in the bundle is
        // the one used for drawing.
        mCountAxis = countAxis;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_brakes_overlay, null);
        TextView title = view.findViewById(R.id.title);
        ImageView wheelPosImage6Axix = view.findViewById(R.id.wheelPos_6_axis);
        ImageView wheelPosImage3Axix = view.findViewById(R.id.wheelPos_3_axis);
        ImageView wheelEnd = view.findViewById(R.id.wheelEnd);
        ImageView warnIcon = view.findViewById(R.id.warnIcon);
        TextView detailText = view.findViewById(R.id.detail_text);

        Bundle bundle = getArguments();
        BrakePadWear brakePadWear = (BrakePadWear) bundle.getSerializable("brake_pad_wear");
        Date dateTime = (Date) bundle.getSerializable("dateTimeDisplay");
        mCountAxis = bundle.getInt("countAxis");

        title.setText(getDetailTitle(brakePadWear));
        title.setTextColor(getDetailTitleColor(brakePadWear));

        // Three or fewer axles use the 3-axle image and more use the 6-axle one. The chosen
        // image's level selects the highlighted wheel.
        if(mCountAxis <=3) {
            wheelPosImage3Axix.setImageLevel(getWheelIndicatorPosition(brakePadWear));
            wheelPosImage3Axix.setVisibility(View.VISIBLE);
            wheelPosImage6Axix.setVisibility(View.GONE);
        }else if (mCountAxis > 3){
            wheelPosImage6Axix.setImageLevel(getWheelIndicatorPosition(brakePadWear));
            wheelPosImage6Axix.setVisibility(View.VISIBLE);
            wheelPosImage3Axix.setVisibility(View.GONE);
        }else{
            wheelPosImage3Axix.setVisibility(View.GONE);
            wheelPosImage6Axix.setVisibility(View.GONE);
        }
        BrakePadWearHelper.setBrakeImageView(getActivity(), wheelEnd, brakePadWear, dateTime);
        BrakePadWearHelper.setBrakeIssueView(getActivity(), warnIcon, brakePadWear, dateTime);
        detailText.setText(getDetailText(brakePadWear));

        // The positive button has no listener, so pressing it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(com.solmetor.lib_string_res.R.string.accepted, null)
                .create();

        return dialog;
    }

    /**
     * Severity order: a sensor error, a worn-out pad or a remaining-thickness alert gives the
     * alarm title. Otherwise a service request gives the warning title, and anything else gives
     * the plain details title.
     */
    private int getDetailTitle(BrakePadWear brakePadWear) {
        int resId;

        if (BrakePadWearHelper.isSensorError(brakePadWear)
                || brakePadWear.getStatus() == BrakePadWear.SensorState.wornOut
                || BrakePadWearHelper.isBrakepadRemainingAlert(brakePadWear)) {
            resId = com.solmetor.lib_string_res.R.string.title_alarm;
        } else if(BrakePadWearHelper.isServiceRequested(brakePadWear)) {
            resId = com.solmetor.lib_string_res.R.string.tpms_help_warning;
        } else{
            resId = com.solmetor.lib_string_res.R.string.bbv_details_title;
        }

        return resId;
    }

    private int getDetailTitleColor(BrakePadWear wear) {
        if (BrakePadWearHelper.hasProblems(wear)){
            return getResources().getColor(R.color.brake_warning);
        }else {
            return getResources().getColor(R.color.text_default);
        }
    }

    /**
     * Two consecutive levels per axle, for example axle 2 with location 1 gives (2-1)*2+1 = 3.
     */
    private int getWheelIndicatorPosition(BrakePadWear brakePadWear) {

        return (brakePadWear.getAxle()-1)*2+brakePadWear.getLocation();
    }

    /**
     * A sensor error yields only its own message. Otherwise a worn-out status outranks thickness,
     * so thickness is checked only when not worn out. For thickness, 10 or less is critical, 25
     * falls in the 40-or-less warning band, and 50 adds nothing. A saddle error line is then
     * appended, and each line ends with a newline.
     */
    private String getDetailText(BrakePadWear wear) {
        String resMessage = "";
        Context context = getContext();

        if(BrakePadWearHelper.isSensorError(wear))
            resMessage = resMessage + context.getString(com.solmetor.lib_string_res.R.string.bbv_detail_se_uk);
        else {
            if (wear.getStatus() == BrakePadWear.SensorState.wornOut) {
                resMessage = resMessage + context.getString(com.solmetor.lib_string_res.R.string.bbv_detail_se_crit) + "\n";
            } else if (wear.getThicknessRemaining() != null) {
                if(wear.getThicknessRemaining() <= 10) {
                    resMessage = resMessage + context.getString(com.solmetor.lib_string_res.R.string.bbv_detail_remaining_crit) + "\n";
                } else if(wear.getThicknessRemaining() <= 40) {
                    resMessage = resMessage + context.getString(com.solmetor.lib_string_res.R.string.bbv_detail_remaining_warn) + "\n";
                }
            }
            if (BrakePadWearHelper.hasSaddleError(wear))
                resMessage = resMessage + context.getString(com.solmetor.lib_string_res.R.string.bbv_detail_sa_warn) + "\n";
        }
        return resMessage;
    }


}
